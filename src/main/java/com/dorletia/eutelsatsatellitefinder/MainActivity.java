package com.dorletia.eutelsatsatellitefinder;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova's activity, which loads the plugins named in res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// launchUrl is read from config.xml during super.onCreate, so this call must come after
		// it.
		loadUrl(launchUrl);
	}
}
