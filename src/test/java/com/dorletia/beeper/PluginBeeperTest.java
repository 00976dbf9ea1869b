/*
 * Drives PluginBeeper inside a launched app the way the page would: each test calls an action
 * through exec, then reaches the plugin's private SoundPool "sp" and its Robolectric shadow to
 * fire the load callback and read what was played. The StoppingSoundPool shadow replaces the
 * pool's stop, so stop calls can be checked by the stream ID they were given.
 */
package com.dorletia.beeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;

import com.dorletia.CordovaHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginBeeperTest.StoppingSoundPool.class)
public class PluginBeeperTest {

	/** The device's sound pool, which also tells the stream it was last asked to stop. */
	@Implements(SoundPool.class)
	public static class StoppingSoundPool extends ShadowSoundPool {
		/**
		 * Static because the test never holds the shadow instance; it keeps the last ID across
		 * actions, so each check first resets it to 0, which no stream played here is given.
		 */
		static int stopped;

		@Implementation
		protected void stop(int streamID) {
			stopped = streamID;
		}
	}

	private CordovaHost host;

	@Before
	public void launchApp() {
		host = new CordovaHost();
	}

	/** Plays a state, reports the load as the device does, and returns what the pool played. */
	private List<Playback> play(String state) {
		host.exec("PluginBeeper", "playBeep", "[\"" + state + "\"]");
		// The queue encodes a string result as "s" followed by its text, so this checks the call
		// answered "playBeep OK" before any sound has loaded.
		assertTrue(host.results().endsWith(" splayBeep OK"));
		SoundPool pool = ReflectionHelpers.getField(host.webView.getPluginManager().getPlugin("PluginBeeper"), "sp");
		ShadowSoundPool device = Shadow.extract(pool);
		SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(device, "listener");
		// The shadow never calls the load listener by itself, so the test fires it with sample 0
		// and status 0 (success); when no listener was set, nothing is fired.
		if (listener != null)
			listener.onLoadComplete(pool, 0, 0);
		return ReflectionHelpers.getField(device, "playedSounds");
	}

	@Test
	public void playBeepPlaysTheStateSoundWithItsLoopAndPriority() {
		// State "0" loops without end (loop -1) at priority 4, while state "1" plays once at
		// priority 1.
		List<Playback> looping = play("0");
		assertEquals(1, looping.size());
		assertEquals(-1, looping.get(0).loop);
		assertEquals(4, looping.get(0).priority);

		List<Playback> oneShot = play("1");
		assertEquals(1, oneShot.size());
		assertEquals(0, oneShot.get(0).loop);
		assertEquals(1, oneShot.get(0).priority);
	}

	@Test
	public void unknownStateAnswersOkAndPlaysNothing() {
		assertTrue(play("7").isEmpty());
	}

	@Test
	public void stopBeepAndPauseStopThePlayingStream() {
		assertEquals(1, play("3").size()); // the device numbers this first stream 1
		StoppingSoundPool.stopped = 0;
		// stopBeep must reach stream 1, the one the last play started.
		host.exec("PluginBeeper", "stopBeep", "[]");
		assertEquals(1, StoppingSoundPool.stopped);

		StoppingSoundPool.stopped = 0;
		// Pausing the activity must stop the same stream 1 again, with no stopBeep call.
		host.controller.pause();
		assertEquals(1, StoppingSoundPool.stopped);
	}
}
