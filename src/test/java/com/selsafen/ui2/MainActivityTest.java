/*
 * Drives whole calls through MainActivity under Robolectric, with the far end played by a loopback
 * UDP socket whose port is given as remote_port. A scripted microphone feeds the AudioRecord
 * shadow, and every speaker byte is collected. Each test can then check what goes out on the wire
 * (punch datagrams, RTP headers, coded payloads, DTMF events) and what reaches the speaker. The
 * static RtpPlayer fields isMute and dtmfString outlive each player, so tearDown restores them.
 */
package com.selsafen.ui2;

import static com.google.common.util.concurrent.Uninterruptibles.awaitUninterruptibly;
import static com.google.common.util.concurrent.Uninterruptibles.sleepUninterruptibly;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.selsafen.sip.media.RtpPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs of a call, from MainActivity's start, with the other side on a UDP socket. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The far end; its one-second timeout makes a missing packet fail a test and lets quiet()
     * detect silence.
     */
    private DatagramSocket peer;
    private ActivityController<MainActivity> call;
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    /**
     * The last track that wrote, kept so the test can check it was released after hang-up.
     */
    private AudioTrack speakerTrack;
    /** Holds the microphone until the activity is up, lest the peer's buffer overflow. */
    private final CountDownLatch talking = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, so tests never collide on a fixed one.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(1000);
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> {
            speakerTrack = track;
            speaker.write(audioData, 0, audioData.length);
        });
    }

    @After
    public void tearDown() {
        // Destroys only a call the test left running; tests that hang up themselves set call to
        // null.
        if (call != null)
            call.destroy();
        // Put back to the values under which packets are sent and no digits are queued, since
        // these statics carry over between tests.
        RtpPlayer.isMute = true;
        RtpPlayer.dtmfString = "";
        peer.close();
    }

    /** Each read gives at most {@code most} samples, the pattern starting again; one cut short by hang-up fails. */
    private void microphone(int most, int... pattern) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // A read returns the smaller of the request and most: with most at 880 and a
                // request for 1760, each read gives 880.
                int n = Math.min(most, sizeInShorts);
                for (int i = 0; i < n; i++)
                    audioData[offsetInShorts + i] = (short) pattern[i % pattern.length];
                awaitUninterruptibly(talking);
                // Each read is paced at 5 ms so capture runs at a steady rate.
                sleepUninterruptibly(5, TimeUnit.MILLISECONDS);
                // Once the recorder is released, a read reports ERROR_INVALID_OPERATION instead of
                // a count, so samples cut short by hang-up are not passed on.
                return record.getState() == AudioRecord.STATE_INITIALIZED ? n : AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
    }

    private RtpPlayer startCall(int localPort, int codec) {
        Intent intent = new Intent().putExtra("remote_addr", "127.0.0.1").putExtra("remote_port", peer.getLocalPort())
                .putExtra("local_port", localPort).putExtra("codec", codec);
        call = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Opened only after setup, so no microphone read completes before the activity is up.
        talking.countDown();
        return call.get().rtpPlayer;
    }

    private static DatagramPacket receive(DatagramSocket socket) throws IOException {
        // 4096 bytes holds a 12-byte header plus 1760 one-byte G.711 samples.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        return packet;
    }

    /** The next RTP packet (version 2), passing over the punch datagrams. */
    private DatagramPacket receiveRtp() throws IOException {
        DatagramPacket packet;
        // RTP version 2 puts binary 10 in the top two bits of byte 0, which reads 0x80 after
        // masking with 0xc0; any other datagram is skipped.
        do packet = receive(peer); while ((packet.getData()[0] & 0xc0) != 0x80);
        return packet;
    }

    /** Whether a second passes with no packet before 1000 have come, none of them without samples. */
    private boolean quiet() throws IOException {
        try {
            // A 12-byte packet, a header with no samples, fails at once; any other packet counts
            // as traffic, and 1000 of them end the wait with false.
            for (int i = 0; i < 1000; i++)
                assertNotEquals(12, receive(peer).getLength());
            return false;
        } catch (SocketTimeoutException quiet) {
            return true;
        }
    }

    /** A PCMU packet's payload, decoded by the player's codec. */
    private static short[] decoded(RtpPlayer player, DatagramPacket packet) {
        short[] lin = new short[2048];
        // The whole datagram, header included, is passed with its length; n is the sample count
        // returned, 1760 for a full packet.
        int n = player.decode(player.handle, Arrays.copyOf(packet.getData(), packet.getLength()), lin, packet.getLength());
        return Arrays.copyOf(lin, n);
    }

    private short[] played(int count) {
        // Polls up to 100 times at 20 ms, about two seconds, until count samples of two bytes each
        // have arrived; if fewer arrive, get throws BufferUnderflowException.
        for (int i = 0; i < 100 && speaker.size() < count * 2; i++)
            sleepUninterruptibly(20, TimeUnit.MILLISECONDS);
        short[] samples = new short[count];
        ByteBuffer.wrap(speaker.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static void assertNear(int expected, int actual) {
        // Allows one sixteenth of the expected value plus 8 for codec rounding: 1000 allows ±70,
        // and -20000 allows ±1258.
        assertTrue(actual + " is not near " + expected, Math.abs(actual - expected) <= Math.abs(expected) / 16 + 8);
    }

    private static void putPreference(String key, String value) {
        // commit stores the value before startCall, whose onCreate loads the boosts from these
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Test
    public void startingACallSendsPunchesThenCodedMicrophoneFromASocketRenewedAtThe50thPacket() throws IOException {
        // The pattern puts 1000 at even positions and -20000 at odd ones, so sample 0 is 1000 and
        // sample 1759 is -20000.
        microphone(1760, 1000, -20000);
        RtpPlayer player = startCall(0, 0);

        for (int i = 0; i < 5; i++)
            assertEquals("543678654322234567889", new String(receive(peer).getData(), 0, 21));
        DatagramPacket first = receive(peer);
        // 0x80 means version 2 with no padding, extension or CSRCs; the mask on the next line
        // drops the marker bit and leaves payload type 0, PCMU.
        assertEquals(0x80, first.getData()[0] & 0xff);
        assertEquals(0, first.getData()[1] & 0x7f);
        short[] samples = decoded(player, first);
        assertEquals(1760, samples.length);
        assertNear(1000, samples[0]);
        assertNear(-20000, samples[1759]);

        // by sequence number, packets 2 to 49 come from the first socket, the 50th from a new one
        int index;
        do {
            DatagramPacket packet = receive(peer);
            // The sequence offset is masked to 16 bits so wrap-around still counts up: a first
            // packet at 0xffff and this one at 3 give 4.
            index = (ByteBuffer.wrap(packet.getData()).getShort(2) - ByteBuffer.wrap(first.getData()).getShort(2)) & 0xffff;
            // Offsets below 49 must share the first packet's source port, and offset 49 must come
            // from a different one.
            assertEquals(index < 49, packet.getPort() == first.getPort());
        } while (index < 49);
    }

    @Test
    public void packetsSentBackToTheSendingSocketArePlayed() throws IOException {
        microphone(1760, 1000, -20000);
        startCall(0, 8);

        DatagramPacket packet = receiveRtp();
        assertEquals(8, packet.getData()[1] & 0x7f);
        // A received packet keeps its source address, so it goes straight back to the socket that
        // sent it.
        peer.send(packet);

        short[] samples = played(1760);
        assertNear(1000, samples[0]);
        assertNear(-20000, samples[1759]);
    }

    @Test
    public void leavingTheActivityStopsSendingReleasesTheSpeakerAndClosesTheNativeSession() throws IOException {
        microphone(1760, 1000);
        RtpPlayer player = startCall(peer.getLocalPort(), 0);

        // 50 short packets back end the first socket's listener, so the receiver has closed.
        DatagramPacket packet = receiveRtp();
        packet.setLength(12 + 160);
        for (int i = 0; i < 50; i++)
            peer.send(packet);
        // Waiting for 160 played samples shows the returned packets were received before hang-up.
        played(160);
        call.destroy();
        call = null;

        assertTrue(quiet());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, speakerTrack.getState());
        assertEquals(-1, player.senddtmf(player.handle, 101, (short) 1, (char) 160, (byte) 2, (byte) 30));
    }

    @Test
    public void mutePausesSendingUntilItIsLifted() throws IOException {
        microphone(1760, 1000);
        startCall(0, 0);
        receiveRtp();

        // Clearing isMute stops the packets; setting it again must bring RTP back within the
        // one-second timeout.
        RtpPlayer.isMute = false;
        assertTrue(quiet());

        RtpPlayer.isMute = true;
        receiveRtp();
    }

    @Test
    public void eachSendDtmfSendsTheFirstQueuedDigitAsSixEventPackets() throws IOException {
        microphone(1760, 0);
        // The DTMF event packets are read from this socket, whose port is passed as local_port.
        try (DatagramSocket events = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            events.setSoTimeout(1000);
            RtpPlayer player = startCall(events.getLocalPort(), 0);

            // Three digits are queued; each sendDTMF consumes one, and the loop expects events 1,
            // 2 and 11 in that order.
            RtpPlayer.setDTMF("12#");
            for (int event : new int[] {1, 2, 11}) {
                player.sendDTMF();
                int timestamp = 0;
                // Each digit takes six packets with one shared timestamp. The marker is set on the
                // first only, the end bit (top of byte 13) on the sixth only, and the duration in
                // bytes 14 and 15 grows by 160: 160, 320, up to 960.
                for (int k = 1; k <= 6; k++) {
                    ByteBuffer p = ByteBuffer.wrap(receive(events).getData());
                    timestamp = k == 1 ? p.getInt(4) : timestamp;
                    assertEquals(101, p.get(1) & 0x7f);
                    assertEquals(k == 1, (p.get(1) & 0x80) != 0);
                    assertEquals(timestamp, p.getInt(4));
                    assertEquals(event, p.get(12));
                    assertEquals(k == 6, (p.get(13) & 0x80) != 0);
                    assertEquals(160 * k, p.getShort(14));
                }
            }
            assertEquals("", RtpPlayer.dtmfString);
        }
    }

    @Test
    public void microphoneBoostScalesCapturedSamplesClampedTo16Bits() throws IOException {
        putPreference(RtpPlayer.Mic_Volume_Boost, "2");
        microphone(1760, 1000, 20000);
        RtpPlayer player = startCall(0, 0);

        short[] samples = decoded(player, receiveRtp());
        // 1000 doubled is 2000; 20000 doubled is 40000, which is clamped to 32767.
        assertNear(2000, samples[0]);
        assertNear(32767, samples[1]);
    }

    @Test
    public void speakerBoostScalesDecodedSamplesClampedTo16Bits() throws IOException {
        putPreference(SettingsActivity.Spk_Volume_Boost, "2");
        microphone(1760, 1000, 20000);
        startCall(0, 0);

        // The coded packet is sent back so it is decoded, doubled and played; the clamp gives
        // exactly 32767 however the codec rounds 20000.
        peer.send(receiveRtp());
        short[] samples = played(2);
        assertNear(2000, samples[0]);
        assertEquals(32767, samples[1]);
    }

    @Test
    public void theMenuOpensTheSettingsWhoseBoostsReachTheFieldsThatThePlayerReads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any menu item opens the settings, so a bare RoboMenuItem is enough.
        main.onOptionsItemSelected(new RoboMenuItem());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ListPreference mic = (ListPreference) settings.findPreference(RtpPlayer.Mic_Volume_Boost);
        // The listener registered in SettingsActivity.onCreate runs loadBoosts when the value is
        // stored, and the assertions below depend on that.
        mic.setValue("2");
        ((ListPreference) settings.findPreference(SettingsActivity.Spk_Volume_Boost)).setValue("1.5");
        assertTrue(SettingsActivity.enable_mic_vol_boost);
        assertEquals(2, SettingsActivity.volume_boost, 0);
        assertTrue(SettingsActivity.enable_spk_vol_boost);
        assertEquals(1.5, SettingsActivity.spk_volume_boost, 0);

        // Back at 1 the boost is off, since a boost counts as enabled only when it is not equal to
        // 1.
        mic.setValue("1");
        assertFalse(SettingsActivity.enable_mic_vol_boost);
    }

    @Test
    public void aMicrophoneShortOfAFullBlockIsReadAsTwoHalves() throws IOException {
        // A 1760-sample block takes two reads of 880; samples 0 and 880 each come from a different
        // read.
        microphone(880, 1000);
        RtpPlayer player = startCall(0, 0);

        short[] samples = decoded(player, receiveRtp());
        assertEquals(1760, samples.length);
        assertNear(1000, samples[0]);
        assertNear(1000, samples[880]);
    }
}
