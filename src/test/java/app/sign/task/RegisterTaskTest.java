/*
 * Drives each registration task against the fixture's test server. It covers activation by code,
 * lookup by ID card, self-registration after uploading card images, anonymous registration with
 * login, and certificate issue with PIN storage and key locking. Each test seeds the server
 * through server.admin, sets REQ_CODE where the task branches on it, and runs the task through
 * expect or fails with the code it must reach. It then checks what the task stored. Later
 * statements rely on state left by earlier ones in the same method, so their order matters.
 */
package app.sign.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import cn.org.bjca.signet.component.core.util.PrefUtil;
import com.google.gson.JsonObject;
import f.a.a.b.a.a.response.BaseResultFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import keystore.AndroidKeyStoreProvider;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import server.MsspServer;

/** Registration, certificates, login and the PIN. */
public class RegisterTaskTest extends TaskFixture {

    /**
     * Builds a blank 40x30 PNG and returns it as unwrapped standard Base64. It is package-visible
     * so that ServiceTaskTest can reuse it as a face image.
     */
    static String image() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** 1005: SignetStartTask prechecks the code and ActiveDeviceTask registers the device; a used or unknown code fails. */
    @Test
    public void signetStartActivatesByCode() throws Exception {
        // SignetStartTask takes different paths for different request codes, so REQ_CODE is set
        // first; 1005 is the activation-code path.
        put("REQ_CODE", 1005);
        // Creates a pending user. Only activeCode and msspId are read from the reply.
        JsonObject c = server.admin("activecode", "appId", appId, "name", "Li Si", "cardNumber", card(), "mobile", "139");
        Bundle code = bundle("ACTIVE_CODE", c.get("activeCode").getAsString());
        // 2114 marks a completed activation, and the other registration paths below end with it
        // too.
        expect(2114, new SignetStartTask(ctx, handler, code));
        assertEquals(c.get("msspId").getAsString(), v("USER_MSSPID"));
        assertEquals(v("USER_MSSPID"), mssp());
        // One joined string checks three values at once: the result name, the result mobile and
        // the stored phone.
        assertEquals("Li Si 139 139", v("USER_NAME") + " " + v("USER_MOBILE") + " " + stored("_USER_PHONE"));
        assertTrue(PrefUtil.getString(ctx, "APP_POLICY").contains("COORDINATION"));
        // Running the same bundle again fails with MsspServer.E_USED, so a code activates only
        // once.
        fails(MsspServer.E_USED, new SignetStartTask(ctx, handler, code));
        // A payload whose authCode was never issued is rejected with the general code 0x12200000.
        fails("0x12200000", new SignetStartTask(ctx, handler, bundle("ACTIVE_CODE", "{\"activeType\":\"ActivePersonal\",\"authCode\":\"AC0\"}")));
    }

    /** 1012: a known person goes on to ActivateDeviceTask, an unknown one to self-registration (2025). */
    @Test
    public void signetStartFindsThePersonByIdCard() throws Exception {
        put("REQ_CODE", 1012);
        String card = card();
        String id = server.admin("user", "appId", appId, "name", "Wang Wu", "cardNumber", card, "mobile", "137").get("msspId").getAsString();
        // Name, card number and card type SF match the person just created, so activation goes
        // straight through to 2114.
        expect(2114, new SignetStartTask(ctx, handler, bundle("USER_NAME", "Wang Wu", "USER_CARDNUMBER", card, "CARD_TYPE", "SF")));
        assertEquals(id + " 137", v("USER_MSSPID") + " " + v("USER_MOBILE"));
        assertEquals(id + " Wang Wu " + card, mssp() + " " + stored("_USER_NAME") + " " + stored("_ID_CARD_NUM"));
        // A fresh card number matches nobody, so the task stops at 2025 and leaves the rest to
        // self-registration.
        expect(2025, new SignetStartTask(ctx, handler, bundle("USER_NAME", "Nobody", "USER_CARDNUMBER", card(), "CARD_TYPE", "SF")));
        // Run directly under 1007, ActivateDeviceTask fails for the same unknown person with
        // MsspServer.E_USER.
        put("REQ_CODE", 1007);
        fails(MsspServer.E_USER, new ActivateDeviceTask(ctx, handler, bundle("USER_NAME", "Nobody", "USER_CARDNUMBER", card())));
    }

    /** UploadIdCardTask uploads both sides and prechecks the new person (2025); SelfRegTask registers and activates. */
    @Test
    public void uploadIdCardThenSelfReg() throws Exception {
        String card = card();
        // UploadIdCardTask takes the name, card number and images from this static cache, so they
        // are filled in before it runs.
        Map<String, String> cache = BaseResultFactory.stringCache;
        cache.put("USER_NAME", "Zhao Liu");
        cache.put("USER_ID_CARD_NUMBER", card);
        // INFOSIDE, FLAGSIDE and HEAD all get the same PNG.
        for (String side : new String[]{"INFOSIDE", "FLAGSIDE", "HEAD"}) cache.put("USER_ID_CARD_" + side + "_IMGBASE64", image());
        put("REQ_CODE", 1012);
        expect(2025, new UploadIdCardTask(ctx, handler));
        // The upload stores a server file id for each side. The POSPIC id starts with F and
        // differs from the NEGPIC one, which shows the two sides were uploaded separately.
        assertTrue(BaseResultFactory.stringValues.get("TEMP_ID_POSPIC_FIELD").startsWith("F"));
        assertNotEquals(BaseResultFactory.stringValues.get("TEMP_ID_POSPIC_FIELD"), BaseResultFactory.stringValues.get("TEMP_ID_NEGPIC_FIELD"));
        // SelfRegTask gets no bundle and works from what the upload left behind.
        expect(2114, new SelfRegTask(ctx, handler, null));
        assertEquals("Zhao Liu", v("USER_NAME"));
        assertEquals(v("USER_MSSPID"), mssp());
        // A second self-registration of the same person fails. fails returns the message, and that
        // message names the duplicate.
        assertTrue(fails("0x12200000", new SelfRegTask(ctx, handler, null)).contains("already registered"));
    }

