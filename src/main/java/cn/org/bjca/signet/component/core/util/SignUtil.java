package cn.org.bjca.signet.component.core.util;

import android.content.Context;

import java.security.PrivateKey;
import java.util.List;

import app.signet.model.data.SignDataItem;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;

/**
 * Signatures with the COORDINATION keys (CoordinationUtil): SHA256withRSA (or the job's "...withRSA") or
 * SM3withSM2, by the job's algorithm and usage.
 */
public class SignUtil {

    /** Signs each item's data (Base64) and puts the Base64 signature on it as signResult; a wrong PIN fails. */
    public static void signDataList(Context context, List<SignDataItem> items, String algorithm, String usage, String userId, String msspId, String pin) throws ServiceException {
        try {
            PrivateKey key = CertRequestUtil.loadKey(context, msspId, CoordinationUtil.keyName(algorithm, usage), pin);
            for (SignDataItem item : items) {
                item.setSignResult(StringUtil.base64Encode(CertRequestUtil.sign(key, algorithm, CertRequestUtil.decode(item.getData()))));
            }
        } catch (Exception e) {
            throw CertRequestUtil.fail(e);
        }
    }

    /**
     * Signs the document data (Base64) with the SIGN key of the algorithm and returns the signature. No PIN
     * is passed: the key is opened with the PIN the flow left in objectValues USER_PIN.
     */
    public static byte[] sign(Context context, String algorithm, String cert, String data, String msspId) throws ServiceException {
        try {
            Object pin = BaseResultFactory.objectValues.get("USER_PIN");
            if (pin == null) {
                throw new ServiceException("no PIN");
            }
            PrivateKey key = CertRequestUtil.loadKey(context, msspId, CoordinationUtil.keyName(algorithm, "SIGN"), pin.toString());
            return CertRequestUtil.sign(key, algorithm, CertRequestUtil.decode(data));
        } catch (Exception e) {
            throw CertRequestUtil.fail(e);
        }
    }
}
