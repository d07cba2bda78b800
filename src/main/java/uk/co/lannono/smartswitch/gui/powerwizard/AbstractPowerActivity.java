/*
 * Shared abstract base for the power wizard screens, combining the wizard activity base with
 * gesture listener callbacks.
 */
package uk.co.lannono.smartswitch.gui.powerwizard;

import android.view.GestureDetector;

import uk.co.lannono.smartswitch.gui.AbstractWizardActivity;

public abstract class AbstractPowerActivity extends AbstractWizardActivity implements GestureDetector.OnGestureListener
{
   
}
