package cn.org.bjca.signet.component.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.security.Key;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilTest {
    /** FingerPinTask's use: the account's key encrypts the PIN (AES/CBC/PKCS7Padding); a second check keeps it. */
    @Test
    public void accountKeyServesFingerPinAndIsKept() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        AccountUtil.checkAccount(null, "alice");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("mytestkeyalice", null);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal("123456".getBytes());
        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");
        decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipher.getIV()));
        assertEquals("123456", new String(decrypt.doFinal(encrypted)));
        AccountUtil.checkAccount(null, "alice");
        assertSame(key, keyStore.getKey("mytestkeyalice", null));
    }
}
