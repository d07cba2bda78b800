/*
 * Shows a custom toast when an app with a registered message comes to the foreground. The
 * constructor waits for the core service connection to become ready, then registers a binder
 * callback. That callback passes process-start events to considerToastsForAppChange, which looks
 * the package up in toastMap and shows a message toast with the app's icon. setToastForApp fills
 * or clears that map from other threads, so the map is synchronized.
 */
package uk.co.lannono.smartswitch.gui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.ICoreServiceEventCallback;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.messaging.CommonMessagingHelper;
import uk.co.lannono.smartswitch.event.Event;
import uk.co.lannono.smartswitch.event.process.ProcessEvent;
import uk.co.lannono.smartswitch.gui.toast.CustomToastActivity;
import uk.co.lannono.smartswitch.gui.toast.CustomToastFactory;

public class ToastHandler
{

	/**
	 * new Handler() binds to the Looper of the thread that builds the ToastHandler, so that thread
	 * must have a Looper.
	 */
	private Handler updateHandler = new Handler();
	/**
	 * Written by policy changes and read on the binder thread of process events, so synchronized.
	 */
	private Map<String, ToastInfo> toastMap = Collections.synchronizedMap(new HashMap<String, ToastHandler.ToastInfo>());
	private class ToastCoreServiceEventCallback extends ICoreServiceEventCallback.Stub
	{
		@Override
		public void newProcessEvent(Event event) throws RemoteException
		{
			// Every event delivered here is cast to ProcessEvent, so any other Event subtype would
			// throw ClassCastException.
			ProcessEvent pe = (ProcessEvent)event;
			// Started: the app has come to the foreground
			if(pe.getState() == ProcessEvent.STATE_STARTED)
			{
				considerToastsForAppChange(pe.getPackageName());
			}
		}

		@Override
		public void newSystemEvent(Event event) throws RemoteException
		{
			//Do nothing
		}
	};

	private SmartSwitchApp app;

	public ToastHandler(final SmartSwitchApp app)
	{		
		this.app = app;
		// The event callback can only be added once the service is bound, so registration is
		// deferred to serviceReady.
		app.getCoreServiceConnection().addReadyListener(new ServiceReadyListener(){
			@Override
			public void serviceReady()
			{
				try
				{
					ToastCoreServiceEventCallback processListener = new ToastCoreServiceEventCallback();
					app.getCoreServiceConnection().addEventListener(processListener);
				}
				catch (RemoteException e)
				{
					// If registration fails, the error is only printed and no process events
					// arrive.
					e.printStackTrace();
				}
			}
		
		});
	}

	public enum PrebakedToastID
	{
		YOUTUBE, BROWSER;
	}
	
	public enum ToastBorderColour
	{
		GREY, GREEN, ORANGE, RED;
	}
	
	/**
	 * A null toast removes the package's entry. A non-null toast replaces any earlier entry for
	 * that package.
	 */
	public void setToastForApp(String packageName, ToastInfo toast)
	{
		if (toast != null)
		{
			toastMap.put(packageName, toast);
		}
		else
		{
			toastMap.remove(packageName);
		}
	}
	
	private void considerToastsForAppChange(String packageName)
	{
		ToastInfo toastInfo = toastMap.get(packageName);
		Drawable iconDrawable;
		try
		{
			// If the package cannot be found, the bundled alert drawable is used as the icon
			// instead.
			iconDrawable = app.getPackageManager().getApplicationIcon(packageName);
		}
		catch(PackageManager.NameNotFoundException ex)
		{
			iconDrawable = app.getResources().getDrawable(R.drawable.alert_64);
		}
		if(toastInfo != null)
		{
			createMessageToast(app, updateHandler, toastInfo.title, toastInfo.message, iconDrawable, CommonMessagingHelper.DisplayMessageType.CUSTOM);
		}
	}

	public static class ToastInfo
	{
		private String title;
		private String message;
		private ToastBorderColour borderColour;
		private boolean longDuration;
		
		public ToastInfo(String title, String message, ToastBorderColour borderColour, boolean longDuration)
		{
			this.title = title;
			this.message = message;
			this.borderColour = borderColour;
			this.longDuration = longDuration;
		}
	}

	public static void createPolicyToast(Context context, Handler handler, PrebakedToastID demoToastID)
	{
		// Shows a prebuilt policy toast at the bottom of the screen with the default delay.
		CustomToastFactory.showPolicyToast(context, CustomToastActivity.DEFAULT_DELAY, Gravity.BOTTOM, demoToastID);
	}

	public static void createMessageToast(Context context, Handler handler, String title, String body, Drawable appIconDrawable, CommonMessagingHelper.DisplayMessageType messageType)
	{
		// Passes straight to CustomToastFactory with the default delay and bottom gravity.
		CustomToastFactory.showMessageToast(context, CustomToastActivity.DEFAULT_DELAY, Gravity.BOTTOM, title, body, appIconDrawable, messageType);
	}
}
