/*
 * Checks CameraPreviewActivity and its DrawAugmentedView overlay under Robolectric with native
 * graphics, so drawn bitmaps hold real pixels. pointer() starts the activity from the extras
 * ESPCordovaPlugin sends. The overlay tests set the static sensor vectors, the static polarisation
 * flag and DrawAugmentedView.first before each draw, since statics outlive a single view, then
 * call onDraw on an 800 by 1200 bitmap, whose centre is (400, 600), and sample pixels. The
 * lifecycle test drives the controller through pause, stop, restart and destroy to check the wake
 * lock and the sensor listeners.
 */
package com.dorletia.eutelsatsatellitefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPreviewActivityTest {

	/**
	 * Colour the tests expect wherever the overlay draws the satellite.
	 */
	private static final int KASAT = Color.rgb(255, 224, 102);

	private static ActivityController<CameraPreviewActivity> pointer() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity.class)
				.putExtra("azimuth", 152L).putExtra("elevation", 33L).putExtra("polarisation", 13L)
				.putExtra("languepola", "Polarisation").putExtra("langueposition", "Position");
		// setup() runs create, start and resume, so the activity is on screen when it returns.
		return Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup();
	}

	@Test
	public void polarisationButtonTogglesTheViewAndTheCameraPreview() {
		CameraPreviewActivity activity = pointer().get();
		// The device creates the preview's surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.mPreview).getFakeSurfaceHolder();
		// The fake holder fires no callbacks by itself, so the test calls surfaceCreated, which
		// opens the camera and starts its preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Button button = activity.findViewById(R.id.buttonPola);
		assertEquals("Polarisation", button.getText().toString());
		assertTrue(shadowOf(activity.mPreview.mCamera).isPreviewing());

		// Each click swaps the label to the other language extra and flips between stopping and
		// restarting the preview.
		button.performClick();
		assertEquals("Position", button.getText().toString());
		assertTrue(CameraPreviewActivity.isPolarisationView());
		assertFalse(shadowOf(activity.mPreview.mCamera).isPreviewing());

		button.performClick();
		assertEquals("Polarisation", button.getText().toString());
		assertFalse(CameraPreviewActivity.isPolarisationView());
		assertTrue(shadowOf(activity.mPreview.mCamera).isPreviewing());
	}

	@Test
	public void screenAndSensorsAreHeldOnlyWhileThePointerIsShown() {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		// Both sensors are added before launch so the activity has them to register its listeners
		// on.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		ActivityController<CameraPreviewActivity> pointer = pointer();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(sensors.hasListener(pointer.get().myAccelerometerEventListener));
		// Pause and stop release the wake lock; restart, start and resume take it again.
		pointer.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		pointer.restart().start().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Destroy releases the lock and removes both listeners.
		pointer.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(sensors.hasListener(pointer.get().myAccelerometerEventListener));
		assertFalse(sensors.hasListener(pointer.get().myMagneticEventListener));
	}

	/** Draws the overlay aimed at the target while the phone stands upright facing azimuth 180, elevation 0. */
	private static Bitmap draw(DrawAugmentedView view) {
		// Gravity wholly on the device's y axis is the upright pose; this pair of vectors is
		// reused by every aiming test.
		return draw(view, new float[] {0, 9.81f, 0}, new float[] {0, 0, -40});
	}

	private static Bitmap draw(DrawAugmentedView view, float[] gravity, float[] magnetic) {
		CameraPreviewActivity.accelerometerValues = gravity;
		CameraPreviewActivity.magneticValues = magnetic;
		DrawAugmentedView.first = false;
		Bitmap bitmap = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
		// onDraw is called straight on a Canvas over the bitmap, so no layout or window is needed.
		view.onDraw(new Canvas(bitmap));
		return bitmap;
	}

	private static Bitmap drawAimingAt(long azimuth, long elevation) {
		// The flag is static and another test sets it true, so every aiming draw clears it first.
		CameraPreviewActivity.setPolarisationView(false);
		DrawAugmentedView view = new DrawAugmentedView(RuntimeEnvironment.getApplication());
		view.setValues(azimuth, elevation);
		return draw(view);
	}

	@Test
	public void overlayZonesTellHowFarTheSatelliteIs() {
		// Aimed exactly where the phone faces: the zone at (150, 600) is green and the marker sits
		// on the centre.
		Bitmap onTarget = drawAimingAt(180, 0);
		assertEquals(Color.GREEN, onTarget.getPixel(150, 600));
		assertEquals(KASAT, onTarget.getPixel(400, 600));

		// Up and to the right: the satellite stands on the arrow's side, above the centre.
		Bitmap near = drawAimingAt(200, 10);
		// At 20 degrees right and 10 up the zone turns orange, and the marker sits 60 px right of
		// and 60 px above the centre, with nothing at the mirrored point below it.
		assertEquals(Color.rgb(255, 165, 0), near.getPixel(70, 600));
		assertEquals(KASAT, near.getPixel(460, 540));
		assertEquals(Color.TRANSPARENT, near.getPixel(460, 660));

		// Far to the right, and far up and to the left: the satellite stays on screen at the arrow's edge.
		Bitmap right = drawAimingAt(330, 0);
		// At 150 degrees right the zone is red and the marker is held 24 px inside the right edge;
		// 60 degrees left and 68 up holds it at (24, 24) in the top-left corner.
		assertEquals(Color.RED, right.getPixel(120, 600));
		assertEquals(KASAT, right.getPixel(776, 600));
		assertEquals(KASAT, drawAimingAt(120, 68).getPixel(24, 24));
	}

	@Test
	public void azimuthBarShowsATargetJustPastNorthAtItsPlace() {
		CameraPreviewActivity.setPolarisationView(false);
		DrawAugmentedView view = new DrawAugmentedView(RuntimeEnvironment.getApplication());
		view.setValues(20, 3);
		// Tilted back a little and facing azimuth 10: the bar runs from 342 across north to 38.
		Bitmap bitmap = draw(view, new float[] {0, 9.8f, -0.5f}, new float[] {-7, 0, -40});
		// A target at 20 seen from azimuth 10 lies 10 degrees right of the facing, so its green
		// mark lands at x 532 on the bar near the bottom.
		assertEquals(Color.GREEN, bitmap.getPixel(532, 1150));
	}

	@Test
	public void polarisationViewShowsTheTargetMarkerAndTheNamedAntenna() {
		CameraPreviewActivity.setPolarisationView(true);
		DrawAugmentedView plain = new DrawAugmentedView(RuntimeEnvironment.getApplication());
		plain.setValues(152, 33, -90);
		// -90 lies on the dial's zero, to the right of its centre.
		assertEquals(Color.RED, draw(plain).getPixel(530, 705));

		DrawAugmentedView view = new DrawAugmentedView(RuntimeEnvironment.getApplication());
		view.setValues(152, 33, 30);
		view.setNewPola("Antenna", 10);
		Bitmap bitmap = draw(view);

		assertEquals(Color.rgb(59, 31, 74), bitmap.getPixel(5, 5));
		// (400, 705) shares its row with the dial's zero found at (530, 705), 130 px to its left;
		// with an antenna set, the test expects orange there and a dark purple at the corner (5,
		// 5).
		assertEquals(Color.rgb(255, 140, 26), bitmap.getPixel(400, 705));
	}
}
