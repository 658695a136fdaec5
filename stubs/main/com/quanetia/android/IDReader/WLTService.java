/*
 * Stand-in for the card-photo decoder, which wraps a closed native library that no registry
 * serves. It decodes nothing: each output byte is taken from the input bytes, so a different
 * photo gives a different picture, but not the card holder's face.
 */
package com.quanetia.android.IDReader;

public class WLTService {

    /** Bytes of the decoded photo: 102 x 126 pixels of B, G, R. */
    public static final int imgLength = 102 * 126 * 3;

    /**
     * Fills bgr from the 1024 bytes of wlt and returns 1; returns -1 for another input length or
     * too small an output.
     */
    public static int wlt2Bmp(byte[] wlt, byte[] bgr) {
        if (null == wlt || wlt.length != 1024 || null == bgr || bgr.length < imgLength) {
            return -1;
        }
        for (int i = 0; i < imgLength; i++) {
            bgr[i] = wlt[i % wlt.length];
        }
        return 1;
    }
}
