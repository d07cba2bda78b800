/*
 * Conclusion screen for the minimum mode, reached directly from ChoosePowerMethodActivity as step
 * 2. It adds no behaviour beyond the inherited preference storing, and going back returns to the
 * mode list.
 */
package uk.co.lannono.smartswitch.gui.powerwizard;

public class MinimalPowerConclusionActivity extends AbstractPowerConclusionActivity
{   

   @Override
   protected void performBehaviour()
   {   
   }

   
   @Override
   protected Class< ? > getBackActivityClass()
   {
      return ChoosePowerMethodActivity.class;
   }

   
   @Override
   protected String getTitleText()
   {
      return "Minimal Power Usage Set";
   }
   
   
   @Override
   protected String getConclusionText()
   {
      return "Thank you. SmartSwitch will now try to reduce power usage to a minimum by managing the device appropriately.";
   }
   
   
   @Override
   protected int getStepNumber()
   {
      return 2;
   }
 
}
