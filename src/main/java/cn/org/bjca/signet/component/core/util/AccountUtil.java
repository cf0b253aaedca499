/*
 * Makes sure the device keystore holds an AES key for the account before other code encrypts with
 * it. checkAccount loads the AndroidKeyStore, looks up the alias built from the account, and
 * generates a key only when that alias is missing. Repeated calls therefore keep the first key.
 * Keystore and generator failures reach the caller as exceptions.
 */
package cn.org.bjca.signet.component.core.util;

import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

/** The account's key in the device keystore, which FingerPinTask encrypts the PIN with. */
public class AccountUtil {

    /** Makes the AES key "mytestkey" + account (CBC, PKCS7Padding) in the AndroidKeyStore unless it is there. */
    public static void checkAccount(Handler handler, String account) throws GeneralSecurityException, IOException {
        String alias = "mytestkey" + account;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with null parameters, before containsAlias can be
        // called.
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            generator.generateKey();
        }
    }
}
