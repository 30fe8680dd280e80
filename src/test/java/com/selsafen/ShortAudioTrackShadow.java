/*
 * Routes AudioTrack's 16-bit writes through the shadow's byte write, so audio data listeners
 * receive them as little-endian bytes, just like byte writes.
 */
package com.selsafen;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The host's speaker: hands 16-bit writes, which Robolectric drops, on as little-endian bytes. */
@Implements(AudioTrack.class)
public class ShortAudioTrackShadow extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        // Two bytes per sample, little-endian, which is the order in which CallLauncher and
        // MainActivityTest read the speaker bytes back.
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        // Halving turns the byte count back into samples: 320 bytes written gives 160.
        return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
    }
}
