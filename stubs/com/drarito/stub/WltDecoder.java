/*
 * Stands in for the card-reader maker's WLT photo decoder, which can't be had here: WLT is the ID card's
 * compressed photo format. This plain stand-in gives a blank picture of the decoded photo's size.
 */
package com.drarito.stub;

import android.graphics.Bitmap;
import android.graphics.Color;

public class WltDecoder {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    public static Bitmap decode(byte[] data, int off) {
        Bitmap photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        return photo;
    }
}
