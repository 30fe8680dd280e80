package com.selsafen.sip.codecs;

/** The codecs that the native library codes, by RTP payload type number. */
public enum Codec {
    PCMU(0), PCMA(8);

    private final int number;

    Codec(int number) {
        this.number = number;
    }

    public int number() {
        return number;
    }

    /**
     * Both codecs sample at 8000 Hz, so one sample lasts 125 microseconds.
     */
    public int samp_rate() {
        return 8000;
    }
}
