package com.selsafen.sip.codecs;

/** The payload types of a call and their codecs. */
public class Codecs {

    /** A payload type of the call and the codec that it stands for. */
    public static class Map {
        public final Codec codec;

        Map(Codec codec) {
            this.codec = codec;
        }
    }

    /** The map for a payload type number, or null when no codec has that number. */
    public static Map getMap(int number) {
        // Each call builds a new Map.
        for (Codec codec : Codec.values()) {
            if (codec.number() == number)
                return new Map(codec);
        }
        // Any number but 0 and 8 ends here, and the caller gets null rather than an exception.
        return null;
    }
}
