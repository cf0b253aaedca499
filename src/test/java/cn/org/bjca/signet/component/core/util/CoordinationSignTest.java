package cn.org.bjca.signet.component.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.sign.sdk.client.core.base.model.bean.CertEntry;
import app.signet.model.data.SignDataItem;
import f.a.a.b.a.a.error.ServiceException;

import com.google.gson.Gson;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoordinationSignTest {
    static final String MSSP_ID = "ENA_0001234567";
    static final String DN = "C=CN,CN=Zhang San,UID=" + MSSP_ID;
    final Context context = RuntimeEnvironment.getApplication();

    static CertEntry entry(String algorithm) {
        return new Gson().fromJson("{\"id\":\"e" + algorithm + "\",\"kind\":\"COORDINATION\",\"usage\":\"SIGN\",\"algorithm\":\""
                + algorithm + "\"}", CertEntry.class);
    }

    static List<SignDataItem> items(String... data) {
        SignDataItem[] items = new SignDataItem[data.length];
        for (int i = 0; i < data.length; i++) {
            items[i] = new Gson().fromJson("{\"dataId\":\"" + i + "\",\"data\":\""
                    + Base64.getEncoder().encodeToString(data[i].getBytes()) + "\"}", SignDataItem.class);
        }
        return Arrays.asList(items);
    }

    /** The request and the signed items verify with the key sent at m2/useractive. */
    @Test
    public void requestsAndSignaturesVerifyWithTheKeyParams() throws Exception {
        for (String algorithm : new String[] {"RSA", "SM2"}) {
            CertEntry entry = entry(algorithm);
            HashMap<String, String> params = new HashMap<>();
            CoordinationUtil.buildKeyParams(context, "user", "111111", MSSP_ID, params, entry);
            PublicKey key = KeyFactory.getInstance(algorithm.equals("RSA") ? "RSA" : "EC", CertRequestUtil.BC)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(params.get(entry.getId()))));

            HashMap<String, String> requests = new HashMap<>();
            CoordinationUtil.buildCertParams(context, MSSP_ID, "111111", DN, entry, requests);
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(requests.get(entry.getId())));
            assertTrue(algorithm, request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(CertRequestUtil.BC).build(key)));
            assertEquals(new X500Name(DN), request.getSubject());

            List<SignDataItem> list = items("first", "second");
            SignUtil.signDataList(context, list, algorithm, "SIGN", "user", MSSP_ID, "111111");
            for (int i = 0; i < list.size(); i++) {
                Signature verifier = Signature.getInstance(algorithm.equals("RSA") ? "SHA256withRSA" : "SM3withSM2", CertRequestUtil.BC);
                verifier.initVerify(key);
                verifier.update(i == 0 ? "first".getBytes() : "second".getBytes());
                assertTrue(algorithm + i, verifier.verify(Base64.getDecoder().decode(list.get(i).getSignResult())));
            }
        }
    }

    @Test
    public void wrongPinFails() throws Exception {
        CoordinationUtil.buildKeyParams(context, "user", "111111", MSSP_ID, new HashMap<String, String>(), entry("SM2"));
        List<SignDataItem> list = items("data");
        try {
            SignUtil.signDataList(context, list, "SM2", "SIGN", "user", MSSP_ID, "222222");
            fail();
        } catch (ServiceException e) {
            assertNull(list.get(0).getSignResult());
        }
    }
}
