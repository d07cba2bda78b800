/*
 * Overrides Robolectric's service-intent check so that it runs only when the application targets
 * Lollipop or later.
 */
package uk.co.lannono.smartswitch;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of a run, not app code. Android refuses implicit service intents only for apps
 * that target Lollipop or later; Robolectric refuses them for every app. This keeps the platform's
 * rule, so the app, which targets an earlier level, binds and starts its services by action.
 * Registered for every run in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl
{
	@Override
	protected void validateServiceIntent(Intent service)
	{
		// The target is read from the running application on every call, so a test application
		// with a raised target gets the platform's refusal again.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
		{
			super.validateServiceIntent(service);
		}
	}
}
