/*
 * Settings screen backed by the shared preferences named Coligma.SHARED_PREFS_NAME, registered as
 * a change listener from onCreate until onDestroy. The background and background type entries are
 * set up and then disabled, and an image URI returned for request code 23 is stored under bgpath.
 */
package com.velritra.coligma;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class ColigmaSettings extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(Coligma.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.coligma_settings);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        Preference setBackground = findPreference("set_background");
        // This summary, from bgpath or the default string, is replaced a few steps later when the
        // entry is disabled.
        setBackground.setSummary(getPreferenceScreen().getSharedPreferences().getString("bgpath", getString(R.string.set_background_sum)));
        setBackground.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Returning false lets the preference's default click handling still run after the
				// toast.
				Toast.makeText(getBaseContext(), getString(R.string.set_background_na), Toast.LENGTH_LONG).show();
				return false;
			}
        });
        Preference setBackgroundType = findPreference("set_bgtype");
        setBackgroundType.setEnabled(false);
        setBackgroundType.setSummary(getString(R.string.set_background_na));
        setBackground.setEnabled(false);
        setBackground.setSummary(getString(R.string.set_background_na));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only request code 23 with RESULT_OK is handled, and the result intent must carry a URI
	    // in getData.
	    if (resultCode == RESULT_OK && requestCode == 23) {
	        SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
	        
	        Uri selectedImageUri = data.getData();

	        Preference setBackground = findPreference("set_background");
	        setBackground.setSummary(selectedImageUri.toString());

	        editor.putString("bgpath", selectedImageUri.toString());
	        // commit writes the preference synchronously before returning.
	        editor.commit();
	    }
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering here pairs with the registration in onCreate.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();	      
	}

	// SharedPreferences onchange handler
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
