/*
 * Starts a call's media when the launching Intent carries a remote_addr extra and stops it when
 * the activity is destroyed, and its one menu item opens the settings. The boost preferences are
 * loaded before the RtpPlayer is built, so the static boost fields the player reads already hold
 * the stored values.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.selsafen.R;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.RtpPlayer;

/**
 * The start of the app. An Intent that carries a call (extras remote_addr, remote_port,
 * local_port and codec) starts its media; leaving the activity hangs up.
 */
public class MainActivity extends Activity {

    /**
     * Set on each onCreate, so they hold the application context and instance of the most recently
     * created activity.
     */
    public static Context mContext;
    public static MainActivity mainActivity;

    /**
     * Stays null when the activity starts without remote_addr; tests in this package read it
     * directly.
     */
    RtpPlayer rtpPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mainActivity = this;
        SettingsActivity.loadBoosts(PreferenceManager.getDefaultSharedPreferences(this));

        Intent intent = getIntent();
        String remoteAddr = intent.getStringExtra("remote_addr");
        // Without remote_addr no call starts. Missing ports default to 0, and a missing codec
        // defaults to 0, which Codecs.getMap turns into PCMU; a number with no Codec gives a null
        // map.
        if (remoteAddr != null) {
            rtpPlayer = new RtpPlayer(intent.getIntExtra("local_port", 0), remoteAddr,
                    intent.getIntExtra("remote_port", 0), Codecs.getMap(intent.getIntExtra("codec", 0)), 101, 0);
            rtpPlayer.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens the settings, since onCreateOptionsMenu adds only one.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    protected void onDestroy() {
        // The player is stopped before the framework teardown; the null check covers activities
        // started without a call.
        if (rtpPlayer != null)
            rtpPlayer.stop();
        super.onDestroy();
    }
}
