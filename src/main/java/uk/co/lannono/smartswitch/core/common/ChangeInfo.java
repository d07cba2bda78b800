package uk.co.lannono.smartswitch.core.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.core.policy.parser.PolicyXMLConstants;

/**
 * Particular type of data associated with an {@link Action}.
 * Can be marshalled onto a {@link Parcel} and serialised to XML.
 * Also contains a reversal handle associated with the change.
 */
public class ChangeInfo implements Parcelable {

  /**
   * Enumeration of the sources of Action / configuration changes.
   */
  public enum ChangeSource {
    POLICY, AGENT_LOW_PRIORITY, AGENT_HIGH_PRIORITY
  }

  /**
   * High level targets being affected by {@link Action}s.
   */
  public enum ChangeTarget {
    WIFI_ENABLED, WIFI_NET_AUTH, WIFI_NET_SELECT, MOBILE_DATA_ENABLED,
    SCHEDULER_REALTIME_MODE, SCHEDULER_DELAYABLE_MODE,
    DUTY_CYCLE_MOBILE_DATA_FOR_COST, DUTY_CYCLE_MOBILE_DATA_FOR_POWER,
    AIRPLANE_MODE,
    MOBILE_DATA_FIREWALL, WIFI_DATA_FIREWALL, ALL_DATA_FIREWALL, PEAK_HOURS,
    TOAST_ON_APP_SELECT, ROAMING_ASSISTANCE
  }

  /**
   * States / values / configurations that can be associated with {@link Action}s.
   */
  public enum ChangeState {
    IRRELEVANT,
    ENABLED, DISABLED,
    NETWORK_SELECT, NETWORK_AVOID, NETWORK_AUTH, NETWORK_FORGET, 
    SCHEDULER_COLLECT, SCHEDULER_DESPATCH, SCHEDULER_REJECT, SCHEDULER_OBEY_PEAK,
    FIREWALL_ROAMING_PCRF_ONLY, FIREWALL_MINIMAL, FIREWALL_MODE, FIREWALL_OFF, FIREWALL_CONFIGURE,
    ROAMING_NO_ASSIST, ROAMING_BLOCK_AND_MONITOR, ROAMING_ALLOW
  }


  /** Source of the Action / configuration modification */
  private ChangeSource source;
  /** Target for the Action / configuration modification */
  private ChangeTarget target;
  /** State to be applied to the target */
  private ChangeState state;

  /** Free-text description of the change */
  private String description = null;

  /** Specify whether the reversal of this action should be executed on Rule removal */
  private boolean reverseOnRemoval = false;
  /** Information that would permit the reversal of the configuration change */
  private String reversalInfo = null;
  /** Property set associated with the change */
  private Map<String,String> properties;

  /**
   * Initialise the change.
   * 
   * @param source the source of the change
   * @param target the target of the change (wifi enabled, mobile data enabled...)
   * @param state the state to change the target to (enabled, disabled...)
   */
  public ChangeInfo(ChangeSource source, ChangeTarget target, ChangeState state) {
    this.source = source;
    this.target = target;
    this.state = state;
    this.properties = new HashMap<String,String>();
  }

  /**
   * Initialise the change and none, some or all of its properties.
   * 
   * @param source the source of the change
   * @param target the target of the change (wifi enabled, mobile data enabled...)
   * @param state the state to change the target to (enabled, disabled...)
   * @param properties the properties to set on the change
   */
  public ChangeInfo(ChangeSource source, ChangeTarget target, ChangeState state, Map<String,String> properties) {
    // The HashMap created by the three-argument constructor is immediately replaced by the
    // supplied map.
    this(source, target, state);
    this.properties = properties;
  }

  /**
   * Provides the originator of the settings configuration change
   * 
   * @return {@link ChangeSource}
   */
  public ChangeSource getSource() {
    return source;
  }

