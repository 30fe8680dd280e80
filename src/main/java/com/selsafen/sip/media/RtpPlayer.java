/*
 * Runs a two-way call audio stream through a native codec handle. The constructor reads effect
 * preferences, calls prepare, opens the handle and, through init, starts the microphone recorder
 * and speaker track. start then launches a sender thread that reads, optionally boosts, encodes
 * and sends frames over UDP, opening a new socket and DPSocketListener every 49 packets; received
 * packets come back through decode to the track. stop clears isRunning and releases the audio
 * objects, and the native handle is closed only after both the sender and a receiver report
 * closing.
 */
package com.selsafen.sip.media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.dynamicsocket.DPSocketListener;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Random;

public class RtpPlayer {

    public static final int BUFFER_SIZE = 1024;
    /**
     * Set once per start by the sender's first read: true when a full 1760-sample block
     * (frame_size 160 × 11) came back, which picks the one-read-per-loop path over the two
     * 880-sample reads.
     */
    public static boolean ptime_len = true;
    /**
     * Static and shared by every player: while true the sender loop captures and sends audio,
     * while false it only sleeps in 500 ms steps.
     */
    public static boolean isMute = true;

    /**
     * Runs once when the class loads, so the native encode, decode, open and close methods resolve
     * before any instance calls them.
     */
    static
    {
        Log.i("load so > ", "load jni3vays");
        System.loadLibrary("jnizayan");
    }

    // echo

    public static String PREF_ECHO = "echo";
    public static String PREF_NOISE = "noise";
    public static String PREF_GAINT = "gaint";
    public static String PREF_SETTINGS = "settings";

    static boolean echoPref = false;
    static boolean noisePref = false;
    static boolean gaintPref = false;


    /*** mic volume boost ***/
    public static String Mic_Volume_Boost = "mic_vol_boost";

    static String LIST_PREFERENCE = "optimization";
    // end echo

    private static final String ALLOWED_CHARACTERS ="579";

    public static String dtmfString = "";

    /**
     * Maps keypad characters to the event numbers 0 to 15 that sendDTMF passes to the native side;
     * other characters have no entry.
     */
    private static HashMap<Character, Short> rtpEventMap = new HashMap<Character, Short>() {
        {
            put('0', (short) 0);
            put('1', (short) 1);
            put('2', (short) 2);
            put('3', (short) 3);
            put('4', (short) 4);
            put('5', (short) 5);
            put('6', (short) 6);
            put('7', (short) 7);
            put('8', (short) 8);
            put('9', (short) 9);
            put('*', (short) 10);
            put('#', (short) 11);
            put('A', (short) 12);
            put('B', (short) 13);
            put('C', (short) 14);
            put('D', (short) 15);
        }
    };

    /**
     * Each position picks one entry of the array and appends its decimal form, so the result can
     * be longer than sizeOfRandomString: picking 10 then 5 for size 2 gives "105".
     */
    public static String generateRandomString(int sizeOfRandomString) {
        Random rand = new Random();
        int[] array = { 5, 7, 10, 12, 14, 11, 15, 9, 8, 4 };
        int n = 0;
        String s="";

        for (int i = 0; i < sizeOfRandomString; i++)
        {
            n = rand.nextInt(array.length);
            s += array[n];
        }
        return s;

    }

    /**
     * Unlike generateRandomString, the length always equals sizeOfRandomString, with each
     * character drawn from ALLOWED_CHARACTERS.
     */
    private static String getRandomString(int sizeOfRandomString) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    AudioTrack track;
    int frame_size = 160;
    /**
     * Derived in init as samples per second divided by frame_size, times 1.5.
     */
    int frame_rate = 0;

    private Codecs.Map payload_type=null;
    private Codec codec=null;
    AudioRecord record = null;
    int min=0;

    final int
            RTP_CIPHER_ENABLE = 1,
            RTP_SKIP_HDR = 12;

    public boolean settings = false;

    public native int encode(int handle, short lin[], int offset, byte[] encoded, int size, int outsize, int arg);

