package com.dorletia.eutelsatsatellitefinder;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * La vue de la caméra sous l'IGO : ouvre la caméra et montre son aperçu sur sa propre surface,
 * puis l'arrête et la libère quand la surface disparaît.
 */
class CameraAugmentedView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed, so it holds a camera only while the
	 * surface exists.
	 */
	Camera mCamera;

	public CameraAugmentedView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mCamera.release();
		// Cleared after release so no released camera is kept; the next surfaceCreated opens a new
		// one.
		mCamera = null;
	}
}