  /**
   * Provides the title for the change including certain details such as
   * SSID of network authenticated against or description for toasts.
   * 
   * @return title for the change
   */
  public String getTitle() {
    String ret;

    // Target and state are never null-checked, so switching on a null target throws
    // NullPointerException.
    switch (target) {
    case WIFI_ENABLED:
      switch (state) {
      case ENABLED: ret = "Wi-Fi Enabled"; break;
      case DISABLED: ret = "Wi-Fi Disabled"; break;
      default: ret = "Unknown"; break;
      }
      break;
    case WIFI_NET_AUTH:
      switch (state) {
      case NETWORK_AUTH:
        // When no "ssid" property is set, the generic word "Network" is used instead.
        String name = getProperty("ssid");
        if (name == null) {
          name = "Network";
        }
        ret = "Authenticate " + name;
        break;
      case NETWORK_FORGET:
        ret = "Drop Authentication";
        break;
      default:
        ret = "Unknown";
        break;
      }
      break;
    case WIFI_NET_SELECT:
      switch (state) {
      case NETWORK_SELECT: ret = "Select Wi-Fi Network"; break;
      case NETWORK_AVOID: ret = "Avoid Wi-Fi Network"; break;
      default: ret = "Unknown"; break;
      }
      break;
    case MOBILE_DATA_ENABLED:
      switch (state) {
      case ENABLED: ret = "Mobile Data Enabled"; break;
      case DISABLED: ret = "Mobile Data Disabled"; break;
      default: ret = "Unknown"; break;
      }
      break;
    case SCHEDULER_REALTIME_MODE:
    case SCHEDULER_DELAYABLE_MODE:
      // The outer case already limits target to the two scheduler values, so "?" stays only if
      // this inner switch falls out of step with it.
      String band = "?";
      switch (target) {
      case SCHEDULER_REALTIME_MODE: band = "Realtime"; break;
      case SCHEDULER_DELAYABLE_MODE: band = "Delayable"; break;
      default: break;
      }
      switch (state) {
      case SCHEDULER_COLLECT: ret = "Scheduler: Queue " + band + " Data"; break;
      case SCHEDULER_DESPATCH: ret = "Scheduler: Despatch " + band + " Data"; break;
      case SCHEDULER_REJECT: ret = "Scheduler: Reject " + band + " Data"; break;
      case SCHEDULER_OBEY_PEAK: ret = "Scheduler: Obey Peak For " + band; break;
      default: ret = "Unknown"; break;
      }
      break;
    case DUTY_CYCLE_MOBILE_DATA_FOR_COST:
      ret = "Manage Mobile Data Cost";
      break;
    case DUTY_CYCLE_MOBILE_DATA_FOR_POWER:
      ret = "Manage Mobile Data Power";
      break;
    case AIRPLANE_MODE:
      ret = "Airplane Mode";
      break;
    case MOBILE_DATA_FIREWALL:
      ret = "Mobile Data Firewall";
      break;
    case WIFI_DATA_FIREWALL:
      ret = "Wi-Fi Data Firewall";
      break;
    case ALL_DATA_FIREWALL:
      ret = "Data Firewall";
      break;
    case PEAK_HOURS:
      ret = "Configure Peak Hours";
      break;
    case TOAST_ON_APP_SELECT:
      // A null description is concatenated as the text "null".
      ret = "App Toast: " + description;
      break;
    case ROAMING_ASSISTANCE:
      ret = "Roaming Assistance";
      break;
    default:
      ret = "Unknown";
      break;
    }
    return ret;
  }

  /**
   * Determines whether or not to reverse the action on removal.
   * 
   * @return whether to reverse the action
   */
  public boolean isReversedOnRemoval() {
    return reverseOnRemoval;
  }

  /**
   * Manually sets whether the action should be reversed on removal.
   * 
   * @param flag true to reverse the {@link Action} on removal, and false if not 
   */
  public void setReversedOnRemoval(boolean flag) {
    reverseOnRemoval = flag;
  }

  /**
   * Retrieve the reversal handle for the change.
   * 
   * @return the reversal handle
   */
  public String getReversalInfo() {
    return reversalInfo;
  }

  /**
   * Mutator method for the reversal handle.
   * 
   * @param info the reversal handle for the {@link ChangeInfo} object
   */
  public void setReversalInfo(String info) {
    reversalInfo = info;
  }

  /**
   * Provides the description for the particular change.
   * 
   * @return change description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets a description for the {@link ChangeInfo}.
   * 
   * @param description description for the change to settings
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Accessor method for the target being affected by the {@link Action}
   * 
   * @return the target being changed / affected
   */
  public ChangeTarget getTarget() {
    return target;
  }

  /**
   * Accessor method for the desitination / end state for the target
   * 
   * @return the end state for the {@link ChangeTarget}
   */
  public ChangeState getState() {
    return state;
  }

  /**
   * Mutator method for properties written to the {@link ChangeInfo}.
   * 
   * @param name the key of the property to set
   * @param value the value for the property
   */
  public void setProperty(String name, String value) {
    properties.put(name, value);
  }

