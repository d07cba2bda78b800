/*
 * Conclusion screen for the limited mode, reached from the target-time step as step 3. It adds no
 * behaviour of its own, and its back button returns to SetTargetTimeActivity.
 */
package uk.co.lannono.smartswitch.gui.powerwizard;

public class ManagedPowerConclusionActivity extends AbstractPowerConclusionActivity
{
   
   @Override
   protected void performBehaviour()
   {
   }
   
   
   @Override
   protected String getTitleText()
   {
      return "Managed Power Usage Mode Set";
   }
   
   
   @Override
   protected String getConclusionText()
   {
      return "Thank you. SmartSwitch will now try to limit power usage using the criteria you have configured.";
   }
   
   @Override
   protected Class< ? > getBackActivityClass()
   {
      return SetTargetTimeActivity.class;
   }

   
   @Override
   protected int getStepNumber()
   {
      return 3;
   }
   
}
