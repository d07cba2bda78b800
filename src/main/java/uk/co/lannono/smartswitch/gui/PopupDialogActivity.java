package uk.co.lannono.smartswitch.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;

/**
 * Popup dialog activity with a title, message and OK/Cancel buttons
 *
 */
public class PopupDialogActivity extends Activity
{

    // String indexes to include in the intent passed in when created.
    public static final String TITLE = "title";
    /**
     * These are the extra keys the caller puts in the launching intent, alongside the int extra
     * "dialogID".
     */
    public static final String MESSAGE = "message";
    public static final String POSITIVE_TEXT = "okText";
    public static final String NEGATIVE_TEXT = "cancelText";

    /**
     * Zero means no result is published. This is also the value when the intent has no "dialogID"
     * extra.
     */
    private int idForResultPublication = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Bundle userBundle;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupdialog);

        userBundle = this.getIntent().getExtras();

        // If the key is absent, getInt returns 0, and neither button then publishes a result.
        idForResultPublication = userBundle.getInt("dialogID");

        // Store a bunch of UI stuff
        TextView titleText = (TextView)findViewById(R.id.TitleText);
        TextView messageText = (TextView)findViewById(R.id.MessageText);
        Button okButton = (Button)findViewById(R.id.OKButton);
        Button cancelButton = (Button)findViewById(R.id.CancelButton);

        titleText.setText(userBundle.getString(TITLE));
        messageText.setText(userBundle.getString(MESSAGE));
        okButton.setText(userBundle.getString(POSITIVE_TEXT));
        cancelButton.setText(userBundle.getString(NEGATIVE_TEXT));

        // The title is shown in the layout's own TextView, so the window title is cleared.
        setTitle(null);

        // Register listener for OK button
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // 0 means no result is to be published
                if (idForResultPublication != 0)
                {
                    // The result is published before finish(). Leaving with the back button calls
                    // neither listener, so no result is sent.
                    InteractiveDialogFactory.sendResultFromDialog(idForResultPublication, InteractiveDialogFactory.OK_RESULT);
                }

                finish();
            }
        });

        // Register listener for CANCEL button
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (idForResultPublication != 0)
                {
                    InteractiveDialogFactory.sendResultFromDialog(idForResultPublication, InteractiveDialogFactory.CANCEL_RESULT);
                }

                finish();
            }
        });
   }

}
