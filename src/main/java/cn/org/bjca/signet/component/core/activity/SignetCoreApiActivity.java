package cn.org.bjca.signet.component.core.activity;

import android.app.Activity;

import app.signet.request.SignetRequest;

/** The SDK's page; the request being served and the threads its tasks run on. */
public class SignetCoreApiActivity extends Activity {
    public static SignetRequest currentRequest;
    public static Object pendingCallback;
    public static Object pendingRequest;
    public static Thread taskThread;
    public static Thread workThread;
}
