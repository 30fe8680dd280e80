/*
 * Checks two RtpPlayer behaviours under Robolectric. One is which capture effects the SDK16 sender
 * turns on, depending on the settings preferences. The other is that generateRandomString draws
 * only from its fixed table. Descriptors for echo cancellation, noise suppression and gain control
 * are registered with the effect shadow first, so the sender has effects to create.
 */
package com.selsafen.sip.media;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.preference.PreferenceManager;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.RtpPlayer.RtpStreamSenderNew_SDK16;
import com.selsafen.ui2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RtpPlayerTest {

    @Test
    public void audioEffectsAreAllOnWithSettingsOffAndFollowTheirOwnPreferenceWithItOn() {
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_PRE_PROCESSING, "effect", "test"));
        }
        // MainActivity built without an Intent starts no call, but it gives a context for the
        // default preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                Robolectric.buildActivity(MainActivity.class).setup().get());
        // Echo is stored as off, yet all three effects are expected on, because PREF_SETTINGS is
        // not yet set.
        preferences.edit().putBoolean(RtpPlayer.PREF_ECHO, false).commit();

        RtpPlayer player = new RtpPlayer(0, "127.0.0.1", 9, Codecs.getMap(0), 101, 0);
        assertTrue(RtpStreamSenderNew_SDK16.aec.getEnabled());
        assertTrue(RtpStreamSenderNew_SDK16.noise.getEnabled());
        assertTrue(RtpStreamSenderNew_SDK16.agc.getEnabled());
        player.stop();

        // Clearing the static field first means the null check below passes only if the second
        // player, with settings on and echo off, creates no echo canceller.
        RtpStreamSenderNew_SDK16.aec = null;
        preferences.edit().putBoolean(RtpPlayer.PREF_SETTINGS, true).commit();
        new RtpPlayer(0, "127.0.0.1", 9, Codecs.getMap(0), 101, 0).stop();
        assertNull(RtpStreamSenderNew_SDK16.aec);
    }

    @Test
    public void generateRandomStringPicksFromItsTableOncePerRequestedPick() {
        // Fifty runs of three picks each; the pattern admits exactly three values from the table,
        // so a value outside it or a wrong count fails.
        for (int i = 0; i < 50; i++) {
            String digits = RtpPlayer.generateRandomString(3);
            assertTrue(digits, digits.matches("(5|7|10|12|14|11|15|9|8|4){3}"));
        }
    }
}
