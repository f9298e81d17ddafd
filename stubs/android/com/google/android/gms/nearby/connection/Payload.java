// Stand-in for Nearby Connections' Payload: byte payloads only.
package com.google.android.gms.nearby.connection;

/**
 * Lacks getId and getType, which Play services' Payload has.
 */
public final class Payload {
    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes.clone());
    }

    public byte[] asBytes() {
        return bytes;
    }
}
