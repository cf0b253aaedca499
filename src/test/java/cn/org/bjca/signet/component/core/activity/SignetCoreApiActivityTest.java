/*
 * Runs each request from jump() to its callback against a fresh MsspServer started before and
 * stopped after every test. The server registers app1, whose id and URL are stored in the host's
 * preferences. Tests create users and sign jobs through server.admin, jump with SdkRun, and answer
 * the page through its bridge as its script would. They then settle and compare the callback's
 * result through result. A user gets certificates on the device only through an IdCardRequest with
 * a PIN or through setting a PIN on the activePin step.
 */
package cn.org.bjca.signet.component.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.CancellationSignal;
import android.util.Base64;
import android.os.Handler;
import android.os.Looper;

import app.signet.model.data.SignDataItem;
import app.signet.model.result.ActivationResult;
import app.signet.model.result.HandwritingResult;
import app.signet.model.result.IdCardResult;
import app.signet.model.result.LoginResult;
import app.signet.model.result.SignImageResult;
import app.signet.request.ActivationRequest;
import app.signet.request.HandwritingRequest;
import app.signet.request.IdCardRequest;
import app.signet.request.LoginRequest;
import app.signet.request.SignRequest;
import app.signet.ui.SignetPopup;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.FingerprintAuth;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import com.google.gson.JsonParser;
import f.a.a.b.a.a.response.BaseResultFactory;
import f.a.a.b.a.a.types.FindBackType;
import f.a.a.b.a.a.types.HandwritingMode;
import f.a.a.b.a.a.types.RegionCode;
import server.MsspServer;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each request from jump() to its callback, against the server stand-in; the page is answered through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class SignetCoreApiActivityTest {
    /**
     * A new server for each test instance, so users and jobs never carry over between tests.
     */
    final MsspServer server = new MsspServer();
    SdkRun run;
    /**
     * The result the latest callback received.
     */
    Object got;

    @Before
    public void start() throws Exception {
        server.start();
        server.admin("app", "appId", "app1");
        run = new SdkRun();
        PrefUtil.putString(run.host, "APP_ID", "app1");
        PrefUtil.putString(run.host, "SERV_URL", server.url());
    }

    @After
    public void stop() {
        server.stop();
        BaseResultFactory.clearAll();
    }

    /** errCode|errMsg and the other fields named, of the result the callback got. */
    String result(String... fields) {
        // A JSON round trip turns any result class into a map of its fields; a missing field
        // prints as null, so result("msspId") gives errCode|errMsg|msspId.
        Map<?, ?> m = JsonUtil.fromJson(JsonUtil.toJson(got), Map.class);
        StringBuilder s = new StringBuilder(m.get("errCode") + "|" + m.get("errMsg"));
        for (String f : fields) {
            s.append('|').append(m.get(f));
        }
        return s.toString();
    }

    IdCardRequest idCard(String name, String pin) {
        // Without a PIN the five-argument constructor is used; with one, the six-argument one,
        // which the tests show also stores certificates.
        return pin == null ? new IdCardRequest(run.host, name, "110", RegionCode.SF) { public void onFindBackResult(IdCardResult r) { got = r; } }
                : new IdCardRequest(run.host, name, "110", RegionCode.SF, pin) { public void onFindBackResult(IdCardResult r) { got = r; } };
    }

    String user() {
        return user("Li");
    }

    String user(String name) {
        // Every user shares card number 110 and mobile 139, so only the name tells users apart in
        // lookups.
        return server.admin("user", "appId", "app1", "name", name, "cardNumber", "110", "mobile", "139").get("msspId").getAsString();
    }

    String job(String msspId) {
        // Each job holds two items of Base64 data under SM2 and SIGN usage; job returns its id.
        return server.admin("signjob", "msspId", msspId, "algorithm", "SM2", "usage", "SIGN",
                "items", JsonParser.parseString("[{\"dataId\":\"d1\",\"data\":\"aGVsbG8=\"},{\"dataId\":\"d2\",\"data\":\"d29ybGQ=\"}]"))
                .get("signDataJobId").getAsString();
    }

    @Test
    public void activationAsksThePinAndMakesTheCertificates() throws Exception {
        String code = server.admin("activecode", "appId", "app1", "name", "Li", "cardNumber", "110", "mobile", "139").get("activeCode").getAsString();
        ActivationRequest activation = new ActivationRequest(run.host, code) { public void onActivationResult(ActivationResult r) { got = r; } };
        // The activation code comes from the server, and the page opens at the activePin step to
        // ask for the PIN.
        assertEquals("activePin", run.jump(activation).step());
        run.bridge().userActiveDevice("{\"userPin\":\"123456\"}");
        run.settle();
        assertEquals("0x00000000|成功|Li|139", result("userName", "mobile"));
        // The certificates are stored under the mssp id the result reports.
        assertNotNull(PrefStore.getInstance(run.host).getValue(((ActivationResult) got).getMsspId(), "_SM2_SIGN_CERT"));
        assertTrue(run.page.isFinishing());
    }

    @Test
    public void idCardRegistersFindsBackAndMakesCertificatesWithItsPin() throws Exception {
        String id = user();
        // Without a PIN the user is found back, but no certificate is stored, as the next
        // assertion checks.
        run.jump(idCard("Li", null));
        assertEquals("0x00000000|成功|" + id, result("msspId"));
        assertNull(PrefStore.getInstance(run.host).getValue(id, "_SM2_SIGN_CERT"));

        // FINDBACK_USER opens the idInfo step, and the page then posts the name, card number and
        // card type.
        assertEquals("idInfo", run.jump(new IdCardRequest(run.host, FindBackType.FINDBACK_USER) { public void onFindBackResult(IdCardResult r) { got = r; } }).step());
        run.bridge().onSubmitIDInfo("{\"USER_NAME\":\"Li\",\"USER_CARDNUMBER\":\"110\",\"CARD_TYPE\":\"SF\"}");
        run.settle();
        assertEquals("0x00000000|成功|" + id, result("msspId"));

        run.jump(idCard("Li", "123456"));
        assertEquals("0x00000000|成功|" + id, result("msspId"));
        assertNotNull(PrefStore.getInstance(run.host).getValue(id, "_SM2_SIGN_CERT"));

        // No user has that name with card 110, so the result carries 0x80001003 and a null msspId.
        run.jump(idCard("Wang", null));
        assertEquals("0x80001003|no user with this name and ID number|null", result("msspId"));
    }

    @Test
    public void loginWithASignIdAndSignWithoutOneSignTheJobWithThePin() throws Exception {
        String id = user();
        run.jump(idCard("Li", "123456"));
        // Two rounds: a login with a job id, then a sign request without one; both ask for the PIN
        // at signPin and sign the job's two items.
        for (int i = 0; i < 2; i++) {
            String jobId = job(id);
            run.jump(i == 0 ? new LoginRequest(run.host, id, jobId) { public void onLoginResult(LoginResult r) { got = r; } }
                    : new SignRequest(run.host, id) { public void onSignResult(HandwritingResult r) { got = r; } });
            assertEquals("signPin", run.step());
            run.bridge().inputNumber("123456");
            run.settle();
            assertEquals("0x00000000|成功|" + jobId, result("signJobId"));
            List<?> items = (List<?>) JsonUtil.fromJson(JsonUtil.toJson(got), Map.class).get("signDataList");
            // Every item must come back carrying signCert once it is signed.
            assertTrue(items.toString(), items.size() == 2 && items.toString().contains("signCert="));
        }
        // A further job, then a wrong PIN, ends with 0x12200000 and the PIN message.
        job(id);
        run.jump(new SignRequest(run.host, id) { public void onSignResult(HandwritingResult r) { got = r; } });
        run.bridge().inputNumber("654321");
        run.settle();
        assertEquals("0x12200000|PIN error", result());
    }

    @Test
    public void anEarlierUsersSignRequestSignsItsJobWithItsCertificate() throws Exception {
        String id = user();
        run.jump(idCard("Li", "123456"));
        // A second user gets certificates after the first, so the request for the first user's id
        // must use that user's certificate, which the verification below proves.
        user("Wang");
        run.jump(idCard("Wang", "654321"));
        String jobId = job(id);
        run.jump(new SignRequest(run.host, id, jobId) { public void onSignResult(HandwritingResult r) { got = r; } });
        run.bridge().inputNumber("123456");
        run.settle();
        assertEquals("0x00000000|成功|" + jobId, result("signJobId"));
        BouncyCastleProvider bc = new BouncyCastleProvider();
        // The first user's stored SM2 certificate is Base64 DER, parsed with BouncyCastle because
        // the platform does not provide SM2.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", bc).generateCertificate(
                new ByteArrayInputStream(Base64.decode(PrefStore.getInstance(run.host).getValue(id, "_SM2_SIGN_CERT"), Base64.DEFAULT)));
        for (Object o : ((HandwritingResult) got).getSignDataList()) {
            SignDataItem item = (SignDataItem) o;
            Signature verifier = Signature.getInstance("SM3withSM2", bc);
            verifier.initVerify(cert);
            // Each item's data and signature are Base64; every signature must verify with
            // SM3withSM2 under that certificate.
            verifier.update(Base64.decode(item.getData(), Base64.DEFAULT));
            assertTrue(verifier.verify(Base64.decode(item.getSignResult(), Base64.DEFAULT)));
        }
    }

    @Test
    public void aCancelOnThePageEndsTheRequestOnceAsCancelled() throws Exception {
        String id = user();
        run.jump(idCard("Li", "123456"));
        job(id);
        List<Object> calls = new ArrayList<>();
        // calls records every callback, so a cancel that answered twice would show up as two
        // entries.
        run.jump(new SignRequest(run.host, id) { public void onSignResult(HandwritingResult r) { calls.add(got = r); } });
        // signSettingBack is the page's cancel on the sign step.
        run.bridge().signSettingBack();
        run.settle();
        assertEquals("0x12200000|用户取消", result());
        assertEquals(1, calls.size());
        assertTrue(run.page.isFinishing());
    }

    @Test
    public void signWithoutACertificateOnTheDeviceSetsThePinFirst() throws Exception {
        String id = user();
        // This user has no certificate on the device, so the sign request opens at activePin;
        // setting the PIN there also signs the job in the same request.
        run.jump(idCard("Li", null));
        String jobId = job(id);
        assertEquals("activePin", run.jump(new SignRequest(run.host, id, jobId) { public void onSignResult(HandwritingResult r) { got = r; } }).step());
        run.bridge().userActiveDevice("{\"userPin\":\"123456\"}");
        run.settle();
        assertEquals("0x00000000|成功|" + jobId, result("signJobId"));
    }

    @Test
    public void handwritingDrawnOrPickedIsUploaded() throws Exception {
        String id = user();
        run.jump(idCard("Li", null));
        // Each mode opens its own step, draw or pick; the image string gets the mode's ordinal so
        // the two results differ.
        for (HandwritingMode mode : new HandwritingMode[] {HandwritingMode.SET_HANDWRITING, HandwritingMode.PICTURE_HANDWRITING}) {
            run.jump(new HandwritingRequest(run.host, id, mode) { public void onHandwritingResult(SignImageResult r) { got = r; } });
            assertEquals(mode == HandwritingMode.SET_HANDWRITING ? "draw" : "pick", run.step());
            ((SignetCoreApiActivity.Bridge) run.bridge()).setHandwriting("iVBORw0KGgo" + mode.ordinal());
            run.settle();
            assertEquals("0x00000000|成功|iVBORw0KGgo" + mode.ordinal(), result("signImage"));
        }
    }

    @Test
    public void theTipDialogsButtonEndsTheRequestWithItsMessage() throws Exception {
        // The mssp id is not one the server knows; the test only needs the page open to raise the
        // tip dialog.
        run.jump(new HandwritingRequest(run.host, "m1", HandwritingMode.SET_HANDWRITING) { public void onHandwritingResult(SignImageResult r) { got = r; } });
        run.bridge().alertWarnig("口令错误");
        // The dialog is shown through the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle();
        assertEquals("0x12200000|口令错误", result());
        assertTrue(run.page.isFinishing());
    }

    @Test
    public void thePopupsConfirmAndItsDismissalEachSend2115Once() {
        List<Integer> what = new ArrayList<>();
        // The callback returns add's result, true, so each message counts as handled.
        Handler handler = new Handler(Looper.getMainLooper(), m -> what.add(m.what));
        CancellationSignal signal = new CancellationSignal();
        // The popup's confirm must cancel this signal and clear the static field.
        FingerprintAuth.cancellationSignal = signal;
        SignetPopup popup = new SignetPopup.Builder(run.host, handler).build();
        popup.getContentView().findViewById(1610612741).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2115]", what.toString());
        assertTrue(signal.isCanceled());
        assertNull(FingerprintAuth.cancellationSignal);

        // A popup dismissed without its confirm also sends 2115 once; the first popup's confirm
        // added exactly one entry.
        new SignetPopup.Builder(run.host, handler).build().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2115, 2115]", what.toString());
    }
}
