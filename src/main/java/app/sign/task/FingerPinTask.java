/*
 * Enrolls a PIN for fingerprint unlock on a worker thread. It encrypts the PIN with an AES key
 * from the Android keystore and stores the IV and ciphertext per account in PrefStore. It then
 * asks the server at m2/checkpin to verify a hash of the PIN, sending the account's stored token
 * with it. Because the stored values are written before the server answers, a rejection clears
 * them again. Success reaches the handler as message 2022; any exception, the rejection included,
 * goes through CommonUtil.sendError.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import app.codec.StringEncoder;
import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.model.message.CheckPinRequest;
import app.model.message.CheckPinResponse;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.AccountUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.CommonUtil;

public class FingerPinTask implements StorageConstants, Runnable {
    private Context context;
    private Handler handler;
    private String accountName;
    private String pin;

    public FingerPinTask(Context context, Handler handler, String accountName, String pin) {
        this.context = context;
        this.handler = handler;
        this.accountName = accountName;
        this.pin = pin;

        ContextHolder.init(context);
    }

    @Override
    public void run() {
        try {
            String pinHash = StringEncoder.encode(this.pin);
            AccountUtil.checkAccount(handler, accountName);


            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

            // An AndroidKeyStore instance must be loaded, here with a null parameter, before
            // getKey can read from it.
            ks.load(null);
            SecretKey key = (SecretKey) ks.getKey("mytestkey" + accountName, null);
            // Falls back to the alias without the account suffix; if neither alias exists, key
            // stays null and cipher.init throws, which ends in the catch below.
            if (key == null) {
                key = (SecretKey) ks.getKey("mytestkey", null);
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            // No IV was passed to init, so the cipher generated one; decryption needs that same
            // IV, which is why it is saved beside the ciphertext.
            byte[] ivBytes = cipher.getIV();
            String ivString = StringUtil.encode(ivBytes);
            PrefStore.getInstance(context).putValue(accountName, "_FINGER_IV", ivString);
            byte[] encryption = cipher.doFinal(pin.getBytes());
            String encryHex = StringUtil.encode(encryption);
            PrefStore.getInstance(context).putValue(accountName, "_FINGER_ENC_RESULT", encryHex);
            CheckPinRequest request = new CheckPinRequest();
            request.setPin(pinHash);

            String token = PrefStore.getInstance(context).getValue(accountName, "_TOKEN");
            request.setToken(token);
            request.setVersion("1.0");

            String requestJson = JsonUtil.toJson(request);
            CheckPinResponse response = HttpUtil.post(context, "m2/checkpin", requestJson, CheckPinResponse.class);
            // Any errCode other than "0", compared ignoring case, counts as a rejection.
            if (!response.getErrCode().equalsIgnoreCase("0")) {
                PrefStore.getInstance(context).putValue(accountName, "_FINGER_ENC_RESULT", "");
                PrefStore.getInstance(context).putValue(accountName, "_FINGER_IV", "");
                throw new ServiceException(response.getErrMsg());
            } else {
                CommonUtil.sendMessage(2022, null, handler);
            }
        } catch (Exception e) {
            CommonUtil.sendError(new ServiceException(e.getMessage()), handler);
        }
    }
}