    public native int senddtmf(int handle, char event, char code, byte end_flag, byte volume);

    public native int senddtmf(int handle, int event, short code, char param,byte end_flag,byte volume);

    public native int decode(int handle, byte[] encoded, short lin[], int arg);

    public native  int prepare(Object context,short[] key);

    public native int open(int pt, int local_port, int arg, String addr);

    public native int close(int handle);

                /* JNI related variables */
    public int handle = -1;
    SharedPreferences sharedPreferences = null;
    String optimization = "0";
    InetAddress remoteAddress = null;
    int remotePort;

    public RtpPlayer(int local_port, String remote_addr, int remote_port, Codecs.Map payload_type, int dtmf_pt, int mode) {
        // Needs MainActivity.mContext to be set before any player is built.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.mContext);
        settings = sharedPreferences.getBoolean(PREF_SETTINGS, false);

        // placeholder: the real 48-entry cipher key goes here
        short key[] = new short[48];
        prepare(MainActivity.mainActivity,key);//cipher key
        // prepare runs before open, so the native side receives the key array before the handle
        // exists.
        socketPacketCount =1;
        try {
            remoteAddress = InetAddress.getByName(remote_addr);
            remotePort = remote_port;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        codec = payload_type.codec;
        this.payload_type = payload_type;
        // open flags combined with the codec payload type
        handle = open(0x10c00 | payload_type.codec.number(), local_port, 0, remote_addr);
        // Construction ends with init, which already starts recording and playback; no audio is
        // sent until start is called.
        isRunning = true;

        echoPref = sharedPreferences.getBoolean(PREF_ECHO, true);
        noisePref = sharedPreferences.getBoolean(PREF_NOISE, true);
        gaintPref = sharedPreferences.getBoolean(PREF_GAINT, true);
        // When the settings flag is off, all three effects are forced on whatever the stored
        // values are.
        if(!settings){
            echoPref = true;
            noisePref = true;
            gaintPref = true;
        }

        init();
    }

    /**
     * Resets both closed flags and cnt, then starts a new sender thread; call it only after the
     * constructor has built the recorder.
     */
    public void start() {

        isSenderClosed = false;
        isReceiverClosed = false;
        cnt = 0;
        final RtpPlayer player = this;
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                short lin[] = new short[4048];
                int l = 0,
                        len = 0;
                byte[] encoded = new byte[4048];
                DatagramSocket dynoSocket = null;

                int seq =0;

                // Zero makes the first encoded packet open a socket and listener.
                socketPacketCount = 0;

                // send a few packets to the remote end before streaming starts
                try {
                    // Five copies of the same fixed payload go out from a throwaway socket that is
                    // closed straight after; a failure is only logged and streaming still starts.
                    dynoSocket = new DatagramSocket();
                    byte[] data = "543678654322234567889".getBytes();
                    DatagramPacket punchReq = new DatagramPacket(data,data.length,remoteAddress,remotePort);
                    dynoSocket.send(punchReq);
                    dynoSocket.send(punchReq);
                    dynoSocket.send(punchReq);
                    dynoSocket.send(punchReq);
                    dynoSocket.send(punchReq);

                    dynoSocket.close();
                }
                catch (Exception exception){
                    Log.e("punch", exception.toString());
                    if (dynoSocket != null) dynoSocket.close();
                }



                // This first read only sizes the blocks and its samples are never encoded: with a
                // full return of 1760 later reads take 1760 at once, otherwise two 880-sample
                // reads are joined into lin.
                len = record.read(lin, 0, frame_size * 11);
                if (len == (frame_size * 11))
                    ptime_len = true;
                else
                    ptime_len = false;
                while (isRunning) {

                    l = 0;
                    // Despite the name, true here means capture and send.
                    if (isMute) {
                        // read multiple frames from microphone
                        if (!ptime_len)
                        {
                            len = record.read(lin, 0, 880);
                            l = record.read(lin, len, 880) + len;

                        } else {
                            l = record.read(lin, l, frame_size * 11);
                        }
                        // A negative count means the recorder failed, for example after stop
                        // released it, and ends the loop.
                        if (l < 0)
                            break;

                        if (SettingsActivity.enable_mic_vol_boost) {
                            if (l > 0) {
                                for (int n = 0; n < l; n++) {
                                    // Each sample is scaled and clamped to the 16-bit range: 20000
                                    // at boost 2.0 becomes 40000 and is clipped to 32767.
                                    lin[n] = (short) Math.max(Math.min((int) (lin[n] * SettingsActivity.volume_boost), Short.MAX_VALUE), Short.MIN_VALUE);

                                }
                            }


                        }


                        //encode
                        len = encode(handle, lin, 0, encoded, l, l, 0);

                        DatagramPacket packet = new DatagramPacket(encoded,len,remoteAddress,remotePort);
                        // Trace of the count: a new socket leaves it at 1, the increment makes it
                        // 2, and the check fires again when it reaches 50, so each socket carries
                        // 49 packets; the listener thread on it receives replies while the next
                        // socket starts.
                        try {
                            // a new socket and listener every 50 packets
                            if(socketPacketCount==50||socketPacketCount==0) {
                                dynoSocket = new DatagramSocket();
                                dynoSocket.connect(remoteAddress, remotePort);
                                DPSocketListener dpSocketListener = new DPSocketListener(dynoSocket, player,seq);
                                dpSocketListener.start();
                                socketPacketCount = 1;
                            }
                            socketPacketCount++;

                            dynoSocket.send(packet);
                            seq++;

                        } catch (Exception e) {e.printStackTrace();}

                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e){
                            // ignored
                        }
                    }
                }
                // The sender counts as closed only after the loop exits because isRunning went
                // false or the recorder failed.
                senderClosed();
            }
        });
        sender.start();
    }

    public volatile boolean isRunning =true;
    boolean isSenderClosed = false;
    boolean isReceiverClosed = false;
    /**
     * Synchronized because listeners on old and new sockets can overlap, each calling here from
     * its own thread. The high 16 bits of arg carry the codec number and the low 16 bits the
     * packet length: codec 8 with 160 bytes gives 524288 + 160 = 524448.
     */
    public synchronized void decode(byte[] encoded,int len)
    {

        short[] lin2= new short[2048];
        int arg = (codec.number() << 16) | len;
        int dec_len = decode(handle, encoded, lin2, arg);


        // Same clamped scaling as the mic boost, applied only to the dec_len samples the decoder
        // produced.
        if(SettingsActivity.enable_spk_vol_boost){

            for(int n=0;n<dec_len;n++) {
                lin2[n] =(short) Math.max(Math.min((int)(lin2[n]*SettingsActivity.spk_volume_boost), Short.MAX_VALUE), Short.MIN_VALUE);
            }

        }

        // A zero or negative dec_len writes nothing to the track.
        if (dec_len > 0){
            track.write(lin2, 0, dec_len);
        }

    }
    int cnt =0;
    boolean isCloseJNI = false;
    public void senderClosed(){
        isSenderClosed = true;
        closeJNI();
    }
    /**
     * Any listener that finishes marks the receiver closed, since the flag is never cleared until
     * start runs again.
     */
    public void receiverClosed(){
        isReceiverClosed = true;
        closeJNI();
    }

    /**
     * The handle is closed only when stop has armed isCloseJNI and both sides have closed;
     * clearing the flag first means later calls from other listeners skip the close.
     */
    synchronized private void closeJNI(){


        if(isSenderClosed && isReceiverClosed && isCloseJNI) {
            isCloseJNI = false;
            try {
                close(handle);
            } catch (Exception e) { Log.e("stop", e.toString()); }

        }

    }
    /**
     * Reset to 0 by the sender thread; see the socket rotation in start.
     */
    int socketPacketCount =1;
    /**
     * Setting isCloseJNI here lets whichever of the sender or a receiver closes last trigger
     * closeJNI.
     */
    public void stop() {
        isRunning = false;
        isCloseJNI = true;

        try {
            record.release();
        } catch (Exception e) { Log.e("stop", e.toString()); }
        track.release();

        // On API 16 and above the effect objects are also released, along with the recorder again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RtpStreamSenderNew_SDK16.releaseObj(record);

        }

    }


    /**
     * Holds one set of effect objects in static fields, so a later call to aec replaces the
     * references from an earlier one.
     */
    @SuppressLint("NewApi")
    public static class RtpStreamSenderNew_SDK16 {

        static AcousticEchoCanceler aec = null;
        static NoiseSuppressor noise = null;
        static AutomaticGainControl agc = null;

        /**
         * Each effect is created on the recorder's audio session only when its preference is on
         * and the device reports it available, and is enabled if it starts disabled.
         */
        public static void aec(AudioRecord ar) {

            if (echoPref && AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(ar.getAudioSessionId());
                if (aec != null && !aec.getEnabled()) {
                    aec.setEnabled(true);
                }
            }

            if (noisePref && NoiseSuppressor.isAvailable()) {
                noise = NoiseSuppressor.create(ar.getAudioSessionId());
                if (noise != null && !noise.getEnabled()) {
                    noise.setEnabled(true);
                }
            }

            if (gaintPref && AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(ar.getAudioSessionId());
                if (agc != null && !agc.getEnabled()) {
                    agc.setEnabled(true);
                }
            }
        }

        @SuppressLint("NewApi")
        public static void releaseObj(AudioRecord ar) {
            if (aec != null) aec.release();
            if (noise != null) noise.release();
            if (agc != null) agc.release();
            if (ar != null) ar.release();


        }

    }

    /**
     * Builds the recorder and track at the codec's sample rate, attaches effects, then starts
     * both; the constructor calls it last.
     */
    @SuppressLint("NewApi")
    private void init() {
        // Buffer size is queried for 44100 Hz mono 16-bit and reused for the recorder.
        min = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // With an 8000 Hz codec: 8000 / 160 = 50, then 50 × 1.5 = 75.
        frame_rate = this.payload_type.codec.samp_rate() / frame_size;

        frame_rate = (int) (frame_rate * 1.5);

        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,codec.samp_rate(), AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, min);

        int maxJitter = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxJitter,
                AudioTrack.MODE_STREAM);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RtpStreamSenderNew_SDK16.aec(record);
        }



        record.startRecording();
        track.play();
    }

    /**
     * Appends to a static queue shared by all players; sendDTMF consumes it one character per
     * call.
     */
    public static void setDTMF(String str) {
        dtmfString = dtmfString + str;
    }

    /**
     * Sends only the first queued digit, then drops it from the queue; call repeatedly to send
     * more.
     */
    public void sendDTMF() {
        if(dtmfString.length() != 0) {
            // The char argument resolves this to the senddtmf overload taking an int event, short
            // code and char parameter.
            short digitCode = rtpEventMap.get(dtmfString.charAt(0));

            try {
                // Six calls 20 ms apart with the parameter rising by 160 each time (160 to 960);
                // the end flag is 2 on the first, 0 in the middle and 1 on the last.
                senddtmf(handle, 101, digitCode, (char) 160, (byte) 2, (byte) 30);
                Thread.sleep(20);

                senddtmf(handle, 101, digitCode, (char) (160 * 2), (byte) 0, (byte) 30);
                Thread.sleep(20);
                senddtmf(handle, 101, digitCode, (char) (160 * 3), (byte) 0, (byte) 30);
                Thread.sleep(20);
                senddtmf(handle, 101, digitCode, (char) (160 * 4), (byte) 0, (byte) 30);
                Thread.sleep(20);
                senddtmf(handle, 101, digitCode, (char) (160 * 5), (byte) 0, (byte) 30);
                Thread.sleep(20);

                //Sending end packet
                senddtmf(handle, 101, digitCode, (char) (160 * 6), (byte) 1, (byte) 30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An InterruptedException stops the remaining sends, but the digit is still removed.
            dtmfString = dtmfString.substring(1);
        }}
}
