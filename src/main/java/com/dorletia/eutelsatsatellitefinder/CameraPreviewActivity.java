/*
 * Shows a live camera preview with a drawn overlay on top and keeps that overlay updated from the
 * accelerometer and the magnetic-field sensor. onCreate passes the target azimuth and elevation
 * from the intent to DrawAugmentedView, plus polarisation, antenna and offset when a polarisation
 * extra is present, and stacks that view over CameraAugmentedView. Each sensor listener runs a
 * reading through a ten-sample running mean, then exponential smoothing, stores the result in a
 * public static array and invalidates the overlay. A screen-bright wake lock keeps the display on,
 * and in polarisation mode a button toggles a static flag while stopping or restarting the camera
 * preview.
 */
package com.dorletia.eutelsatsatellitefinder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

/**
 * @categroty CameraPreviewActivity Camera Augmented View Activity 
 */
public class CameraPreviewActivity extends Activity implements View.OnClickListener {

	PowerManager pm;
	PowerManager.WakeLock wl;
	CameraAugmentedView mPreview;
	/**
	 * Null until the first accelerometer event, since smoothSensorValues returns its input when
	 * the stored array is null. After that, the same array is updated in place. Being static, it
	 * keeps its last value into the next instance of the activity.
	 */
	public static float[] accelerometerValues = null;
	public static float[] magneticValues = null;
	protected SensorEventListener myAccelerometerEventListener;
	protected SensorEventListener myMagneticEventListener;
	long calculateAzimuth;
	long calculateElevation;
	long calculatePolarisation;
	long azimuth;
	long elevation;
	long polarisation;
	long actualAzimuth;
	long actualElevation;
	long timer;
	long oldtimer;

	Button buttonCanvas;
	
	private String mPackageName = null;
	private Resources mResources = null;
	
	/**
	 * Looks up a resource id by type and name at run time through getIdentifier. Resources and the
	 * package name are cached on the first call. The result is 0 when no such resource exists.
	 */
	protected int getResourceId(String type, String name){
		if (mResources == null) mResources = this.getResources();
		if (mPackageName == null) mPackageName = this.getPackageName();
		
		return mResources.getIdentifier(name, type, mPackageName);
	}
	
	/**
	 * The flag is static, so it is shared by every instance. It is true while the button has
	 * stopped the camera preview.
	 */
	public static boolean isPolarisationView() {
		return polarisationView;
	}

	public static void setPolarisationView(boolean polarisationView) {
		CameraPreviewActivity.polarisationView = polarisationView;
	}


	/**
	 * Weight of the new sample in the exponential smoothing. For example, a stored 10 and a new 20
	 * give 10 + 0.2 * 10 = 12.
	 */
	static final float ALPHA = 0.2f;
	public static boolean polarisationView = false;
	public static String langue = "";

	/**
	 * Size of each circular buffer. The buffers start at zero, so early means are damped: a first
	 * x reading of 9.8 yields 0.98. The buffer is only full after ten events.
	 */
	final int NB_VALUES_SENSOR_TO_AVERAGE = 10;
	float[] xValsAcc = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float[] yValsAcc = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float[] zValsAcc = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	int averageCountAcc = 0;

