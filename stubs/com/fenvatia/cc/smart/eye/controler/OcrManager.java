/*
 * Stand-in for the vendor OCR engine (not served; reads no text): decodes the frame as an encoded image
 * (the caller passes no frame size), writes the rect's crop to imgPath and its portrait area (where an ID
 * card's front has the photo) to imgPathHead, and reports the recognition type asked for.
 */
package com.fenvatia.cc.smart.eye.controler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;

import com.fenvatia.cc.smart.eye.vo.IdCardInfo;

import java.io.FileOutputStream;
import java.io.IOException;

public class OcrManager {

    /** @return null when the frame does not decode, the rect misses it or a file can't be written */
    public IdCardInfo recognitionPhoto(byte[] data, int type, Rect rect, Handler handler, boolean isPhoto,
            boolean isBlurOn, String imgPath, String imgPathHead) {
        Bitmap frame = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (frame == null) {
            return null;
        }
        Rect area = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        if (rect != null && !area.intersect(rect)) {
            return null;
        }
        Bitmap crop = Bitmap.createBitmap(frame, area.left, area.top, area.width(), area.height());
        int w = crop.getWidth(), h = crop.getHeight();
        Bitmap head = Bitmap.createBitmap(crop, w * 62 / 100, h * 12 / 100, w * 28 / 100, h * 64 / 100);
        if (!save(crop, imgPath) || !save(head, imgPathHead)) {
            return null;
        }
        return new IdCardInfo(type);
    }

    private static boolean save(Bitmap bitmap, String path) {
        if (path == null) {
            return true;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
