package com.dorletia;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.dorletia.eutelsatsatellitefinder.MainActivity;

import java.util.Arrays;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The app as a device starts it, with the part of its page that calls plugins and reads their results. */
public final class CordovaHost {
	/**
	 * Java runs field initialisers in order, so activity and webView below can rely on the set-up
	 * controller.
	 */
	public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	public final MainActivity activity = controller.get();
	public final CordovaWebView webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
	private final NativeToJsMessageQueue queue;

	public CordovaHost() {
		// The queue is private to the web view and is read by reflection; renaming that field
		// breaks every test using this host.
		queue = ReflectionHelpers.getField(webView, "nativeToJsMessageQueue");
		// The page's script picks a bridge mode before any result is kept for it.
		queue.setBridgeMode(0);
	}

	/** Calls a plugin as the JavaScript bridge does. */
	public void exec(String service, String action, String jsonArgs) {
		webView.getPluginManager().exec(service, action, "cb", jsonArgs);
	}

	/** The plugin results sent since the last call, as the page would receive them, or null. */
	public String results() {
		// Each call empties the queue, so a second call with no new result returns null.
		return queue.popAndEncode(false);
	}

	/** The first permission of the request last made. */
	public String lastRequestedPermission() {
		return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
	}

	/** Answers the permission request last made, as the user would. */
	public void answerPermission(boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Popped so the dialog is not mistaken for the next activity a plugin starts.
		shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog
		// Granted on the application first, so the plugin's own permission checks see the answer.
		if (grant)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// Every permission in the request gets the same answer.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// As the system's dispatch does, the request ends before the activity hears of its result.
		ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}
}
