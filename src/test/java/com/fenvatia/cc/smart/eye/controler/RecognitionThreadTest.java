/*
 * Runs RecognitionThread on one frame, then checks the single message it posts to a main-looper
 * handler and whether it wrote the card crop and head images. recognise starts and joins the
 * thread, then drains the main looper; handleMessage copies each message into got; the assertions
 * read got and the two files recognise pointed the thread at. A decodable frame must give message
 * 2 with an IdCardInfo of type 2 and both images. Undecodable bytes must give 9 after 100 ms when
 * taken as a photo, or 3 at once as a preview frame, and no files.
 */
package com.fenvatia.cc.smart.eye.controler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvatia.cc.smart.eye.vo.IdCardInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class RecognitionThreadTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    final List<Message> got = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied because the looper recycles the Message once handleMessage returns, clearing
            // what and obj before the test could read them.
            Message copy = new Message();
            copy.copyFrom(msg);
            got.add(copy);
        }
    };
    File crop, head;

    /** Legacy graphics (the SDK 35 default) makes a 100x100 bitmap of any bytes; a device gives null. */
    @Before
    public void decodeLikeADevice() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    static byte[] cardFrame() {
        // A plain white 640x480 JPEG: it decodes, and the rect from (100,80) to (540,360) lies
        // wholly inside it.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Runs the thread to its end, then lets the main looper deliver what is due by then. */
    void recognise(byte[] frame, boolean isPhoto) throws Exception {
        // Fresh paths in the temporary folder, so a file exists afterwards only if this run wrote
        // it.
        crop = new File(dir.getRoot(), "card.jpg");
        head = new File(dir.getRoot(), "head.jpg");
        RecognitionThread thread = new RecognitionThread(handler, frame, new OcrManager(),
                new Rect(100, 80, 540, 360), isPhoto, true, crop.getPath(), head.getPath());
        thread.start();
        // Joined before idling, so every message the thread posts is already queued when the
        // looper runs.
        thread.join();
        // idle() runs only what is due at the looper's current clock; a delayed post stays queued
        // for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertCardRecognised() {
        assertEquals(1, got.size());
        assertEquals(2, got.get(0).what);
        // IdCardInfo keeps the type passed to OcrManager.recognitionPhoto, so 2 here means the
        // thread asked for type 2.
        assertEquals(2, ((IdCardInfo) got.get(0).obj).getResultType());
        // length() is 0 for a missing file, so both files must exist and hold data. If the rect
        // reaches the shown OcrManager, the crop is 440x280 and the head 123x179 at (272,33).
        assertTrue(crop.length() > 0 && head.length() > 0);
    }

    @Test
    public void photoOfCardPostsTwoWithTheInfoAndWritesTheImages() throws Exception {
        recognise(cardFrame(), true);
        assertCardRecognised();
    }

    @Test
    public void previewFrameOfCardPostsTwoWithTheInfoAndWritesTheImages() throws Exception {
        recognise(cardFrame(), false);
        assertCardRecognised();
    }

    @Test
    public void undecodablePhotoPostsNineAfterHundredMillis() throws Exception {
        recognise("not an image".getBytes(), true);
        // Nothing is due 99 ms after the post; one more millisecond makes exactly 100, pinning the
        // delay to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, got.size());
        assertEquals(9, got.get(0).what);
        // exists() rather than length(): the files must not be created at all.
        assertTrue(!crop.exists() && !head.exists());
    }

    @Test
    public void undecodablePreviewFramePostsThree() throws Exception {
        recognise("not an image".getBytes(), false);
        // No idleFor here: this message was due at once, so the idle() in recognise already
        // delivered it.
        assertEquals(1, got.size());
        assertEquals(3, got.get(0).what);
        assertTrue(!crop.exists() && !head.exists());
    }
}
