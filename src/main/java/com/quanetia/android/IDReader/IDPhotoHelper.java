/*
 * Packs each B, G, R triple of the card photo into one opaque ARGB pixel, in order, and builds a
 * 102 by 126 Bitmap from them.
 */
package com.quanetia.android.IDReader;

import android.graphics.Bitmap;

/**
 * Turns the decoded card photo into a Bitmap.
 */
public class IDPhotoHelper {

    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    /**
     * bgr holds WIDTH x HEIGHT pixels as B, G, R bytes, rows top to bottom. Null when it holds
     * fewer bytes than that.
     */
    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        if (null == bgr || bgr.length < WIDTH * HEIGHT * 3) {
            return null;
        }
        int[] colors = new int[WIDTH * HEIGHT];
        for (int i = 0; i < colors.length; i++) {
            // The 0xFF masks stop a negative byte from sign-extending into the other channels;
            // B=0x10, G=0x20, R=0x30 packs to 0xFF302010.
            colors[i] = 0xFF000000 | (bgr[3 * i + 2] & 0xFF) << 16 | (bgr[3 * i + 1] & 0xFF) << 8 | (bgr[3 * i] & 0xFF);
        }
        return Bitmap.createBitmap(colors, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
