package com.velmevex.network.tool.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velmevex.network.tool.R;

/**
 * 設定畫面: discovery method, TCP probe and its ports, and SendReport.
 */
public class ActivityPrefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate of ActivityDiscovery loads the defaults of this same resource.
		addPreferencesFromResource(R.xml.preferences);
	}
}
