/*
 * Walks PluginCamera's launchCamera flow: the permission requests, the camera intent, the
 * multi-pick intent that follows a photo, and the Base64 reply. Two fakes back the media side:
 * ScanningMediaScanner reports every path as scanned at once, and MediaProvider, registered under
 * the "media" authority, answers a "scan_file" call with the fixed SCANNED Uri while keeping the
 * path it was given. Activity results are fed back with receiveResult, so each test sets the order
 * of photo, pick and cancel steps by hand.
 */
package com.dorletia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.dorletia.CordovaHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PluginCameraTest.ScanningMediaScanner.class)
public class PluginCameraTest {

	/** The device's media scanner: reports each path as scanned. */
	@Implements(MediaScannerConnection.class)
	public static class ScanningMediaScanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			// Calling back synchronously lets the plugin's scan and the launch that follows finish
			// inside exec.
			for (String path : paths)
				callback.onScanCompleted(path, null);
		}
	}

	/** The device's media provider: answers a file scan with a content Uri and keeps the scanned path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The camera intent's EXTRA_OUTPUT is compared with this Uri, which shows the output Uri
		 * comes from the scan reply.
		 */
		static final Uri SCANNED = Uri.parse("content://media/external_primary/images/media/1");
		String scannedPath;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Any call other than "scan_file" gets null.
			if (!"scan_file".equals(method))
				return null;
			scannedPath = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private CordovaHost host;
	private MediaProvider media;

	@Before
	public void launchApp() {
		// "media" is the authority MediaStore calls go to, so they reach this fake; it is in place
		// before the app launches.
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		host = new CordovaHost();
	}

	private IntentForResult nextStarted() {
		return shadowOf(host.activity).getNextStartedActivityForResult();
	}

	private IntentForResult expectCamera() {
		IntentForResult camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		return camera;
	}

	private void launchWithBothPermissions() {
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		host.exec("PluginCamera", "launchCamera", "[]");
	}

	@Test
	public void photoThenPickReturnsPickedImagesAsBase64Jpeg() throws Exception {
		launchWithBothPermissions();

		IntentForResult camera = expectCamera();
		assertEquals(MediaProvider.SCANNED, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The scanned path must end in DCIM/tooway/IMG_Pointer_ followed by eight digits, an
		// underscore, six digits and .jpg; the path itself is the failure message.
		assertTrue(media.scannedPath, media.scannedPath.matches(".*/DCIM/tooway/IMG_Pointer_\\d{8}_\\d{6}\\.jpg"));

		shadowOf(host.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult pick = nextStarted();
		assertEquals("luminous.ACTION_MULTIPLE_PICK", pick.intent.getAction());
		// A photo taken with RESULT_OK leads straight to the picker, started with request code
		// 200.
		assertEquals(200, pick.requestCode);

		File jpeg = File.createTempFile("picked", ".jpg");
		// A 40 by 30 bitmap of one colour, saved as JPEG at quality 90, gives a real image file to
		// pick.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// One real path and one that does not exist: only the first must show up in the reply.
		Intent picked = new Intent().putExtra("all_path", new String[] {jpeg.getPath(), "/nowhere/missing.jpg"});
		shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);

		String result = host.results();
		// Skips the queue's header up to the "s" that opens the string payload; each image is
		// Base64 text followed by ";", so split drops the trailing empty piece and exactly one
		// part remains.
		String images = result.substring(result.indexOf(" s") + 2);
		assertTrue(result, images.endsWith(";"));
		String[] parts = images.split(";");
		assertEquals(1, parts.length);
		byte[] decoded = Base64.decode(parts[0], Base64.DEFAULT);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the part decodes back to a JPEG.
		assertEquals((byte) 0xff, decoded[0]);
		assertEquals((byte) 0xd8, decoded[1]);
	}

	@Test
	public void cameraIsAskedBeforeStorageAndADenialEndsTheFlow() throws Exception {
		host.exec("PluginCamera", "launchCamera", "[]");
		// With nothing granted, CAMERA is requested first, and granting it leads to the storage
		// request.
		assertEquals(Manifest.permission.CAMERA, host.lastRequestedPermission());
		host.answerPermission(true);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, host.lastRequestedPermission());
		host.answerPermission(false);
		assertNull(nextStarted());
		// A storage denial starts no activity and ends the call with " F09 cb s", the queue's
		// encoding of a failed string result for callback cb.
		assertTrue(host.results().contains(" F09 cb s"));

		host.exec("PluginCamera", "launchCamera", "[]");
		// CAMERA stays granted from the first round, so only storage is asked this time.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, host.lastRequestedPermission());
		host.answerPermission(true);
		expectCamera();
	}

	@Test
	public void cancellingThePickerGoesBackToTheCameraAndCancellingTheCameraEndsTheCall() throws Exception {
		launchWithBothPermissions();
		shadowOf(host.activity).receiveResult(expectCamera().intent, Activity.RESULT_OK, null);
		shadowOf(host.activity).receiveResult(nextStarted().intent, Activity.RESULT_CANCELED, null);

		IntentForResult camera = expectCamera();
		// Cancelling the picker reopens the camera and sends nothing to the page yet.
		assertNull(host.results());
		shadowOf(host.activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		// String.valueOf turns a null result into "null", so a missing reply fails the assertion
		// instead of throwing.
		assertTrue(String.valueOf(host.results()).contains(" F09 cb s"));
	}
}
