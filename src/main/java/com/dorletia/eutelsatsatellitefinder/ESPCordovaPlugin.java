/*
 * Takes a "presentPointer" call from the Cordova web layer and stores the target azimuth,
 * elevation, optional polarisation and two text strings. With exactly fourteen arguments it also
 * stores an antenna name and an angle offset. It then opens CameraPreviewActivity with these
 * values as intent extras. If camera permission is missing it asks first, and launchPointer runs
 * later from the permission callback. The stored callbackContext lets either path answer the
 * original caller, and a device lacking either motion sensor gets a dialog and an error instead of
 * the activity.
 */
package com.dorletia.eutelsatsatellitefinder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class ESPCordovaPlugin extends CordovaPlugin {
    private static final String TAG = "ESPCordovaPlugin";

    private static final String PRESENT_POINTER = "presentPointer";

    private String mPackageName = null;
    private Resources mResources = null;
    
    private String antenna=null;
    private double angleOffset=0;
    private boolean hasNewPola=false;
    
    protected Long azimuth = null;
    protected Long elevation = null;
    protected Double polarisation = null;
    String languepola=null;
    String langueposition=null;
    /**
     * Kept so that launchPointer and onRequestPermissionResult, which run without the call's
     * parameter, answer the same caller.
     */
    private CallbackContext callbackContext;

    /**
     * Finds a resource id by name in the app's own package, caching Resources and the package name
     * on first use; an unknown name yields 0 from getIdentifier.
     */
    protected int getResourceId(String pType, String pKey) {
        if (mResources == null)
            mResources = webView.getContext().getResources();
        if (mPackageName == null)
            mPackageName = webView.getContext().getPackageName();
        return mResources.getIdentifier(pKey, pType, mPackageName);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        try {
            if (PRESENT_POINTER.equals(action)) {
                presentPointer(args, callbackContext);
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }

        // Any action name returns true, including names other than presentPointer; an
        // exception is answered to the caller as its error.
        return true;
    }

    protected void launchPointer() {
        Context context = cordova.getActivity().getApplicationContext();

        // FALL BACK TOOL TO TREAT MISSING SENSORS !!!

        SensorManager sensorManager = (SensorManager)cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> listSensorAcc = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        List<Sensor> listSensorMag = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);

        // Both an accelerometer and a magnetic field sensor must be listed; if either list is
        // empty the activity is not started.
        if (listSensorAcc.isEmpty() || listSensorMag.isEmpty()) {
            // No accelerometer or magnetic field sensor present
           
            final AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
            builder.setMessage(getResourceId("string", "nosensortext"));
            builder.setTitle(getResourceId("string", "nosensortitle"));
            builder.setCancelable(true);
            builder.setIcon(getResourceId("drawable", "ic_dialog_alert"));
            builder.setNeutralButton(
                    getResourceId("string", "ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            // Plugin calls arrive on the bridge's thread; a dialog is shown on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    builder.show();
                }
            });
            callbackContext.error("Sensors missing");
            
        } else {
            Intent myIntent = new Intent(context, CameraPreviewActivity.class);
            myIntent.putExtra("azimuth", azimuth);
            myIntent.putExtra("elevation", elevation);
            // The languepola text is only sent alongside a polarisation, which is rounded to a
            // long, so 12.6 is sent as 13.
            if (polarisation!=null) {
            myIntent.putExtra("polarisation", Math.round(polarisation));
            myIntent.putExtra("languepola", languepola);
            }
            myIntent.putExtra("langueposition", langueposition);
            
            // The antenna extras go out only when the last call carried fourteen arguments.
            if(hasNewPola){
            	myIntent.putExtra("antenna", antenna);
            	myIntent.putExtra("angleOffset", angleOffset);
            }
            
            cordova.getActivity().startActivity(myIntent);
            callbackContext.success();
        	
        }
    }

    protected void presentPointer(JSONArray pArray, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        azimuth = pArray.getLong(0);
        elevation = pArray.getLong(1);
        // A false value at index 2 means no polarisation. A number such as 12.5 is not read as a
        // boolean, so optBoolean falls back to true and getDouble then reads 12.5; a missing index
        // also falls back to true and getDouble throws.
        if (pArray.optBoolean(2, true))
            polarisation = pArray.getDouble(2);
        else
            polarisation = null;
        // Indices 9 and 10 must exist. Otherwise getString throws, and execute answers the
        // caller with its message.
        languepola= pArray.getString(9);
        langueposition= pArray.getString(10);
        
        // Reset on every call, so an antenna from an earlier fourteen-element call is not carried
        // into a shorter one.
        antenna=null;
        angleOffset=0;
        hasNewPola=false;
        // Only a length of exactly 14 enables this; 13 or 15 elements leave the defaults.
        if(pArray.length()==14){
        	antenna = pArray.getString(12);
        	angleOffset=pArray.getDouble(13);
        	hasNewPola=true;
        }
        
        
        Log.i("","BDA - "+langueposition+languepola);
        
        // Without permission the launch is deferred to onRequestPermissionResult, which the
        // request code below routes back to launchPointer.
        if (!PermissionHelper.hasPermission(this, android.Manifest.permission.CAMERA))
            PermissionHelper.requestPermission(this, MY_PERMISSIONS_REQUEST_CAMERA, android.Manifest.permission.CAMERA);
        else
            launchPointer();
    }

    /**
     * Matched in onRequestPermissionResult to recognise the answer to this plugin's camera
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 777;

    @Override
    public void onRequestPermissionResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) throws JSONException {
        // A single denied permission stops the launch and is answered as an error. An empty
        // result array skips the loop and still launches.
        for (int r : pGrantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
            callbackContext.error("Camera permission denied");
            return;
            }
        }

        // Only this request code launches; any other code with no denials finishes without
        // answering the caller.
        switch (pRequestCode) {

            case MY_PERMISSIONS_REQUEST_CAMERA:
                launchPointer();
            break;
        }
    }

}
