package cn.org.bjca.signet.component.core.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.signet.request.SignetRequest;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import java.util.Arrays;

import org.robolectric.Robolectric;

/** Runs requests as an app does: jump() from a host activity, the SDK page from the started intent, its tasks to the end. */
public class SdkRun {
    public final Activity host = Robolectric.setupActivity(Activity.class);
    public SignetCoreApiActivity page;

    public SdkRun(String servUrl) {
        PrefUtil.putString(host, "APP_ID", "app1");
        PrefUtil.putString(host, "SERV_URL", servUrl);
    }

    /** Jumps, starts the SDK page from the intent and runs its first task. */
    public SdkRun jump(SignetRequest request) throws InterruptedException {
        request.jump();
        Intent intent = shadowOf(host).getNextStartedActivity();
        page = Robolectric.buildActivity(SignetCoreApiActivity.class, intent).setup().get();
        return settle();
    }

    /** The page's bridge, as its JavaScript calls it. */
    public SignetCoreApiActivity.Bridge bridge() {
        return (SignetCoreApiActivity.Bridge) shadowOf(webView()).getJavascriptInterface("signet");
    }

    /** The step the page was last asked to show ("show('signPin')"), else the one it opened at. */
    public String step() {
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        return js != null ? js : shadowOf(webView()).getLastLoadedUrl().replaceAll(".*#", "");
    }

    WebView webView() {
        return page.webView;
    }

    /** Waits until the task threads have ended or sit in their looper, runs the main looper, and again while tasks start. */
    public SdkRun settle() throws InterruptedException {
        do {
            for (Thread t : threads()) {
                while (busy(t)) {
                    t.join(5);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (Arrays.stream(threads()).anyMatch(SdkRun::busy));
        return this;
    }

    static Thread[] threads() {
        return new Thread[] {SignetCoreApiActivity.taskThread, SignetCoreApiActivity.workThread};
    }

    /** SignetStartTask and the activation tasks end in Looper.loop(): parked there, they are done. */
    static boolean busy(Thread t) {
        return t != null && t.isAlive()
                && Arrays.stream(t.getStackTrace()).noneMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop"));
    }
}
