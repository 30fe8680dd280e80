/*
 * Runs one live call from the command line. The system property "call" holds whitespace-separated
 * fields: remote address, remote port, local port, codec number, seconds to run, then an optional
 * microphone file and an optional speaker file. The microphone file is read as raw 16-bit
 * little-endian samples served at real pace, with zeros once it runs out. Every audio byte
 * reported by the AudioTrack shadow is gathered and written out after hang-up.
 */
package com.selsafen;

import static com.google.common.util.concurrent.Uninterruptibles.sleepUninterruptibly;

import android.content.Intent;

import com.selsafen.ui2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, its host here (JUnit runs it), with the call in the system
 * property "call" (see README.md), and does the host's part: the microphone, fed from a file at
 * real pace, and the speaker, written to a file.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLauncher {

    @Test
    public void call() throws Exception {
        // Trimming first stops leading whitespace from producing an empty first field.
        String[] call = System.getProperty("call").trim().split("\\s+");
        // With no sixth field the buffer is empty, so the microphone yields only zeros.
        ShortBuffer mic = ByteBuffer.wrap(call.length > 5 ? Files.readAllBytes(Paths.get(call[5])) : new byte[0])
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++)
                    audioData[offsetInShorts + i] = mic.hasRemaining() ? mic.get() : 0;
                // 125 microseconds is one sample at 8000 per second, the rate of both codecs, so a
                // read lasts as long as its audio: 160 samples take 20 ms.
                sleepUninterruptibly(sizeInShorts * 125, TimeUnit.MICROSECONDS);
                return sizeInShorts;
            }
        });
        ByteArrayOutputStream speaker = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> speaker.write(audioData, 0, audioData.length));

        Intent intent = new Intent().putExtra("remote_addr", call[0]).putExtra("remote_port", Integer.parseInt(call[1]))
                .putExtra("local_port", Integer.parseInt(call[2])).putExtra("codec", Integer.parseInt(call[3]));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The call runs on the player's own threads while this thread sleeps for the requested
        // number of seconds.
        Thread.sleep(Integer.parseInt(call[4]) * 1000L);
        activity.destroy();
        // Half a second passes after hang-up before the speaker bytes are taken, so writes still
        // in progress can land.
        Thread.sleep(500);
        if (call.length > 6)
            Files.write(Paths.get(call[6]), speaker.toByteArray());
    }
}
