package com.selsafen.ui2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.selsafen.R;
import com.selsafen.sip.media.RtpPlayer;

/**
 * The call settings: the audio effects and the microphone and speaker boosts. The boosts are
 * factors in which 1 is off; the static fields that RtpPlayer reads follow the stored values.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String Spk_Volume_Boost = "spk_vol_boost";

    public static boolean enable_mic_vol_boost = false;
    public static float volume_boost = 1;
    public static boolean enable_spk_vol_boost = false;
    public static float spk_volume_boost = 1;

    /** Sets the boost fields from the stored preferences. */
    public static void loadBoosts(SharedPreferences sharedPreferences) {
        // List preferences store strings; a missing value reads as "1", the off factor, and a
        // value that is not a number throws NumberFormatException.
        volume_boost = Float.parseFloat(sharedPreferences.getString(RtpPlayer.Mic_Volume_Boost, "1"));
        // Exact compare: only a value parsing to 1, such as "1" or "1.0", leaves the boost off.
        enable_mic_vol_boost = volume_boost != 1;
        spk_volume_boost = Float.parseFloat(sharedPreferences.getString(Spk_Volume_Boost, "1"));
        enable_spk_vol_boost = spk_volume_boost != 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Registered while this screen lives, so each change reaches the static fields at once;
        // onDestroy unregisters it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key reloads both boosts, which keeps each factor and its flag in step.
        loadBoosts(sharedPreferences);
    }
}
