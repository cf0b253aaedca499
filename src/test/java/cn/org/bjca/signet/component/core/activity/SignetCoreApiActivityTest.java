package cn.org.bjca.signet.component.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import app.signet.model.result.SignImageResult;
import app.signet.request.HandwritingRequest;
import app.signet.ui.SignetPopup;
import cn.org.bjca.signet.component.core.util.FingerprintAuth;
import f.a.a.b.a.a.response.BaseResultFactory;
import f.a.a.b.a.a.types.HandwritingMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignetCoreApiActivityTest {
    final Object[] got = new Object[1];

    @After
    public void clear() {
        BaseResultFactory.clearAll();
    }

    HandwritingRequest handwriting(SdkRun run, HandwritingMode mode) {
        return new HandwritingRequest(run.host, "m1", mode) {
            public void onHandwritingResult(SignImageResult r) { got[0] = r; }
        };
    }

    @Test
    public void theTipDialogsButtonEndsTheRequestWithItsMessage() throws Exception {
        SdkRun run = new SdkRun("http://127.0.0.1:1/MSSPServer/").jump(handwriting(new SdkRun("x"), HandwritingMode.SET_HANDWRITING));
        assertEquals("draw", run.step());
        run.bridge().alertWarnig("口令错误");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle();
        SignImageResult r = (SignImageResult) got[0];
        assertEquals("0x12200000|口令错误", r.getErrCode() + "|" + r.getErrMsg());
        assertTrue(run.page.isFinishing());
    }

    @Test
    public void thePopupsConfirmAndItsDismissalEachSend2115Once() {
        SdkRun run = new SdkRun("x");
        List<Integer> what = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> what.add(m.what));
        CancellationSignal signal = new CancellationSignal();
        FingerprintAuth.cancellationSignal = signal;
        SignetPopup popup = new SignetPopup.Builder(run.host, handler).build();
        popup.getContentView().findViewById(1610612741).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2115]", what.toString());
        assertTrue(signal.isCanceled());
        assertNull(FingerprintAuth.cancellationSignal);

        new SignetPopup.Builder(run.host, handler).build().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2115, 2115]", what.toString());
    }
}
