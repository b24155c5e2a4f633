package com.belravia.wifistrongestsignal;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Settings Activity for the App
 * Used to enable/disable autostart
 */
public class WssActSettings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    SharedPreferences vPreferences; //<--Shared preferences

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
    	FLog.i();
        super.onCreate(savedInstanceState);
        // Builds the settings screen from R.xml.preferences.
        addPreferencesFromResource(R.xml.preferences); // <-- Points to XML file
    }

    @Override
    public void onResume() {
        super.onResume();
        FLog.i();
        // Get system shared/private preferences
        vPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Set up a listener - we want to catch preferences changes
        vPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        FLog.i();
        // Unregister the listener
        vPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        FLog.i();
        if (key.equals("pref_autostart"))
        {
        	int vNewstate;
            // If the key is absent, it counts as enabled, matching autostart on by default.
            if (sharedPrefs.getBoolean("pref_autostart", true))
	        {
                vNewstate = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                Toast.makeText(getApplicationContext(), "Enabled autostart", Toast.LENGTH_SHORT).show();
	        }
         	else
         	{
         		vNewstate = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                Toast.makeText(getApplicationContext(), "Disabled autostart", Toast.LENGTH_SHORT).show();
         	}
        	//Now update the startup receiver but keep preference state. Don't kill this process
        	ComponentName vComp = new ComponentName(getApplicationContext(), WssRxStartup.class);
    		// Enables or disables the WssRxStartup receiver, which decides whether it can be
    		// started. DONT_KILL_APP keeps this process alive while the setting changes.
    		getPackageManager().setComponentEnabledSetting(vComp,
    				vNewstate ,
    				PackageManager.DONT_KILL_APP
    				);
        }
     }
}
