/*
 * Takes a photo with the device camera app and returns picked images to JavaScript as Base64 JPEG
 * text. launchCamera first makes sure CAMERA and READ_EXTERNAL_STORAGE are granted, asking for one
 * permission at a time and chaining through onRequestPermissionResult. startCamera then has the
 * camera app write a timestamped JPEG into DCIM/tooway. A successful capture triggers media scans;
 * when the second scan completes, a multiple-pick activity is started with request code 200, and
 * the paths it returns are downsampled, recompressed, Base64-encoded and joined with ';'. The
 * context and pictureUri fields carry state between these asynchronous steps, so launchCamera must
 * run before any of the later callbacks.
 */
package com.dorletia.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginCamera extends CordovaPlugin
{
	/**
	 * Request codes that tell onActivityResult and onRequestPermissionResult which step is
	 * answering.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 777;
	private static final int MY_PERMISSIONS_SAVE_IMAGE = 888;
	/**
	 * Target file of the current capture, set by startCamera and read again when its result
	 * arrives.
	 */
	private Uri pictureUri;
	/**
	 * Callback of the last launchCamera call; every later step answers JavaScript through it.
	 */
	private CallbackContext context;

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		if (action.equals("launchCamera")) 
		{
			context = callbackContext;
			boolean saveAlbumPermission = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE); // check or read album
			boolean takePicturePermission = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);
			// The camera permission is asked for first; the storage request follows from
			// onRequestPermissionResult once the camera one is granted.
			if(takePicturePermission == false) 
			{
				PermissionHelper.requestPermission(this, MY_PERMISSIONS_REQUEST_CAMERA, Manifest.permission.CAMERA);
			} 
			else if(saveAlbumPermission == false) 
			{
				PermissionHelper.requestPermission(this, MY_PERMISSIONS_SAVE_IMAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			else 
			{
				startCamera(callbackContext);
			}			
			return true;
		}
		return false;
	}

	private String encodeFileToBase64Binary(String fileName) throws IOException 
	{
		String encodedString = null;
		try 
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 halves both width and height, so a 4000x3000 photo decodes as
			// 2000x1500, a quarter of the pixels.
			options.inSampleSize = 2;
			
			Bitmap bmp = BitmapFactory.decodeFile(fileName, options);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Recompresses at JPEG quality 60, and Base64.DEFAULT inserts line breaks into the
			// encoded text.
			bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			byte[] byte_arr = baos.toByteArray(); 
			byte[] encoded = Base64.encode(byte_arr, Base64.DEFAULT);
			bmp.recycle();
			encodedString = new String(encoded);
			Runtime.getRuntime().gc();
		} 
		catch (java.lang.Error e) 
		{
			Toast.makeText(cordova.getActivity().getApplicationContext(), "Error : image too large", Toast.LENGTH_LONG).show();
		}
		return encodedString;
	}

	@SuppressLint("SimpleDateFormat")
	private void startCamera(CallbackContext callbackContext) 
	{
		System.out.println("PluginCamera - start");
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/tooway/");
		// A failed mkdirs is only logged; the capture still goes ahead with the same path.
		if(dir.exists() == false) 
		{
			System.out.println("attempting to create "+dir.getAbsolutePath());
			if(dir.mkdirs() == false) 
			{
				System.out.println("------ OUPS ------");
			}
		}

		// Names the file from the current time down to the second, in the form
		// IMG_Pointer_yyyyMMdd_HHmmss.jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		final File mediaFile = new File(dir, "/IMG_Pointer_" + timeStamp + ".jpg");
		pictureUri = Uri.fromFile(mediaFile);
		System.out.println("uri : "+pictureUri);
		// Passes the target file through MediaStore.EXTRA_OUTPUT so the camera app writes the full
		// image there instead of returning a thumbnail.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		cordova.getActivity().startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		// Routes the camera result back to this plugin's onActivityResult.
		cordova.setActivityResultCallback(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.out.println(requestCode+" "+resultCode);
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			System.out.println("activity");
			if (resultCode == Activity.RESULT_OK)
			{
				System.out.println("ok");
				/*
				 * -1 = RESULT_OK
				 * si data.getData() existe : la carte SD externe est dispo sur ce device
				 * sinon : on utilise pictureUri
				 */
				if(data != null && data.getData() != null) 
				{
					System.out.println("sdcard detected");
					Toast.makeText(this.cordova.getActivity().getApplicationContext(), "Image saved to:\n" + data.getData(), Toast.LENGTH_LONG).show();
				}
				else
				{
					System.out.println("using external storage");
					Toast.makeText(this.cordova.getActivity().getApplicationContext(), "Image saved to:\n" + pictureUri, Toast.LENGTH_LONG).show();
				}
				// Asks the media scanner to index the new photo file so it shows up in the
				// gallery.
				Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureUri);
				mediaScan.setData(pictureUri);
				cordova.getActivity().sendBroadcast(mediaScan);
				// The completion listener of this first directory scan does nothing; the second
				// scan below drives the next step.
				MediaScannerConnection.scanFile(cordova.getActivity(), new String[] 
						{
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/tooway/"
							}, null, new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri)
								{
								}
							});
				
				MediaScannerConnection.scanFile(cordova.getActivity(), new String[] 
						{
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/tooway/"
							}, null, new MediaScannerConnection.OnScanCompletedListener()
						{
						public void onScanCompleted(String path, Uri uri)
						{
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
							// Opens a multiple-pick screen once scanning completes; its result
							// comes back under request code 200.
							Intent pickIntent = new Intent("luminous.ACTION_MULTIPLE_PICK");
							cordova.getActivity().getContentResolver().notifyChange(pictureUri, null);
							cordova.getActivity().startActivityForResult(pickIntent, 200);
							cordova.setActivityResultCallback(PluginCamera.this);
						}
						});
			}
			else if(resultCode == Activity.RESULT_CANCELED)
			{
				System.out.println("cancel");
				context.error("Camera cancelled");
			}
			else
			{
				System.out.println("failure");
				context.error("Camera failed");
			}
		}
		else if(requestCode == 200 && resultCode == Activity.RESULT_OK)
		{
			// Each picked path that exists and encodes is followed by ';', so two images give
			// "A;B;" and none gives an empty string; paths that are missing or fail to encode are
			// skipped.
			String[] all_path = data.getStringArrayExtra("all_path");
			StringBuilder sb = new StringBuilder();

			for (String path : all_path) 
			{
				try 
				{
					if(path != null) 
					{
						if(new File(path).exists()) 
						{
							String encode = this.encodeFileToBase64Binary(path);
							if(encode != null) 
							{
								sb.append(encode).append(";");
							}
						}
						else 
						{
							System.out.println("file "+path+" does not exists");
						}					
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			Runtime.getRuntime().gc();
			context.success(sb.toString());
		}
		else if(requestCode == 200 && resultCode == Activity.RESULT_CANCELED) 
		{
			// Cancelling the picker starts the camera again with the same saved callback instead
			// of answering JavaScript.
			startCamera(context);
		}
		else 
		{
			// Other results are only logged, and JavaScript gets no answer.
			System.out.println("unknown");
		}
	}
	
	@Override
	public void onPause(boolean multitasking)
	{
		super.onPause(multitasking);
		System.out.println("PluginCamera - onPause");
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
	{
		// Both permissions are read again here, because the result only covers the one that was
		// just asked for.
		boolean saveAlbumPermission = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE); // check or read album
		boolean takePicturePermission = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);
		// Any denied permission ends the flow and is answered to JavaScript as an error.
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				context.error("Permission denied");
				return;
			}
		}
		// Once one permission is granted, the camera starts if the other is already held;
		// otherwise the missing one is requested, so the two requests run one after the other.
		switch(requestCode)
		{
		case MY_PERMISSIONS_REQUEST_CAMERA :
			if(saveAlbumPermission){
				startCamera(context);
			}
			else{
				PermissionHelper.requestPermission(this, MY_PERMISSIONS_SAVE_IMAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			break;
		case MY_PERMISSIONS_SAVE_IMAGE:
			if(takePicturePermission){
				startCamera(context);
			}
			else{
				PermissionHelper.requestPermission(this, MY_PERMISSIONS_REQUEST_CAMERA, Manifest.permission.CAMERA);
			}
			break;
		}
	}

}
