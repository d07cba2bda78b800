/*
 * Conclusion screen for the unmanaged mode, reached directly from ChoosePowerMethodActivity as
 * step 2. For this mode the inherited storePreferences saves only the mode and the cleared expiry
 * flags.
 */
package uk.co.lannono.smartswitch.gui.powerwizard;

public class UnmanagedPowerConclusionActivity extends AbstractPowerConclusionActivity
{
  
   @Override
   protected void performBehaviour()
   {
   }
   
   
   @Override
   protected String getTitleText()
   {
      return "Unmanaged Power Set";
   }
   
   
   @Override
   protected String getConclusionText()
   {
      return "Thank you. SmartSwitch will no longer manage power until this option is reconfigured.";
   }
   
   
   @Override
   protected Class< ? > getBackActivityClass()
   {
      return ChoosePowerMethodActivity.class;
   }

   
   @Override
   protected int getStepNumber()
   {
      return 2;
   }
   
   
}
