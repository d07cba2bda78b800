/*
 * Builds the SmartSwitch settings screen in code rather than from XML, grouping preferences into
 * general, data, user interface and policy categories. Change listeners keep the firewall and APN
 * checkboxes enabled or disabled to match the service switch, root status and each other, and send
 * broadcast intents so other components can react to changes. The currency list labels each choice
 * with a formatted sample amount, and its summary shows the stored choice. An options menu resets
 * roaming detection or re-registers messaging, and the inner IntListPreference stores its list
 * value as an int instead of a string.
 */
package uk.co.lannono.smartswitch.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.lannono.android.CurrencyChoiceClass;
import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

public class SettingsActivity extends PreferenceActivity
{	
	/**
	 * Menu item ids, matched in onOptionsItemSelected to choose the action.
	 */
	private static final int MENU_RESET_ROAMING = Menu.FIRST;
	private static final int MENU_C2DM_REFRESH = Menu.FIRST + 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// NOSENSOR makes the activity ignore the physical orientation sensor, so turning the
		// device does not rotate this screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setPreferenceScreen(createPreferenceHierarchy());
	}

	private PreferenceScreen createPreferenceHierarchy() 
	{
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		final SmartSwitchApp app = (SmartSwitchApp) getApplication();
		
		//
		// First we do the general stuff...
		//
		PreferenceCategory generalPrefGroup = new PreferenceCategory(this);
		generalPrefGroup.setTitle("SmartSwitch");
		root.addPreference(generalPrefGroup);
		
		CheckBoxPreference enabledPref = new CheckBoxPreference(this);
		enabledPref.setKey("smartswitchEnabled");
		enabledPref.setTitle("SmartSwitch Enabled");
		enabledPref.setSummary("Enable the SmartSwitch Service");
		enabledPref.setDefaultValue(true);
		generalPrefGroup.addPreference(enabledPref);
		
		// IntListPreference keeps the chosen log code as an int under "loggingLevel", not as the
		// string a plain ListPreference would save.
		IntListPreference logLevelPref = new IntListPreference(this);
		logLevelPref.setEntries(SSLogger.LogLevel.getLogDisplayNames());
		logLevelPref.setEntryValues(SSLogger.LogLevel.getLogCodes());
		logLevelPref.setKey("loggingLevel");
		logLevelPref.setTitle("Logging Level");
		logLevelPref.setSummary("What to send to LogCat");
		generalPrefGroup.addPreference(logLevelPref);
		
		PreferenceCategory dataPrefGroup = new PreferenceCategory(this);
		dataPrefGroup.setTitle("Data");
		root.addPreference(dataPrefGroup);
		
		// Data
		final CheckBoxPreference firewallPref = new CheckBoxPreference(this);
		firewallPref.setKey("firewallAllowed");
		firewallPref.setTitle("Firewall Permitted");
		firewallPref.setSummary("Requires root access");
		
		final CheckBoxPreference apnChangePref = new CheckBoxPreference(this);
		apnChangePref.setKey("apnChangeEnabled");
		apnChangePref.setTitle("Allow APN Change");
		apnChangePref.setSummary("Demo Purposes Only");

		// The new value is handled through toString and Boolean.valueOf rather than a cast. The
		// firewall box is usable only when the device is rooted and the service is being enabled.
		// The APN box is usable only when the firewall box is unchecked and the service is
		// enabled. Returning true lets the new value be saved.
		enabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				boolean isRooted = app.isRooted(true);
				boolean isEnabled = Boolean.valueOf(newValue.toString());
				firewallPref.setEnabled(isRooted && isEnabled);
				apnChangePref.setEnabled(!firewallPref.isChecked() && isEnabled);
				
				SettingsActivity.this.sendBroadcast(new Intent("SmartSwitch_Enabled_State_Changed"));
				return true;
			}
		});
		
		// Initialise Checkboxes
		firewallPref.setEnabled(app.isRooted(true) && app.isEnabled());
		apnChangePref.setEnabled(!firewallPref.isChecked() && app.isEnabled());
		
		firewallPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// A CheckBoxPreference passes its new state as a Boolean. Ticking the firewall
				// therefore always disables the APN option, even while the service is enabled.
				boolean b = (Boolean)newValue;
				apnChangePref.setEnabled(!b && app.isEnabled());
				SettingsActivity.this.sendBroadcast(new Intent("SmartSwitch_Policy_Influence_Changed"));
				return true;
			}
		});
		
		dataPrefGroup.addPreference(firewallPref);
		dataPrefGroup.addPreference(apnChangePref);
				
		//
		// Next, we do all the user interface related stuff...
		//
		PreferenceCategory uiPrefGroup = new PreferenceCategory(this);
		uiPrefGroup.setTitle("User Interface");
		root.addPreference(uiPrefGroup);
		
		// Currency Type
		uiPrefGroup.addPreference(getCurrencyPreference());	
		
		// Notifications
		CheckBoxPreference notificationPref = new CheckBoxPreference(this);
		notificationPref.setKey("notificationsEnabled");
		notificationPref.setTitle("Notifications");
		notificationPref.setSummary("Display Status Bar Notifications");		
		notificationPref.setDefaultValue(true);
		uiPrefGroup.addPreference(notificationPref);
		
		// Toasts
		CheckBoxPreference toastPref = new CheckBoxPreference(this);
		toastPref.setKey("toastsEnabled");
		toastPref.setTitle("Toasts");
		toastPref.setSummary("Display Popup Toasts");		
		toastPref.setDefaultValue(true);
		uiPrefGroup.addPreference(toastPref);
		
		//
		// Next, we do policy related stuff...
		//
		PreferenceCategory policyPrefGroup = new PreferenceCategory(this);
		policyPrefGroup.setTitle("Policy");
		root.addPreference(policyPrefGroup);
		
		CheckBoxPreference policyEnabledPref = new CheckBoxPreference(this);
		policyEnabledPref.setKey("policyInfluenceEnabled");
		policyEnabledPref.setTitle("Policy Influence Enabled");
		policyEnabledPref.setSummary("Demo Purposes Only");
		policyEnabledPref.setDefaultValue(true);
		policyPrefGroup.addPreference(policyEnabledPref);
		
		policyEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{				
				SettingsActivity.this.sendBroadcast(new Intent("SmartSwitch_Policy_Influence_Changed"));
				return true;
			}
		});

		EditTextPreference policyServerHostPref = new EditTextPreference(this);
		policyServerHostPref.setKey("policyRegServerURL");
		policyServerHostPref.setTitle("Messaging");
		policyServerHostPref.setSummary("Policy server registration URL");
		policyPrefGroup.addPreference(policyServerHostPref);	
		
		ListPreference commsMechanismPref = new ListPreference(this);
		// Entry values match the display strings, so the saved value is the literal "C2DM" or
		// "MQTT".
		commsMechanismPref.setEntries(new String[]{"C2DM", "MQTT"});
		commsMechanismPref.setEntryValues(new String[]{"C2DM", "MQTT"});
		commsMechanismPref.setKey("commsMechanism");
		commsMechanismPref.setTitle("Comms. Mechanism");
		commsMechanismPref.setSummary("How to contact this device");
		policyPrefGroup.addPreference(commsMechanismPref);	
		
		return root;
	}
	
	/**
	 * Builds the currency list with one entry for each CurrencyChoice constant. Each entry is
	 * saved as its ordinal in string form, and the summary is set to the currently stored choice.
	 */
	private Preference getCurrencyPreference() 
	{
		final ListPreference currencyPref = new ListPreference(this);
		currencyPref.setKey("currencyChoiceIndex");
		currencyPref.setTitle("Currency");
		CurrencyChoiceClass.CurrencyChoice[] currencyChoices = CurrencyChoiceClass.CurrencyChoice.values();
		int currencyChoicesLength = currencyChoices.length;
		String[] entries = new String[currencyChoicesLength];
		String[] entryValues = new String[currencyChoicesLength];
		int i = 0;
		// Uses the same values() order as the arrays above, so entryValues[i] is i. This lets the
		// listener use the parsed value directly as an index into getEntries().
		for(CurrencyChoiceClass.CurrencyChoice cc : CurrencyChoiceClass.CurrencyChoice.values())
		{
			// The sample amount 1.23 shows the format in the label, for example a title followed
			// by its formatted 1.23 in brackets.
			String example = MathAndStringUtils.formatCurrencyAsString(cc, 1.23F);
			entries[i] = cc.getTitle() + " (" + example + ")";
			entryValues[i] = Integer.toString(cc.ordinal());
			i++;
		}
		currencyPref.setEntries(entries);
		currencyPref.setEntryValues(entryValues);
		
		Preference.OnPreferenceChangeListener currencyListener = new Preference.OnPreferenceChangeListener() 
		{			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				int choiceIndex = Integer.parseInt(newValue.toString());
				currencyPref.setSummary("Currently " + currencyPref.getEntries()[choiceIndex]);
				return true;
			}
		};
		currencyPref.setOnPreferenceChangeListener(currencyListener);
		// Calls the listener directly to set the first summary from the stored choice. The
		// listener ignores its Preference argument, so null is passed. For example, stored ordinal
		// 2 gives "2", which is parsed back to index 2, and the summary becomes "Currently "
		// followed by entries[2].
		currencyListener.onPreferenceChange(null, Integer.toString(PrefsManager.getPrefs().getCurrencyChoice().ordinal()));
		
		return currencyPref;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_RESET_ROAMING, 0, "Reset Roaming Detection").setIcon(R.drawable.icon_reload_48);
		menu.add(0, MENU_C2DM_REFRESH, 0, "Register Messaging").setIcon(R.drawable.icon_messenger_48);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case MENU_RESET_ROAMING:
				PrefsManager.getPrefs().setDeviceIsRoaming(false);
			return true;
			case MENU_C2DM_REFRESH:
				// Registration runs on a new thread instead of the UI thread that delivers menu
				// clicks.
				new Thread()
				{
					public void run()
					{
						SmartSwitchApp app = (SmartSwitchApp)getApplication();
						app.getMessagingConfigurator().register();
					}
				}.start();
			return true;
		}
		// Returning false for any other id leaves the item to default handling.
		return false;
	}
	
	/**
	 * Non-static inner class, so it can only be created through a SettingsActivity instance, as
	 * createPreferenceHierarchy does.
	 */
	public class IntListPreference extends ListPreference 
	{

		public IntListPreference(Context context, AttributeSet attrs) 
		{
			super(context, attrs);
		}

		public IntListPreference(Context context) 
		{
			super(context);
		}

		@Override
		protected boolean persistString(String value) 
		{
			// A null value is not saved, and false is returned. A non-numeric string makes
			// Integer.valueOf throw NumberFormatException.
			if (value == null)
			{
				return false;
			}

			return persistInt(Integer.valueOf(value));
		}

		@Override
		protected String getPersistedString(String defaultReturnValue) 
		{
			String ret = defaultReturnValue;

			// Without a stored key, the caller's default string is returned unchanged. Otherwise
			// the stored int is turned back into the string form that ListPreference matches
			// against entry values, for example 3 becomes "3".
			if (getSharedPreferences().contains(getKey())) 
			{
				int pref = getPersistedInt(0);
				ret = String.valueOf(pref);
			}

			return ret;
		}
	}
}
