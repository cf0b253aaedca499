package cn.org.bjca.signet.component.core.util;

import android.content.Context;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import app.sign.sdk.client.core.base.model.bean.CertEntry;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;

/**
 * The keys of the policy's COORDINATION entries: made on the device, certified by the server
 * (m2/useractive takes the public keys, m2/reqcert the requests).
 */
public class CoordinationUtil {

    /**
     * Makes the entry's key pair (RSA 2048 or SM2, by its algorithm), keeps it for msspId with the private
     * key encrypted under the PIN, and puts the Base64 SubjectPublicKeyInfo into params under the entry id.
     */
    public static void buildKeyParams(Context context, String userId, String pin, String msspId, HashMap<String, String> params, CertEntry entry) throws ServiceException {
        try {
            KeyPair pair = CertRequestUtil.generateKeyPair(entry.getAlgorithm());
            String name = keyName(entry.getAlgorithm(), entry.getUsage());
            String publicKey = StringUtil.base64Encode(pair.getPublic().getEncoded());
            CertRequestUtil.saveKey(context, msspId, name, pair.getPrivate(), pin);
            PrefStore.getInstance(context).putValue(msspId, name + "_PUBLIC", publicKey);
            params.put(entry.getId(), publicKey);
        } catch (Exception e) {
            throw CertRequestUtil.fail(e);
        }
    }

    /**
     * Puts a Base64 PKCS#10 request under the entry id into certReqMap: subject coordinationData (the DN the
     * server answered), signed by the entry's key, opened with the PIN.
     */
    public static void buildCertParams(Context context, String msspId, String pin, String coordinationData, CertEntry entry, HashMap<String, String> certReqMap) throws ServiceException {
        try {
            String name = keyName(entry.getAlgorithm(), entry.getUsage());
            PrivateKey privateKey = CertRequestUtil.loadKey(context, msspId, name, pin);
            PublicKey publicKey = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(
                    CertRequestUtil.decode(PrefStore.getInstance(context).getValue(msspId, name + "_PUBLIC"))));
            certReqMap.put(entry.getId(), CertRequestUtil.request(coordinationData, new KeyPair(publicKey, privateKey)));
        } catch (Exception e) {
            throw CertRequestUtil.fail(e);
        }
    }

    /** "_RSA_SIGN_KEY", "_SM2_AUTH_KEY", ...: named like the certificates ("_RSA_SIGN_CERT"). */
    static String keyName(String algorithm, String usage) {
        return "_" + (algorithm.toUpperCase().contains("RSA") ? "RSA" : "SM2") + "_" + ("AUTH".equalsIgnoreCase(usage) ? "AUTH" : "SIGN") + "_KEY";
    }
}
