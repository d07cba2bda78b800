/*
 * Final wizard step that shares one conclusion layout. On creation it stores the chosen
 * preferences, carries out the behaviour and then shows the conclusion text. It offers Back and a
 * subclass-made finish button in place of Next. Because there is no next class and no validity
 * problems, the inherited Next button and left swipe do nothing on this step.
 */
package uk.co.lannono.smartswitch.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import uk.co.lannono.smartswitch.R;

public abstract class AbstractWizardConclusionActivity extends AbstractWizardActivity
{
	@Override
	protected int getLayoutID()
	{
		return R.layout.wizard_conclusion;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Preferences are stored before performBehaviour runs, so the behaviour can read the
		// settings just chosen.
		storePreferences();
		//Time to carry out the behaviour.
		performBehaviour();
		
		TextView bodyTV = (TextView) findViewById(R.id.body_text);
		bodyTV.setText(getConclusionText());
		
		prepareBackButton();
		prepareFinishButton();
		
		// This is a no-op hook here; subclasses may override it to add extra views.
		addExtraPanel(getBaseContext());
	}
	
	protected void addExtraPanel(Context c){};

	@Override
	protected void putStateInIntent(Intent targetIntent)
	{
	}
	
	@Override
	protected Class<?> getNextActivityClass()
	{
		// A null next class together with null problems makes the parent's doNext skip both the
		// dialog and the next activity.
		return null;
	}
	
	@Override
	protected List<String> getValidityProblems()
	{
		return null;
	}
	
	protected abstract void storePreferences();
	protected abstract void performBehaviour();
	protected abstract void prepareFinishButton();
	
	protected abstract String getConclusionText();
}
