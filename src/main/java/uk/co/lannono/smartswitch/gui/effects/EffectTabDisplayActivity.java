/*
 * Hosts four tabs, each running its own list activity from an Intent: policies, hints, applied
 * actions and the log. A caller can choose the starting tab by putting an int under
 * INTENT_KEY_TAB_INDEX in the launching intent. onCreate builds and adds the tabs in index order.
 * onStart applies the requested index and then removes the extra.
 */
package uk.co.lannono.smartswitch.gui.effects;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TabHost;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SSLogger;

public class EffectTabDisplayActivity extends TabActivity
{
	/**
	 * These indexes match the order in which onCreate adds the tabs, so 2 selects the actions tab.
	 */
	public static final int TAB_POLICY_INDEX = 0;
	public static final int TAB_HINTS_INDEX = 1;
	public static final int TAB_ACTIONS_INDEX = 2;
	public static final int TAB_LOG_INDEX = 3;
	private static final String TAG = EffectTabDisplayActivity.class.getSimpleName();
	public static final String INTENT_KEY_TAB_INDEX = "tabIndex";
	
	public void onCreate(Bundle icicle)
	{
		SSLogger.verbose(TAG, "OnCreate");
		super.onCreate(icicle);
		FrameLayout view = new FrameLayout(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		TabHost tabHost = getTabHost();
		// Any exception while building the tabs is only logged verbosely, so onCreate still
		// returns normally.
		try
		{
			{
				{
					{
						{
							// Each spec gets its own tag, which the tab host uses as the id of
							// the tab's activity, so switching tabs keeps every activity.
							TabHost.TabSpec spec = tabHost.newTabSpec("policies");
							spec.setIndicator("Policies", getResources().getDrawable(R.drawable.tab_policy_icon));
							{
								TabHost.TabSpec spec2 = tabHost.newTabSpec("hints");
								spec2.setIndicator("Hints", getResources().getDrawable(R.drawable.tab_hint_icon));
								{
									TabHost.TabSpec spec3 = tabHost.newTabSpec("actions");
									spec3.setIndicator("Actions", getResources().getDrawable(R.drawable.tab_action_icon));
									{
										TabHost.TabSpec spec4 = tabHost.newTabSpec("log");
										spec4.setIndicator("Log", getResources().getDrawable(R.drawable.tab_log_icon));
										{
											Intent i = new Intent(this, PolicyListActivity.class);
											spec.setContent(i);
											Intent i2 = new Intent(this, HintListActivity.class);
											spec2.setContent(i2);
											Intent i3 = new Intent(this, ChangeInfoListActivity.class);
											spec3.setContent(i3);
											Intent i4 = new Intent(this, SSLogActivity.class);
											spec4.setContent(i4);
											
											// The add order fixes each tab's index, which the
											// TAB_*_INDEX constants rely on.
											tabHost.addTab(spec);
											tabHost.addTab(spec2);
											tabHost.addTab(spec3);
											tabHost.addTab(spec4);
											
											// The tab host becomes the content view only after all
											// four tabs are added.
											setContentView(tabHost);
										}
									}
								}
							}
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			SSLogger.verbose(getClass().getSimpleName(), e.toString());
		}
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		SSLogger.verbose(TAG, "OnStart");
		SSLogger.verbose(TAG, "Intent: " + getIntent());
		// getExtras is null when the intent carries no extras at all.
		if (getIntent().getExtras() != null)
		{
			if (getIntent().getExtras().containsKey(INTENT_KEY_TAB_INDEX))
			{
				SSLogger.verbose(TAG, "Setting Tab");
				final int tab = getIntent().getIntExtra(INTENT_KEY_TAB_INDEX, 0);
				// Removing the extra means a later onStart, such as on returning to the activity,
				// keeps the tab the user chose instead of jumping back.
				getIntent().removeExtra(INTENT_KEY_TAB_INDEX);
				getTabHost().setCurrentTab(tab);
			}
		}
	}
	
}
