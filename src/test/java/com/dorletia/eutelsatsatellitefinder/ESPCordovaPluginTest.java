/*
 * Calls ESPCordovaPlugin's presentPointer with JSON arrays and checks the CameraPreviewActivity
 * intent it starts, or what happens instead. ELEVEN is the eleven-element base call, and tests
 * change single elements to see which extras follow. The plugin asks for CAMERA first, shows a
 * "Sensors missing" alert when a sensor is absent, and answers a too-short array with an error
 * rather than a launch.
 */
package com.dorletia.eutelsatsatellitefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dorletia.CordovaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ESPCordovaPluginTest {

	/**
	 * 12.5 at index 2 arrives as polarisation 13, and indexes 9 and 10 become the two label
	 * extras.
	 */
	private static final String ELEVEN = "[152, 33, 12.5, 0, 0, 0, 0, 0, 0, \"Polarisation\", \"Position\"]";

	private CordovaHost host;

	@Before
	public void launchApp() {
		host = new CordovaHost();
	}

	private void withSensorsAndCamera() {
		SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** The pointer activity started since the last call, or null. */
	private Intent launched() {
		// Drains every started activity, skipping any that is not the pointer, such as the
		// permission dialog.
		for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null;)
			if (new ComponentName(host.activity, CameraPreviewActivity.class).equals(intent.getComponent()))
				return intent;
		return null;
	}

	@Test
	public void presentPointerStartsThePreviewWithTheAngles() {
		withSensorsAndCamera();
		host.exec("ESPCordovaPlugin", "presentPointer", ELEVEN);

		Intent intent = launched();
		assertEquals(152L, intent.getLongExtra("azimuth", 0));
		assertEquals(33L, intent.getLongExtra("elevation", 0));
		assertEquals(13L, intent.getLongExtra("polarisation", 0));
		assertEquals("Polarisation", intent.getStringExtra("languepola"));
		assertEquals("Position", intent.getStringExtra("langueposition"));
		assertFalse(intent.hasExtra("antenna"));
	}

	@Test
	public void cameraPermissionIsAskedFirstAndADenialLaunchesNothing() {
		withSensorsAndCamera();
		// Takes back the grant made by withSensorsAndCamera so the request is raised.
		shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		host.exec("ESPCordovaPlugin", "presentPointer", ELEVEN);
		assertEquals(Manifest.permission.CAMERA, host.lastRequestedPermission());
		assertNull(launched());
		host.answerPermission(false);
		assertNull(launched());

		// A new call asks again; granting it starts the pointer with the same angles.
		host.exec("ESPCordovaPlugin", "presentPointer", ELEVEN);
		host.answerPermission(true);
		assertEquals(152L, launched().getLongExtra("azimuth", 0));
	}

	@Test
	public void missingSensorShowsTheAlertInsteadOfThePointer() throws InterruptedException {
		// Only the permission is given: no sensors are added, so the magnetic field sensor is
		// missing.
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The page's calls reach the plugin on the bridge's own thread.
		Thread bridge = new Thread(() -> host.exec("ESPCordovaPlugin", "presentPointer", ELEVEN));
		bridge.start();
		bridge.join();
		// Idling the main looper runs what the bridge thread posted to it, so the alert exists
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Sensors missing", alert.getTitle().toString());
		assertTrue(alert.getMessage().toString().contains("magnetic field"));
		assertNull(launched());
	}

	@Test
	public void argumentsDecideWhatThePointerReceives() {
		withSensorsAndCamera();
		host.exec("ESPCordovaPlugin", "presentPointer", "[152, 33, 12.5, 0, 0, 0, 0, 0, 0, \"Polarisation\"]");
		// With ten elements, reading index 10 fails with the JSON error text and nothing is
		// launched.
		assertTrue(host.results().contains("Index 10 out of range"));
		assertNull(launched());

		// false in place of the polarisation drops both the polarisation extra and its label.
		host.exec("ESPCordovaPlugin", "presentPointer", ELEVEN.replace("12.5", "false"));
		Intent intent = launched();
		assertFalse(intent.hasExtra("polarisation"));
		assertFalse(intent.hasExtra("languepola"));

		// Three more elements: index 12 becomes the antenna extra and index 13 the angleOffset.
		host.exec("ESPCordovaPlugin", "presentPointer", ELEVEN.replace("]", ", 0, \"Antenna\", 7.5]"));
		intent = launched();
		assertEquals("Antenna", intent.getStringExtra("antenna"));
		assertEquals(7.5, intent.getDoubleExtra("angleOffset", 0), 0);
	}
}
