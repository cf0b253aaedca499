/*
 * Drives every SDK request from one Activity. onCreate reads the request code and extras, records
 * them in BaseResultFactory and the preferences, loads the page asset at a step chosen by the
 * code, and may start the first background task. Background tasks and the page both report back
 * through messages on the main-looper handler. step() maps each message to a page step, a new
 * task, or end(). The page calls into Java through Bridge, whose methods move to the UI thread
 * before starting a task. currentRequest must be set before the activity starts, because end()
 * calls it.
 */
package cn.org.bjca.signet.component.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import app.common.UiCallback;
import app.constants.ResultCodes;
import app.model.message.SignInitResponse;
import app.sign.task.CertRequestTask;
import app.sign.task.ReactiveTask;
import app.sign.task.SelfRegTask;
import app.sign.task.SignDataFinishTask;
import app.sign.task.SignInitTask;
import app.sign.task.SignetStartTask;
import app.sign.task.UpdateSealTask;
import app.sign.task.UserLoginTask;
import app.signet.request.SignetRequest;
import app.signet.ui.WebViewLayout;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;

import java.util.Collections;
import java.util.Map;

/**
 * The SDK's page: it takes the request's bundle, shows the page asset in a WebViewLayout, runs the
 * tasks on taskThread and steps the flow on their messages until the request's result goes back.
 */
public class SignetCoreApiActivity extends Activity {
    /**
     * end() calls onSignetResult on this, so a null value here throws when the flow finishes.
     */
    public static SignetRequest currentRequest;
    public static Object pendingCallback;
    public static Object pendingRequest;
    /**
     * Replaced by every start(), so it only refers to the thread of the most recent task.
     */
    public static Thread taskThread;
    public static Thread workThread;

    /** The page asset; its fragment names the step shown first. */
    static final String PAGE = "file:///android_asset/signet.html#";

    /**
     * Never null after onCreate: an intent without extras gets an empty Bundle, so getInt yields 0
     * and getString yields null.
     */
    private Bundle extras;
    /**
     * The caller's request code; it picks the first page step, the first task, and the branches
     * taken in step().
     */
    private int code;
    WebView webView;
    /**
     * Bound to the main looper, so tasks on taskThread can post to it while step() and page() run
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return step(msg);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        code = extras.getInt("BUNDLE_KEY_REQ_CODE");
        BaseResultFactory.initDefaults();
        BaseResultFactory.objectValues.put("REQ_CODE", code);
        ResultCodes.processing = true;
        if (extras.containsKey("BUNDLE_KEY_GEN_CERT_PIN")) {
            // The PIN for certificate generation is stored only when the caller supplies one;
            // otherwise any earlier value stays in place.
            PrefUtil.putString(this, "PIN_GEN_CERT", extras.getString("BUNDLE_KEY_GEN_CERT_PIN"));
        }
        if (extras.containsKey("BUNDLE_KEY_MSSP_ID")) {
            // This id selects the PrefStore file that the tasks and hasCert() read the token and
            // certificates from.
            PrefUtil.putString(this, "CURRENT_MSSP_ID", extras.getString("BUNDLE_KEY_MSSP_ID"));
        }
        WebViewLayout layout = new WebViewLayout(this, code);
        setContentView(layout);
        // The cast needs WebViewLayout to put its WebView first; any other child there throws
        // ClassCastException.
        webView = (WebView) layout.getChildAt(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "signet");
        // 1011 asks name and ID number, 1010 / 1013 the handwriting; the others start with a task.
        String first = code == 1011 ? "idInfo" : code == 1010 ? "draw" : code == 1013 ? "pick" : "wait";
        webView.loadUrl(PAGE + first);
        // Codes not matched here start no task and wait for the page to call the bridge.
        if (ResultCodes.transparentCodes.contains(code)) {
            start(new UserLoginTask(this, handler));
        } else if (code == 1005 || code == 1007 || code == 2202) {
            start(new SignetStartTask(this, handler, extras));
        }
    }

    /** Runs the task on a fresh taskThread (SignetStartTask prepares a looper on it). */
    void start(Runnable task) {
        // An earlier thread is neither joined nor stopped; a second start() only replaces the
        // reference.
        taskThread = new Thread(task);
        taskThread.start();
    }

    /** Shows a step of the page: activePin, signPin, idInfo, draw, pick. */
    void page(String step) {
        DialogUtil.dismissLoading();
        // The step name goes into the script as a quoted literal, so callers pass only the fixed
        // step names.
        webView.evaluateJavascript("show('" + step + "')", null);
    }

    /** Whether the certificate the sign job's algorithm and usage need is on this device. */
    boolean hasCert() {
        // Valid only after a task has stored the job JSON under TEMP_SIGNINIT_RESULT, as on the
        // 2118 path.
        SignInitResponse job = JsonUtil.fromJson(BaseResultFactory.stringValues.get("TEMP_SIGNINIT_RESULT"), SignInitResponse.class);
        // For example, SM2 with usage SIGN gives _SM2_SIGN_CERT, and RSA with usage auth gives
        // _RSA_AUTH_CERT. The usage check ignores case; the algorithm check does not.
        String key = (job.getAlgorithm().contains("RSA") ? "_RSA" : "_SM2") + ("AUTH".equalsIgnoreCase(job.getUsage()) ? "_AUTH_CERT" : "_SIGN_CERT");
        return !StringUtil.isEmpty(PrefStore.getInstance(this).getValue(PrefUtil.getString(this, "CURRENT_MSSP_ID"), key));
    }

