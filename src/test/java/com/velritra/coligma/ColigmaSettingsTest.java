/*
 * Builds the settings activity under Robolectric and checks three things. It must show every key
 * the engine reads, and keep the two background entries disabled with a not-available summary. It
 * must also save the choices into the Coligma preferences file.
 */
package com.velritra.coligma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColigmaSettingsTest {
	@Test
	public void settingsScreenWritesWhatTheEngineReads() {
		// setup takes the activity through create, start and resume, so its preference screen is
		// built before any lookup.
		ColigmaSettings settings = Robolectric.buildActivity(ColigmaSettings.class).setup().get();
		for (String key : new String[] { "set_borders", "set_amount", "set_speed", "set_size", "set_follow_orientation",
				"set_use_magnetometer", "set_always_gen", "set_always_origin", "set_tap_grav", "set_tap_gen" }) {
			// The key is the assert message, so a missing entry is named in the failure.
			assertNotNull(key, settings.findPreference(key));
		}
		String na = settings.getString(R.string.set_background_na);
		for (String key : new String[] { "set_bgtype", "set_background" }) {
			Preference preference = settings.findPreference(key);
			assertFalse(key, preference.isEnabled());
			assertEquals(na, preference.getSummary());
		}

		((ListPreference) settings.findPreference("set_borders")).setValue("2");
		SharedPreferences prefs = settings.getSharedPreferences(Coligma.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("2", prefs.getString("set_borders", null));

		// Request code 23 with RESULT_OK and an image uri is what the picker returns. The uri
		// string is stored under bgpath and becomes the summary of set_background.
		settings.onActivityResult(23, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
		assertEquals("content://media/images/7", prefs.getString("bgpath", null));
		assertEquals("content://media/images/7", settings.findPreference("set_background").getSummary());
	}
}
