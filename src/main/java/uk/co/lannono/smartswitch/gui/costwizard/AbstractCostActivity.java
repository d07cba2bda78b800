package uk.co.lannono.smartswitch.gui.costwizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.gui.AbstractWizardActivity;

/**
 * Represents a step in the Cost Initial Configuration Wizard.
 */
public abstract class AbstractCostActivity extends AbstractWizardActivity
{

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passed back up the chain of steps, so each step that started the next one also
        // finishes, closing the whole wizard.
        if (resultCode == ACTIVITIES_COMPLETE_RESULT)
        {
            setResult(ACTIVITIES_COMPLETE_RESULT);
            finish();
        }
        else
        {
            if (data != null)
            {
                // Extras returned by later steps are merged into this step's own intent, so the
                // values collected so far travel back with it.
                getIntent().putExtras(data);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
      if (id == VALIDITY_FAILURE_DIALOG)
      {
          // compile all the exceptions that occurred
          StringBuilder sb = new StringBuilder();
          sb.append("The input is not valid because:\n");
          // One bullet line for each problem reported by getValidityProblems().
          for(String error : getValidityProblems())
          {
              sb.append("\n\t* " + error);
          }
          sb.append("\n\nPlease correct this, then press Next to continue.");
          
          // This is the Dialog that results...
          return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle("Input Not Valid").setMessage(
                  sb.toString()).setPositiveButton("OK", new DialogInterface.OnClickListener()
          {
              // The OK button only closes the dialog; the user stays on the current step.
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
          }).create();
      }
        
      return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
      super.onPrepareDialog(id, dialog);
    }    
}
