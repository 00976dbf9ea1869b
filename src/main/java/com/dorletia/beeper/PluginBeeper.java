/*
 * Plays one of five bundled sound assets, chosen by a state key from "0" to "4", through an
 * Android SoundPool, and lets JavaScript stop it or change its playback speed. playBeep tears down
 * and rebuilds the pool on every call, loads the chosen asset and starts playback from the
 * load-complete callback. The stream and sample ids of the last started sound sit in currentIds,
 * which stopBeep, modulateWithSignal and onPause read, so these act only on the most recently
 * started stream.
 */
package com.dorletia.beeper;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginBeeper extends CordovaPlugin
{
	private SoundPool		sp;
	private static final int	STREAM_ID	= 0;
	private static final int	SOUND_ID	= 1;
	/**
	 * Pair of ids indexed by STREAM_ID and SOUND_ID; after playBeep it is the very array stored in
	 * listCurrentIds under the current state, so writes to it also update the map entry.
	 */
	private Integer[] currentIds = {0, 0};
	private static int loop = 0;
	private static int priority = 1;
	/**
	 * One id pair per state key "0" to "4", created lazily on the first execute call.
	 */
	HashMap<String, Integer[]> listCurrentIds;
	private static String beepState = "";
	
	
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		// The pool plays at most one stream at a time.
		if(sp == null)
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		if(listCurrentIds == null) {
			listCurrentIds = new HashMap<String, Integer[]>();
			listCurrentIds.put("0", new Integer[]{0, 0});
			listCurrentIds.put("1", new Integer[]{0, 0});
			listCurrentIds.put("2", new Integer[]{0, 0});
			listCurrentIds.put("3", new Integer[]{0, 0});
			listCurrentIds.put("4", new Integer[]{0, 0});
			
		}
		
		if (action.equals("playBeep")) 
		{
			// The first argument is the state key that selects the asset, loop mode and priority.
			this.playBeep(args.getString(0), callbackContext);
			return true;
		}
		else if (action.equals("stopBeep")) 
		{
			this.stopBeep();
			return true;
		}
		else if (action.equals("modulateWithSignal")) 
		{
			this.modulateWithSignal(args.getString(0));
			return true;
		}

		return false;
	}

	/**
	 * Lance le beep souhaite
	 * @param tmpBeepState
	 * @param callbackContext
	 */
	private void playBeep(String tmpBeepState, final CallbackContext callbackContext)
	{
		// Kept in a static field because the load-complete callback reads it later to store the
		// ids back under this key.
		beepState = tmpBeepState;
		System.out.println("PluginBeeper - STREAM_ID : " + currentIds[STREAM_ID]);
		System.out.println("PluginBeeper - SOUND_ID : " + currentIds[SOUND_ID]);

		// Stops the previous stream and releases the pool, which also drops every sample it had
		// loaded, so a fresh pool is built before loading the next asset.
		sp.stop(currentIds[STREAM_ID]);
		sp.release();
		System.out.println("sp : " + sp);
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		try 
		{
			AssetFileDescriptor descripteur = null;
			System.out.println("PluginBeeper - beepState : " + beepState);
			
			currentIds = listCurrentIds.get(beepState);
			
			System.out.println("PluginBeeper - STREAM_ID : " + currentIds[STREAM_ID]);
			System.out.println("PluginBeeper - SOUND_ID : " + currentIds[SOUND_ID]);
			
			if (beepState.equals("0")) 
			{
				// A loop value of -1 makes SoundPool repeat the sound until stopped; 0 plays it
				// once.
				loop = -1;
				priority = 4;
				descripteur = cordova.getActivity().getAssets().openFd("www/sounds/beep_continu_grave.mp3");
			}
			else if (beepState.equals("1")) 
			{
				loop = 0;
				priority = 1;
				descripteur = cordova.getActivity().getAssets().openFd("www/sounds/beep_start.mp3");
			}
			else if (beepState.equals("2")) 
			{
				loop = 0;
				priority = 2;
				descripteur = cordova.getActivity().getAssets().openFd("www/sounds/beep_ambulance.mp3");
			}
			else if (beepState.equals("3")) 
			{
				loop = -1;
				priority = 5;
				descripteur = cordova.getActivity().getAssets().openFd("www/sounds/beep_signal_slow.mp3");
			}
			else if (beepState.equals("4")) 
			{
				loop = -1;
				priority = 3;
				descripteur = cordova.getActivity().getAssets().openFd("www/sounds/beep_complete.mp3");
			}
			// load returns the sample id, which play needs once loading finishes.
			currentIds[SOUND_ID] = sp.load(descripteur, 1);
			// The pool keeps its own copy of the file descriptor.
			descripteur.close();
			// Playback waits for this callback so the sample is ready; loop and priority are read
			// from the static fields at callback time, not when load was called.
			sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) 
				{
					System.out.println("currentIds : " + currentIds);
					currentIds[STREAM_ID] = sp.play(currentIds[SOUND_ID], 1, 1, priority, loop, 1f);
					listCurrentIds.put(beepState, currentIds);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached even when the try block throws, so JavaScript is told success in every case.
		callbackContext.success("playBeep OK");
	}

	/**
	 * Module la vitesse de lecture du morceau en cours
	 * @param stringSignal 
	 */
	private void modulateWithSignal(String stringSignal) 
	{
		float signal = Float.parseFloat(stringSignal);
		
		// Maps the signal to a playback rate around 1: signal 0 gives (0+18)/18 = 1.0, signal -9
		// gives 0.5 and signal 18 gives 2.0.
		float rate = (signal + 18f) / 18f;
		
		System.out.println("rate : " + rate);
		sp.setRate(currentIds[STREAM_ID], rate);
	}

	@Override
	public void onPause(boolean multitasking)
	{
		super.onPause(multitasking);
		System.out.println("PluginBeeper - onPause");
		// Stops the current stream whenever the activity pauses.
		stopBeep();
	}

	/**
	 * Arrete le son du streamID en cours
	 */
	private void stopBeep() 
	{
		System.out.println("PluginBeeper - stopBeep STREAM ID : " + currentIds[STREAM_ID]);
		// Guards the case where stop is asked for before execute has ever created the pool.
		if(sp != null) 
			sp.stop(currentIds[STREAM_ID]);
	}

}
