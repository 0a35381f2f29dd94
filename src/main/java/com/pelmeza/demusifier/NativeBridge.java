/*
 * Declares the native entry points that the service calls; every method is static, and the Java
 * side keeps no state of its own.
 */
package com.pelmeza.demusifier;

/**
 * Thin JNI bridge to the native library (libdemusifier.so).
 *
 * <p>This Java side only forwards handles and PCM buffers to native code.
 */
public final class NativeBridge {

    static {
        // Runs on first use of the class; if the library is missing, that first call, such as
        // setAudioActive, fails with UnsatisfiedLinkError.
        System.loadLibrary("demusifier");
    }

    private NativeBridge() {
    }

    /** Starts the native side. */
    public static native int start(int acceptedUid, String modelDir);

    /** Sets whether live audio transport is active. */
    public static native void setAudioActive(boolean active);

    /** Pushes captured PCM16 mono into native. */
    public static native void captureWrite(byte[] pcmBytes, int byteLen);

    /** Pulls processed PCM16 mono from native; returns the number of bytes written to the buffer. */
    public static native int playbackRead(byte[] outBuf, int maxBytes);

    /** Processes one control frame in native code. */
    public static native int controlHandle(String sha256,
                                           String nonce,
                                           String pseudonym,
                                           String signature,
                                           byte[] message);

    /** Returns the port the native side listens on. */
    public static native int listenPort();

    /** Stops the native side. */
    public static native void stop();
}