  /**
   * Accessor method for properties read from the {@link ChangeInfo}.
   * 
   * @param name the key of the property to get
   * @return the requested property value
   */
  public String getProperty(String name) {
    return properties.get(name);
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written to the parcel.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here (source, target, state, reversal flag, reversal handle, description,
    // property bundle) must match the read order in CREATOR exactly, because a Parcel carries no
    // field names.
    dest.writeString(source.toString());
    dest.writeString(target.toString());
    dest.writeString(state.toString());
    // The flag is sent as text. Boolean.valueOf yields true only for "true" (case-insensitive), so
    // anything else reads back as false.
    dest.writeString(Boolean.toString(reverseOnRemoval));
    dest.writeString(reversalInfo);
    // A null description is sent as "" because the reader treats an empty string as absent. A
    // description set to "" therefore comes back as null.
    if (description != null) {
      dest.writeString(description.toString());
    }
    else {
      dest.writeString("");
    }

    Bundle propBundle = new Bundle();
    for (String key : properties.keySet()) {
      propBundle.putString(key, properties.get(key));
    }
    dest.writeBundle(propBundle);
  }

  public static final Parcelable.Creator<ChangeInfo> CREATOR = new Parcelable.Creator<ChangeInfo>() {
    @Override
    public ChangeInfo createFromParcel(Parcel in) {
      // Reads must stay in the order writeToParcel wrote them; any reordering shifts every later
      // field.
      String sourceString = in.readString();
      String targetString = in.readString();
      String stateString = in.readString();

      boolean reverseOnRemoval = Boolean.valueOf(in.readString());
      String reversalInfo = in.readString();
      String description = in.readString();

      // Enum constants travel by name, so valueOf throws IllegalArgumentException if a constant is
      // renamed or removed between writer and reader.
      ChangeTarget target = ChangeTarget.valueOf(targetString);
      ChangeState state = ChangeState.valueOf(stateString);

      ChangeInfo ch = new ChangeInfo(ChangeSource.valueOf(sourceString), target, state);
      ch.reverseOnRemoval = reverseOnRemoval;
      ch.reversalInfo = reversalInfo;
      if (description.length() > 0) {
        ch.setDescription(description);
      }
      else {
        ch.setDescription(null);
      }

      // Process properties
      Bundle propBundle = in.readBundle();
      for (String key : propBundle.keySet()) {
        ch.setProperty(key, propBundle.getString(key));
      }

      return ch;
    }

    @Override
    public ChangeInfo[] newArray(int size) {
      return new ChangeInfo[size];
    }
  };

  /**
   * Equality compares only target, state and properties. Source, description, reversal handle and
   * the reverse-on-removal flag are ignored, so changes differing only in those count as equal.
   */
  @Override
  public boolean equals(Object o) {
    boolean ret;
    if (!(o instanceof ChangeInfo)) {
      ret = false;
    }
    else {
      ChangeInfo compObj = (ChangeInfo)o;

      if (target != compObj.target) {
        ret = false;
      }
      else if (state != compObj.state) {
        ret = false;
      }
      else {
        ret = properties.equals(compObj.properties);
      }
    }

    return ret;
  }

  /**
   * This uses the same three fields as equals, which keeps the two consistent. With target hash t,
   * state hash s and property hash p, the result is ((7*31 + t)*31 + s)*31 + p, with int overflow
   * wrapping silently.
   */
  @Override
  public int hashCode() {
    int hashCode = 7;
    hashCode = hashCode * 31 + target.hashCode();
    hashCode = hashCode * 31 + state.hashCode();
    hashCode = hashCode * 31 + properties.hashCode();

    return hashCode;
  }

  @Override
  public String toString() {
    // Enum hash codes are identity-based, so the leading number can differ between processes even
    // for equal changes.
    return ("" + hashCode()) + " - " + target + "->" + state + " with reversal " + reversalInfo  + " and props " + properties;
  }

  /**
   * Serialize the {@link ChangeInfo} object as an XML action element.
   * 
   * @param serializer XML serializer to send the serialized representation to
   * @throws IOException if writing to the serializer fails
   */
  public void serialiseXML(XmlSerializer serializer) throws IOException {
    // The XML form omits the source and the reversal handle, so these are not kept through XML
    // serialisation. The description attribute is written only when non-null.
    serializer.startTag("", "action");
    serializer.attribute("", "target", target.toString());
    serializer.attribute("", "state", state.toString());

    if (description != null) {
      serializer.attribute("", "description", description);
    }
    serializer.attribute("", "reversalOnRemoval", Boolean.toString(isReversedOnRemoval()));

    PolicyXMLConstants.serialiseProperties(serializer, properties);

    serializer.endTag("", "action");
  }
}
