/*
 * Drives one SDK request the way an app does, so activity tests can answer the page and check the
 * callback. jump calls request.jump from a Robolectric host activity, builds SignetCoreApiActivity
 * from the intent it recorded, and settles. bridge and step look into the page's WebView through
 * its shadow. settle and join wait on the static taskThread and workThread of
 * SignetCoreApiActivity, and fail a test whose thread is still running after the wait.
 */
package cn.org.bjca.signet.component.core.activity;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.common.UiCallback;
import app.signet.request.SignetRequest;

import java.util.Arrays;

import org.robolectric.Robolectric;

/** Runs a request as an app does: jump() from a host activity, the SDK page from the started intent, its tasks to the end. */
public class SdkRun {
    public final Activity host = Robolectric.setupActivity(Activity.class);
    public SignetCoreApiActivity page;

    /** Jumps, starts the SDK page from the started intent and runs its tasks until the page or the app has to answer. */
    public SdkRun jump(SignetRequest request) throws InterruptedException {
        request.jump();
        // getNextStartedActivity takes the intent jump recorded; if jump started nothing it is
        // null and building the page fails.
        page = Robolectric.buildActivity(SignetCoreApiActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        return settle();
    }

    /** The page's bridge, as its JavaScript calls it ("signet"). */
    public UiCallback bridge() {
        return (UiCallback) shadowOf(page.webView).getJavascriptInterface("signet");
    }

    /** The step the page shows: the last show(...) asked of it, else the one it was opened at. */
    public String step() {
        String js = shadowOf(page.webView).getLastEvaluatedJavascript();
        // The last show(...) wins, so "show('signPin')" gives signPin; before any script runs, the
        // loaded URL's fragment is used, so a URL ending in "#activePin" gives activePin.
        return js != null ? js.replaceAll("show\\('(.*)'\\)", "$1") : shadowOf(page.webView).getLastLoadedUrl().replaceAll(".*#", "");
    }

    /** Waits until the task threads have ended, runs the main looper; again while tasks start. */
    public SdkRun settle() throws InterruptedException {
        // Idling the looper can run handlers that start new task threads, so the loop joins and
        // idles again until neither thread is alive.
        do {
            for (Thread t : threads()) {
                join(t);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (Arrays.stream(threads()).anyMatch(SdkRun::busy));
        // A final idle delivers the messages the last threads posted.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    static Thread[] threads() {
        return new Thread[] {SignetCoreApiActivity.taskThread, SignetCoreApiActivity.workThread};
    }

    /** Waits for the thread to end with its work. */
    public static void join(Thread t) throws InterruptedException {
        // A null thread was never started and is skipped; the wait is bounded at 60 seconds, and a
        // thread still alive after it fails the assertion.
        if (t != null) t.join(60000);
        assertFalse("a task thread goes on after its work", busy(t));
    }

    static boolean busy(Thread t) {
        return t != null && t.isAlive();
    }
}