	float[] xValsMag = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float[] yValsMag = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float[] zValsMag = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	int averageCountMag = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the static flag, which a previous instance may have left true.
		polarisationView = false;
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = this.pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"AumentedView");
		wl.setReferenceCounted(false);
		// The wake lock is not reference counted: each acquire, here and in onStart and onResume,
		// holds it, and each release, in onStop and onDestroy, lets it go.
		wl.acquire();

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mPreview = new CameraAugmentedView(this);

		final DrawAugmentedView mDraw = new DrawAugmentedView(this);

		// This local shadows the polarisation field. It decides whether the toggle button is
		// added.
		boolean polarisation = false;
		if (getIntent().hasExtra("polarisation")) {

			polarisation = true;
			// The antenna extra is optional, and a missing angleOffset falls back to 0.0.
			if (getIntent().hasExtra("antenna")) 
				mDraw.setNewPola(getIntent().getStringExtra("antenna"), getIntent().getDoubleExtra("angleOffset",0.0));
			mDraw.setValues(getIntent().getLongExtra("azimuth", 0),	getIntent().getLongExtra("elevation", 0),getIntent().getLongExtra("polarisation", 0));
		} else {
			polarisation = false;
			mDraw.setValues(getIntent().getLongExtra("azimuth", 0),	getIntent().getLongExtra("elevation", 0));
		}
		

		// The preview is set first and the overlay added after it, so the overlay is drawn above
		// the camera image.
		setContentView(mPreview);

		addContentView(mDraw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// new Button
		LayoutInflater li = getLayoutInflater();

		if (polarisation) {
			// The inflated layout fills the window. buttonPola can only be found after the layout
			// has been added below.
			View vi = li.inflate(getResourceId("layout","polarisationbutton"), null);

			addContentView(vi, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));

			buttonCanvas = findViewById(getResourceId("id","buttonPola"));
			buttonCanvas.setText(getIntent().getExtras()
					.getString("languepola"));
			buttonCanvas.setOnClickListener(this);
		}
		// listener for accelerometer
		this.myAccelerometerEventListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int acc) {
			}

			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					if (mDraw != null) {
						// The raw reading is averaged first and then smoothed against the stored
						// array, which is replaced only on the first event.
						CameraPreviewActivity.accelerometerValues = CameraPreviewActivity.this
								.smoothSensorValues(CameraPreviewActivity.this
										.averageAccelValues(event.values),
										CameraPreviewActivity.accelerometerValues);
						mDraw.invalidate();
					}
				}
			}

		};

		this.myMagneticEventListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int acc) {
			}
			public void onSensorChanged(SensorEvent event) {

				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					if (mDraw != null) {
						CameraPreviewActivity.magneticValues = 
								CameraPreviewActivity.this
										.smoothSensorValues(
												CameraPreviewActivity.this
														.averageMagnFldValues(event.values),
												CameraPreviewActivity.magneticValues);
						mDraw.invalidate();
					}
				}
			}
		};

		SensorManager sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this.myAccelerometerEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this.myMagneticEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);
		oldtimer = System.currentTimeMillis();
	}

	public void onStart() {
		super.onStart();
		wl.acquire();
	}

	public void onStop() {
		wl.release();
		super.onStop();
	}

	/**
	 * Releases the wake lock and detaches both listeners, so no further events reach the overlay.
	 */
	public void onDestroy() {
		wl.release();
		// The listeners registered in onCreate go with this activity.
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(myAccelerometerEventListener);
		sensorManager.unregisterListener(myMagneticEventListener);
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		wl.acquire();
	}

	/**
	 * Exponential low-pass: each component moves ALPHA of the way toward the input. The output
	 * array is modified in place and returned. When output is null, the input array itself becomes
	 * the stored state.
	 */
	private float[] smoothSensorValues(float[] input, float[] output) {
		if (output == null) {
			return input;
		}

		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}

		return output;
	}

	/**
	 * Advances the accelerometer ring index with wraparound before writing, so the first write
	 * goes to slot 1 and slot 0 fills on the tenth call. It returns a fresh array holding the mean
	 * of all ten slots.
	 */
	private float[] averageAccelValues(float[] values) {
		float[] avgValues = new float[3];
		float xNew = values[SensorManager.DATA_X];
		float yNew = values[SensorManager.DATA_Y];
		float zNew = values[SensorManager.DATA_Z];

		float xAvg = 0;
		float yAvg = 0;
		float zAvg = 0;

		if (this.averageCountAcc == this.NB_VALUES_SENSOR_TO_AVERAGE - 1) {
			this.averageCountAcc = 0;
		} else {
			this.averageCountAcc++;
		}

		this.xValsAcc[this.averageCountAcc] = xNew;
		this.yValsAcc[this.averageCountAcc] = yNew;
		this.zValsAcc[this.averageCountAcc] = zNew;

		for (int i = 0; i < this.xValsAcc.length; i++) {
			xAvg += this.xValsAcc[i];
			yAvg += this.yValsAcc[i];
			zAvg += this.zValsAcc[i];
		}

		xAvg /= this.xValsAcc.length;
		yAvg /= this.yValsAcc.length;
		zAvg /= this.zValsAcc.length;

		avgValues[0] = xAvg;
		avgValues[1] = yAvg;
		avgValues[2] = zAvg;

		return avgValues;
	}

	/**
	 * Same circular mean as averageAccelValues, but with its own buffers and counter, so the two
	 * sensors never mix samples.
	 */
	private float[] averageMagnFldValues(float[] values) {
		float[] avgValues = new float[3];
		float xNew = values[SensorManager.DATA_X];
		float yNew = values[SensorManager.DATA_Y];
		float zNew = values[SensorManager.DATA_Z];

		float xAvg = 0;
		float yAvg = 0;
		float zAvg = 0;

		if (this.averageCountMag == this.NB_VALUES_SENSOR_TO_AVERAGE - 1) {
			this.averageCountMag = 0;
		} else {
			this.averageCountMag++;
		}

		this.xValsMag[this.averageCountMag] = xNew;
		this.yValsMag[this.averageCountMag] = yNew;
		this.zValsMag[this.averageCountMag] = zNew;

		for (int i = 0; i < this.xValsMag.length; i++) {
			xAvg += this.xValsMag[i];
			yAvg += this.yValsMag[i];
			zAvg += this.zValsMag[i];
		}

		xAvg /= this.xValsMag.length;
		yAvg /= this.yValsMag.length;
		zAvg /= this.zValsMag.length;

		avgValues[0] = xAvg;
		avgValues[1] = yAvg;
		avgValues[2] = zAvg;

		return avgValues;
	}

	/**
	 * Reached only in polarisation mode, since that is the only case where the button is added.
	 * Each press flips the flag and the camera preview together, and relabels the button with the
	 * languepola or langueposition extra.
	 */
	public void onClick(View v) {

		buttonCanvas = findViewById(getResourceId("id","buttonPola"));

		if (polarisationView) { // if in polarisation view push on the button
								// change the view and
			// change the name of the button
			mPreview.mCamera.startPreview();
			buttonCanvas.setText(getIntent().getExtras()
					.getString("languepola"));
			polarisationView = false;
		} else {
			mPreview.mCamera.stopPreview();
			buttonCanvas.setText(getIntent().getExtras().getString(
					"langueposition"));
			polarisationView = true;
		}

	}
}