    /** An account registers anonymously; login renews the token, 1080 reports the user's state; an unknown user fails. */
    @Test
    public void anonymousRegisterAndLogin() throws Exception {
        // nanoTime keeps the account name unique on a shared server.
        String account = "acct" + System.nanoTime();
        JsonObject u = server.admin("user", "appId", appId, "account", account, "name", "Chen Qi", "mobile", "135");
        // Auth code "0" does not match the issued one, so only the second attempt succeeds.
        fails("0x12200000", new AnonymousRegisterTask(ctx, handler, bundle("ANONYMOUS_ID", account, "ANONYMOUS_AUTHCODE", "0")));
        expect(2114, new AnonymousRegisterTask(ctx, handler, bundle("ANONYMOUS_ID", account, "ANONYMOUS_AUTHCODE", u.get("authCode").getAsString())));
        assertEquals(u.get("msspId").getAsString(), mssp());
        assertEquals(mssp() + " 135 135", v("USER_MSSPID") + " " + v("USER_MOBILE") + " " + stored("_USER_PHONE"));
        // Saved so the check below can show that login replaced the token.
        String token = stored("_TOKEN");
        put("REQ_CODE", 1001);
        // 1001 logs in and ends with 2117; 1080, below, reports the user state and ends with 2110.
        expect(2117, new UserLoginTask(ctx, handler));
        assertNotEquals(token, stored("_TOKEN"));
        put("REQ_CODE", 1080);
        expect(2110, new UserLoginTask(ctx, handler));
        assertEquals("0", v("USER_STATE_CODE"));
        certify(); // an enterprise account ("ENA_") takes its name from the certificate
        assertEquals("Chen Qi", stored("_USER_NAME"));

        // Pointing CURRENT_MSSP_ID at USR_0, an id the server does not know, sends both codes down
        // the failing path. 1080 still ends with 2110 but reports E_USER as the state, while 1001
        // fails outright.
        PrefUtil.putString(ctx, "CURRENT_MSSP_ID", "USR_0");
        put("REQ_CODE", 1080);
        expect(2110, new UserLoginTask(ctx, handler));
        assertEquals(MsspServer.E_USER, v("USER_STATE_CODE"));
        put("REQ_CODE", 1001);
        fails(MsspServer.E_USER, new UserLoginTask(ctx, handler));
    }

    /**
     * CertRequestTask stores both certificates and hands the PIN on (2116); FingerPinTask keeps the PIN under the
     * account's keystore key (2022); wrong PINs lock the key, which SignInitTask reports; ReactiveTask resets it.
     */
    @Test
    public void certificatesPinAndLock() throws Exception {
        register();
        certify();
        // After the fixture's register and certify, the PIN 111111 is passed on and the privacy
        // flag is stored as true.
        assertEquals("111111 true", v("USER_PIN") + " " + stored("_PRIVACY_READ_STATUS"));
        // Each certificate is stored as Base64. ISO-8859-1 maps each byte to one character, so the
        // msspId can be found as text inside the bytes.
        for (String cert : new String[]{"_RSA_SIGN_CERT", "_SM2_SIGN_CERT"})
            assertTrue(new String(Base64.getDecoder().decode(stored(cert)), StandardCharsets.ISO_8859_1).contains(mssp()));

        // Registers the provider only if it is absent, because the lookups below ask for
        // AndroidKeyStore by name.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        expect(2022, new FingerPinTask(ctx, handler, mssp(), "111111"));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key's alias is mytestkey followed by the msspId.
        Key key = ks.getKey("mytestkey" + mssp(), null);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // The IV and the ciphertext are stored as hex. Decrypting with the account key must give
        // back the PIN, which proves FingerPinTask encrypted it under that key.
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Hex.decode(stored("_FINGER_IV"))));
        assertEquals("111111", new String(c.doFinal(Hex.decode(stored("_FINGER_ENC_RESULT")))));

        server.maxPinTries = 1; // the first wrong PIN locks
        // The wrong PIN fails, and the returned message mentions the lock.
        assertTrue(fails("0x12200000", new FingerPinTask(ctx, handler, mssp(), "222222")).contains("locked"));
        server.maxPinTries = 5;
        // The lock also clears the stored encrypted PIN.
        assertEquals("", stored("_FINGER_ENC_RESULT"));
        // SignInitTask now refuses, with a message that starts with 密钥已冻结.
        assertTrue(fails("0x12200000", new SignInitTask(ctx, handler, mssp())).startsWith("密钥已冻结"));

        // An empty result from run means ReactiveTask reported no failure.
        assertTrue(run(new ReactiveTask(ctx)).isEmpty());
        expect(2118, new SignInitTask(ctx, handler, mssp())); // reactivated: the key is no longer frozen
    }
}
