/*
 * Runs a generated card photo through RecognitionThread with an OcrManager and reports what comes
 * back. The photo is a JPEG of a white rectangle on a dark background, and the same rectangle is
 * passed in as the card area. The thread posts its outcome to a Handler on the main looper and
 * writes its two images to files in the cache directory. The test joins the thread and idles the
 * looper so the message is delivered.
 */
package com.fenvatia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvatia.cc.smart.eye.controler.OcrManager;
import com.fenvatia.cc.smart.eye.controler.RecognitionThread;
import com.fenvatia.cc.smart.eye.vo.IdCardInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A camera photo of a card (a JPEG made here) goes through RecognitionThread and the OCR engine's stand-in;
 * prints the message the handler got and the images written. Start: mvn -q test -Dtest=OcrExample
 */
@RunWith(RobolectricTestRunner.class)
public class OcrExample {

    @Test
    public void recognisePhoto() throws Exception {
        // A 640x480 frame; the white card at (100,80)-(540,360) covers 440x280 pixels.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Rect card = new Rect(100, 80, 540, 360);
        new Canvas(photo).drawRect(card, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 90; the thread receives these bytes, not the Bitmap.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        final File crop = new File(dir, "card.jpg"), head = new File(dir, "head.jpg");
        // Messages reach handleMessage only when the main looper is idled below.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("handler got what=" + msg.what
                        + (msg.obj instanceof IdCardInfo ? ", IdCardInfo result type " + ((IdCardInfo) msg.obj).getResultType() : ""));
                // File.length is 0 for a file that was never written, so zero sizes mean no image
                // was saved.
                System.out.println("card image: " + crop + " (" + crop.length() + " bytes), head image: " + head + " (" + head.length() + " bytes)");
            }
        };
        // The card rectangle passed here matches the one drawn, so the thread gets the card's real
        // position in the photo.
        RecognitionThread thread = new RecognitionThread(handler, jpeg.toByteArray(), new OcrManager(), card, true, true,
                crop.getPath(), head.getPath());
        thread.start();
        // join makes sure the thread has finished posting before the looper is drained.
        thread.join();
        // Without this idle, the posted message stays queued and nothing is printed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