    /**
     * Returns true for the codes it handles and false for others, so the Handler falls back to its
     * own handling.
     */
    boolean step(Message msg) {
        switch (msg.what) {
            // On 2114 only codes 1005 and 2202 carry on; every other code hands back its result at
            // once.
            case 2114:
                if (code == 1005) {
                    page("activePin");
                } else if (code == 2202) {
                    start(new CertRequestTask(this, handler, "{}"));
                } else {
                    end();
                }
                break;
            case 2116:
                if (ResultCodes.transparentCodes.contains(code)) {
                    // USER_PIN must already be in objectValues when 2116 arrives for a transparent
                    // code; other codes finish on 2116.
                    start(new SignDataFinishTask(this, (String) BaseResultFactory.objectValues.get("USER_PIN"), handler));
                } else {
                    end();
                }
                break;
            case 2117:
                String signId = extras.getString("BUNDLE_KEY_SIGN_ID");
                // BUNDLE_KEY_SIGN_ID is preferred; when it is absent, the MSSP id is passed
                // instead.
                start(new SignInitTask(this, handler, signId != null ? signId : extras.getString("BUNDLE_KEY_MSSP_ID")));
                break;
            case 2118:
                // A device that already holds the matching certificate goes to the signing PIN;
                // otherwise the user activates first.
                page(hasCert() ? "signPin" : "activePin");
                break;
            case 2115:
                // Cancel goes through sendError, which sends 2111, so it ends like any other
                // error, with the cancel text in ERR_MSG.
                CommonUtil.sendError(new ServiceException("用户取消"), handler);
                break;
            case 2025:
                start(new SelfRegTask(this, handler, extras));
                break;
            // 2110 from a task that succeeded, 2111 from sendError, and 2020 all finish through
            // end().
            case 2020:
            case 2110:
            case 2111:
                end();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; it takes the cancel path of 2115, so the
        // caller still receives a result.
        handler.sendEmptyMessage(2115);
    }

    /** Hands the result to the request (its factory builds it and clears the shared maps), then closes. */
    void end() {
        // The isFinishing guard stops a later end(), for example a 2111 after a 2110, from
        // reporting a second time.
        if (!isFinishing()) {
            currentRequest.onSignetResult();
            finish();
        }
    }

    /** What the page's JavaScript calls, as "signet". */
    class Bridge implements UiCallback {
        /**
         * Bridge methods run off the UI thread and reach the activity's state through this
         * reference.
         */
        private final SignetCoreApiActivity activity = SignetCoreApiActivity.this;

        @JavascriptInterface
        public void activeUser(String code) {
            // The activation code is added to a copy of the extras as BUNDLE_KEY_ACTIVE_CODE.
            startOnUi(new SignetStartTask(activity, handler, with(Collections.singletonMap("ACTIVE_CODE", code))));
        }

        @JavascriptInterface
        public void enterpriseActiveDevice(String code) {
            // Enterprise activation takes exactly the same path as activeUser.
            activeUser(code);
        }

        /** {"USER_NAME", "USER_CARDNUMBER", "CARD_TYPE"} from the page. */
        @JavascriptInterface
        public void onSubmitIDInfo(String json) {
            // Each key becomes BUNDLE_KEY_ plus that key, so USER_NAME becomes
            // BUNDLE_KEY_USER_NAME; non-string values are turned into text with String.valueOf.
            startOnUi(new SignetStartTask(activity, handler, with(JsonUtil.fromJson(json, Map.class))));
        }

        /** {"userPin"} from the page. */
        @JavascriptInterface
        public void userActiveDevice(String json) {
            // The page's JSON reaches CertRequestTask unparsed, the same way the 2202 path passes
            // an empty object.
            startOnUi(new CertRequestTask(activity, handler, json));
        }

        @JavascriptInterface
        public void reactive() {
            startOnUi(new ReactiveTask(activity));
        }

        @JavascriptInterface
        public void alertWarnig(String text) {
            // The dialog is given the same handler the tasks post to.
            DialogUtil.showDialog(activity, text, handler, DialogUtil.DialogType.TYPE_TIP);
        }

        @JavascriptInterface
        public void showToast(final String text) {
            // Toasts must be shown on the UI thread, so the call is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void dismissDialog() {
            DialogUtil.dismissLoading();
        }

        @JavascriptInterface
        public void inputNumber(String pin) {
            // The typed PIN finishes the sign job in the background, through the same task that
            // 2116 starts with USER_PIN.
            startOnUi(new SignDataFinishTask(activity, pin, handler));
        }

        @JavascriptInterface
        public void signSettingBack() {
            // Leaving the settings page cancels the request, just as Back does.
            handler.sendEmptyMessage(2115);
        }

        /** The handwriting drawn or picked on the page, Base64 PNG. */
        @JavascriptInterface
        public void setHandwriting(String image) {
            // The image is passed to UpdateSealTask exactly as the page sent it.
            startOnUi(new UpdateSealTask(activity, handler, image));
        }

        /** The bridge is called on the JavaScript thread: tasks start from the UI thread. */
        private void startOnUi(final Runnable task) {
            // Because start() runs here, on the thread step() also uses, taskThread is only ever
            // assigned on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    start(task);
                }
            });
        }

        /** The request's bundle with the page's values under BUNDLE_KEY_ + name. */
        private Bundle with(Map<?, ?> values) {
            // new Bundle(extras) copies the mappings, so the request's own extras stay unchanged;
            // page values replace keys with the same name.
            Bundle bundle = new Bundle(extras);
            for (Map.Entry<?, ?> e : values.entrySet()) {
                bundle.putString("BUNDLE_KEY_" + e.getKey(), String.valueOf(e.getValue()));
            }
            return bundle;
        }
    }
}
