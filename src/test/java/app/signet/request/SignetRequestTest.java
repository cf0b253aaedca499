/*
 * Checks the request classes without the SDK page. jump starts SignetCoreApiActivity with the
 * request code and records the request as currentRequest. Each onSignetResult reads the shared
 * values in BaseResultFactory and builds its own result type. It passes that result to the
 * subclass callback and empties the shared state. put seeds the state as a finished run leaves it,
 * and assertCleared checks that both maps are empty and ResultCodes.processing is false.
 */
package app.signet.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.constants.ResultCodes;
import app.signet.model.result.ActivationResult;
import app.signet.model.result.HandwritingResult;
import app.signet.model.result.IdCardResult;
import app.signet.model.result.LoginResult;
import app.signet.model.result.SignImageResult;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import f.a.a.b.a.a.response.BaseResultFactory;
import f.a.a.b.a.a.types.FindBackType;
import f.a.a.b.a.a.types.HandwritingMode;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignetRequestTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * A one-element array so the anonymous subclasses and the inner class can store the result
     * they get; it holds only the last one.
     */
    final Object[] got = new Object[1];

    @After
    public void clear() {
        // Clears shared state after each test so a failed assertion does not leak values into the
        // next.
        BaseResultFactory.clearAll();
    }

    ActivationRequest activation(String code) {
        return activation(ctx, code);
    }

    /**
     * The context given here is the one jump starts the page from; the jump test passes an
     * Activity.
     */
    ActivationRequest activation(Context context, String code) {
        return new ActivationRequest(context, code) {
            public void onActivationResult(ActivationResult r) { got[0] = r; }
        };
    }

    class IdCard extends IdCardRequest {
        IdCard(FindBackType t) { super(ctx, t); }
        public void onFindBackResult(IdCardResult r) { got[0] = r; }
    }

    SignRequest sign(String signId) {
        return new SignRequest(ctx, "m1", signId) {
            public void onSignResult(HandwritingResult r) { got[0] = r; }
        };
    }

    @Test
    public void jumpStartsTheSdkPageWithTheBundle() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // Built on a real Activity so its shadow records the intent jump starts.
        ActivationRequest r = activation(host, "AC");
        assertTrue(r.jump());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SignetCoreApiActivity.class.getName(), started.getComponent().getClassName());
        // The activation request's code travels in the BUNDLE_KEY_REQ_CODE extra, where the page
        // reads it.
        assertEquals(1005, started.getIntExtra("BUNDLE_KEY_REQ_CODE", 0));
        assertSame(r, SignetCoreApiActivity.currentRequest);
    }

    static void put(Object... kv) {
        // initDefaults runs first, and TEMP_DOCU_ID and processing are set after it, so
        // assertCleared also proves onSignetResult empties stringValues and resets processing.
        BaseResultFactory.initDefaults();
        BaseResultFactory.stringValues.put("TEMP_DOCU_ID", "d1");
        ResultCodes.processing = true;
        for (int i = 0; i < kv.length; i += 2) {
            BaseResultFactory.objectValues.put((String) kv[i], kv[i + 1]);
        }
    }

    static void assertCleared() {
        assertTrue(BaseResultFactory.objectValues.isEmpty());
        assertTrue(BaseResultFactory.stringValues.isEmpty());
        assertFalse(ResultCodes.processing);
    }

    @Test
    public void eachFactoryBuildsItsResultAndClearsTheSharedState() {
        // No ERR_CODE is put, yet the result reports 0x00000000 along with the user fields.
        put("USER_MSSPID", "m1", "USER_NAME", "Li", "USER_MOBILE", "139");
        activation("AC").onSignetResult();
        ActivationResult a = (ActivationResult) got[0];
        assertEquals("0x00000000|m1|Li|139", a.getErrCode() + "|" + a.getMsspId() + "|" + a.getUserName() + "|" + a.getMobile());
        assertCleared();

        put("ERR_CODE", "0x80001003", "ERR_MSG", "no", "USER_MSSPID", "m1");
        // When an error code is set, msspId comes back null even though USER_MSSPID was put.
        new IdCard(FindBackType.FINDBACK_USER).onSignetResult();
        IdCardResult c = (IdCardResult) got[0];
        assertEquals("0x80001003|no|null", c.getErrCode() + "|" + c.getErrMsg() + "|" + c.getMsspId());
        assertCleared();

        List<String> items = Arrays.asList("x");
        put("USER_CERT", "cert", "SIGN_DATA_LIST", items, "SIGN_DATA_JOB_ID", "j1");
        new LoginRequest(ctx, "m1") {
            public void onLoginResult(LoginResult r) { got[0] = r; }
        }.onSignetResult();
        LoginResult l = (LoginResult) got[0];
        assertEquals("cert|j1", l.getCert() + "|" + l.getSignJobId());
        // assertSame shows the list is handed over as the same object.
        assertSame(items, l.getSignDataList());
        assertCleared();

        // REQ_CODE 1002, given as an Integer, takes the online path: cert and job are filled and
        // the offline result stays null even though OFFLINE_SIGNATURE is set.
        put("REQ_CODE", 1002, "USER_CERT", "cert", "SIGN_DATA_LIST", items, "SIGN_DATA_JOB_ID", "j1", "OFFLINE_SIGNATURE", "sig");
        sign("s1").onSignetResult();
        HandwritingResult h = (HandwritingResult) got[0];
        assertEquals("cert|j1", h.getCert() + "|" + h.getSignJobId());
        assertSame(items, h.getSignDataList());
        assertNull(h.getOfflineSignResult());
        assertCleared();

        // REQ_CODE as the String "1051" still selects the offline path: the offline result carries
        // OFFLINE_SIGNATURE and OFFLINE_CERT, and the user cert is null.
        put("REQ_CODE", "1051", "USER_CERT", "cert", "OFFLINE_SIGNATURE", "sig", "OFFLINE_CERT", "ocert");
        sign("s1").onSignetResult();
        h = (HandwritingResult) got[0];
        assertEquals("sig|ocert|null", h.getOfflineSignResult().getSignature() + "|" + h.getOfflineSignResult().getCert() + "|" + h.getCert());
        assertCleared();

        // The handwriting result takes its image from USER_SIGN_IMAGE.
        put("USER_SIGN_IMAGE", "img");
        new HandwritingRequest(ctx, "m1", HandwritingMode.SET_HANDWRITING) {
            public void onHandwritingResult(SignImageResult r) { got[0] = r; }
        }.onSignetResult();
        assertEquals("img", ((SignImageResult) got[0]).getSignImage());
        assertCleared();
    }
}
