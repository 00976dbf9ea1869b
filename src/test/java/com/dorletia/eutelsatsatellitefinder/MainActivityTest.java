/*
 * Launches the app through CordovaHost and checks that its plugin manager maps each of the three
 * service names the page calls to the matching plugin class.
 */
package com.dorletia.eutelsatsatellitefinder;

import static org.junit.Assert.assertTrue;

import com.dorletia.CordovaHost;
import com.dorletia.beeper.PluginBeeper;
import com.dorletia.camera.PluginCamera;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherLoadsTheThreePluginsFromConfigXml() throws Exception {
		// getPlugin creates a plugin on first request, so each lookup also proves its class can be
		// built.
		PluginManager plugins = new CordovaHost().webView.getPluginManager();

		assertTrue(plugins.getPlugin("PluginBeeper") instanceof PluginBeeper);
		assertTrue(plugins.getPlugin("PluginCamera") instanceof PluginCamera);
		assertTrue(plugins.getPlugin("ESPCordovaPlugin") instanceof ESPCordovaPlugin);
	}
}
