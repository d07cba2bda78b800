package uk.co.lannono.smartswitch.core.policy;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import uk.co.lannono.smartswitch.R;

/**
 * A class containing user-consumable information relating to a policy
 *
 */
public class PolicyDisplayInfo implements Parcelable, Comparable<PolicyDisplayInfo> {
    /**
     * Defaults shown until Policy.getDisplayInfo fills the fields. The text arrays start empty,
     * not null.
     */
    private boolean applied = false;
    private boolean enabled = true;
    /**
     * Holds the owning Policy's hashCode, used as its display ID.
     */
    private int ownerHash;
    private String title = null;
    private String[] conditionTexts = new String[0];
    private String[] addActionTexts = new String[0];
    private String[] remActionTexts = new String[0];
    private String[] hintTexts = new String[0];
    public static final Parcelable.Creator<PolicyDisplayInfo> CREATOR =
            new Parcelable.Creator<PolicyDisplayInfo>() {

                @Override
                public PolicyDisplayInfo createFromParcel(Parcel in) {
                    // Reads must follow exactly the order used in writeToParcel: hash, title,
                    // applied, enabled, then the four text arrays.
                    PolicyDisplayInfo result = new PolicyDisplayInfo(in.readInt());
                    result.title = in.readString();
                    // applied travels as the string "true" or "false". parseBoolean turns any
                    // other value, including null, into false.
                    result.applied = Boolean.parseBoolean(in.readString());
                    result.enabled = Boolean.parseBoolean(in.readString());

                    result.conditionTexts = in.createStringArray();
                    result.addActionTexts = in.createStringArray();
                    result.remActionTexts = in.createStringArray();
                    result.hintTexts = in.createStringArray();

                    return result;
                }

                @Override
                public PolicyDisplayInfo[] newArray(int size) {
                    return new PolicyDisplayInfo[size];
                }
            };

    /**
     * Construct a PolicyDisplayInfo with the given unique hash value
     *
     * @param uniqueID The hash value
     */
    protected PolicyDisplayInfo(int uniqueID) {
        this.ownerHash = uniqueID;
    }

    /**
     * Get the policy hash ID
     *
     * @return The hash ID
     */
    public int getPolicyID() {
        return ownerHash;
    }

    /**
     * Method to set if this policy is applied
     *
     * @param applied <em>true</em> indicates the policy is applied at the time
     */
    protected void setApplied(boolean applied) {
        this.applied = applied;
    }

    /**
     * Method to set the title of the policy
     *
     * @param title The title of the policy
     */
    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * Method to set condition text list for the policy
     *
     * @param texts The condition text list
     */
    protected void setConditionText(List<String> texts) {
        // The list is copied into a new array, so later changes to the list are not reflected
        // here.
        this.conditionTexts = texts.toArray(new String[0]);
    }

    /**
     * Method to set application action text for this policy
     *
     * @param texts the application action text list
     */
    protected void setApplicationActionText(List<String> texts) {
        this.addActionTexts = texts.toArray(new String[0]);
    }

    /**
     * Method to set removal action text for this policy
     *
     * @param texts the removal action text list
     */
    protected void setRemovalActionText(List<String> texts) {
        this.remActionTexts = texts.toArray(new String[0]);
    }

    /**
     * Method to set hint text for this policy
     *
     * @param texts the hint text list
     */
    protected void setHintText(List<String> texts) {
        this.hintTexts = texts.toArray(new String[0]);
    }

    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Get the resource ID of an icon for this policy
     *
     * @return the resource ID
     */
    public int getIconID() {
        // Applied takes precedence over disabled, so an applied but disabled policy shows the
        // green icon.
        return applied ? R.drawable.policy_green_64 : !enabled ? R.drawable.policy_disable_64 : R.drawable.policy_red_64;
    }

    /**
     * Get the title of this policy
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the condition text for this policy
     *
     * @return the condition text
     */
    public String[] getConditionText() {
        return this.conditionTexts;
    }

    /**
     * Get the application action text for this policy
     *
     * @return the application action text
     */

    public String[] getApplicationActionText() {
        return this.addActionTexts;
    }

    /**
     * Get the removal action text for this policy
     *
     * @return the removal action text
     */
    public String[] getRemovalActionText() {
        return this.remActionTexts;
    }

    /**
     * Get the hint text for this policy
     *
     * @return the hint text
     */
    public String[] getHintText() {
        return this.hintTexts;
    }

    /**
     * Get the title colour depending on state
     *
     * @return Colour for use in changing the display
     */
    public int getTitleColour() {
        // Uses the same precedence as getIconID: applied, then disabled, then the default.
        return applied ? Color.parseColor("#ACFA58") : !enabled ? Color.parseColor("#808080") : Color.parseColor("#C0C0C0");
    }

    public int getTextColour() {
        // The applied state does not affect the text colour; only enabled does.
        return !enabled ? Color.parseColor("#808080") : Color.parseColor("#C0C0C0");
    }

    public boolean isEnabled() {
        return enabled;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are set.
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel field for field, or every later value is
        // read into the wrong field.
        dest.writeInt(ownerHash);
        dest.writeString(title);

        dest.writeString(Boolean.toString(applied));
        dest.writeString(Boolean.toString(enabled));

        dest.writeStringArray(conditionTexts);
        dest.writeStringArray(addActionTexts);
        dest.writeStringArray(remActionTexts);
        dest.writeStringArray(hintTexts);
    }

    /**
     * Compare another PolicyDisplayInfo with this. Null objects and null titles sort last
     *
     * @param another PolicyDisplayInfo to compare to
     * @return a negative value if less, 0 if equals, positive value if greater
     */
    @Override
    public int compareTo(PolicyDisplayInfo another) {
        // Ordering rules: enabled before disabled, then by title. A null argument, or a null title
        // on the argument when this title is set, returns -1, so those sort after this one.
        if (another != null && (this.getTitle() == null || another.getTitle() != null)) {
            if (this.getTitle() == null) {
                return 1; // Null greater than
            }
            // The enabled state is compared before the title, so a disabled policy sorts after
            // every enabled one whatever its title.
            if (this.enabled == true && another.enabled == false) {
                return -1;
            } else if (this.enabled == false && another.enabled == true) {
                return 1;
            }

            return this.getTitle().compareTo(another.getTitle());
        }

        return -1;
    }
}
