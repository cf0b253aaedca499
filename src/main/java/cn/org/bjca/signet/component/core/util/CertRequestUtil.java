/*
 * Creates certificate requests for key pairs generated on the device and keeps each private key
 * sealed in PrefStore. createRequest generates the pair, stores the encrypted private key under
 * the user and key name, and only then builds the request. saveKey and loadKey share one Base64
 * blob layout: salt, then IV, then the GCM ciphertext with its tag. Both derive the AES key from
 * the secret through secretKey. Every failure leaves as a ServiceException through fail.
 */
package cn.org.bjca.signet.component.core.util;

import android.content.Context;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;

/**
 * Key pairs and PKCS#10 requests for the keys made on the device. A private key is kept in the PrefStore
 * encrypted under a secret (the PIN): AES-GCM under a PBKDF2-SHA256 key, so a wrong secret fails to open it.
 */
public class CertRequestUtil {
    /**
     * One provider instance serves key generation, signing and AES-GCM; it is passed to each call
     * directly rather than registered.
     */
    static final Provider BC = new BouncyCastleProvider();
    /**
     * Shared by key generation and by the salts and IVs of every save.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Makes an RSA 2048 offline key pair, keeps its private key for msspId under keyName (an
     * "_..._OFFLINE_..._RANDOM" name) encrypted with secret, and returns the Base64 PKCS#10 request for dn
     * ("C=CN;CN=...;UID=..."). The seed is not used: the key comes from the platform's randomness.
     */
    public static String createRsaRequest(Context context, String dn, String seed, String msspId, String keyName, String secret) throws ServiceException {
        return createRequest(context, "RSA", dn, msspId, keyName, secret);
    }

    /** As createRsaRequest, with an SM2 key pair. */
    public static String createSm2Request(Context context, String dn, String seed, String msspId, String keyName, String secret) throws ServiceException {
        return createRequest(context, "SM2", dn, msspId, keyName, secret);
    }

    /**
     * Because the key is saved first, a request is only returned once its private key has been
     * stored.
     */
    private static String createRequest(Context context, String algorithm, String dn, String msspId, String keyName, String secret) throws ServiceException {
        KeyPair pair = generateKeyPair(algorithm);
        saveKey(context, msspId, keyName, pair.getPrivate(), secret);
        return request(dn, pair);
    }

    /** RSA 2048 when the algorithm names RSA, else SM2 (curve sm2p256v1). */
    static KeyPair generateKeyPair(String algorithm) throws ServiceException {
        try {
            KeyPairGenerator generator;
            // The match ignores case; any other name, SM2 for example, falls through to the EC
            // branch.
            if (algorithm.toUpperCase().contains("RSA")) {
                generator = KeyPairGenerator.getInstance("RSA", BC);
                generator.initialize(2048, RANDOM);
            } else {
                generator = KeyPairGenerator.getInstance("EC", BC);
                // SM2 keys are EC keys on the named SM2 curve, supplied by the Bouncy Castle
                // provider.
                generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
            }
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Base64 PKCS#10 request for the subject dn (RDNs split by "," or ";"), signed SHA256withRSA or SM3withSM2. */
    static String request(String dn, KeyPair pair) throws ServiceException {
        try {
            // For example, C=CN;CN=Name;UID=1 becomes C=CN,CN=Name,UID=1 before it is parsed.
            X500Name subject = new X500Name(BCStyle.INSTANCE, dn.replace(';', ','));
            // Any key that is not RSA, here the SM2 EC key, is signed with SM3withSM2.
            String algorithm = pair.getPrivate() instanceof RSAKey ? "SHA256withRSA" : "SM3withSM2";
            return StringUtil.base64Encode(new JcaPKCS10CertificationRequestBuilder(subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(pair.getPrivate())).getEncoded());
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Signs data with the job's algorithm when it names one ("SHA1withRSA"), else SHA256withRSA or SM3withSM2 by the key. */
    static byte[] sign(PrivateKey key, String algorithm, byte[] data) throws Exception {
        // For example, null or SM2 has no "with" and falls back to the default for the key type;
        // SHA1withRSA is used as given.
        if (algorithm == null || !algorithm.contains("with")) {
            algorithm = key instanceof RSAKey ? "SHA256withRSA" : "SM3withSM2";
        }
        Signature signature = Signature.getInstance(algorithm, BC);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    static void saveKey(Context context, String user, String keyName, PrivateKey key, String secret) throws ServiceException {
        try {
            // A fresh 16-byte salt and 12-byte IV on every save, so storing the same key twice
            // gives different blobs.
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
            // The 128 is the tag length in bits; loadKey must use the same value to open the blob.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(secret, salt), new GCMParameterSpec(128, iv));
            // Blob layout: bytes 0 to 15 hold the salt, bytes 16 to 27 the IV, and from byte 28
            // the encrypted PKCS#8 key followed by its 16-byte tag.
            byte[] sealed = org.bouncycastle.util.Arrays.concatenate(salt, iv, cipher.doFinal(key.getEncoded()));
            // putValue replaces any key already kept under this name for the user.
            PrefStore.getInstance(context).putValue(user, keyName, StringUtil.base64Encode(sealed));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** The private key kept under keyName; a wrong secret is a ServiceException. */
    static PrivateKey loadKey(Context context, String user, String keyName, String secret) throws ServiceException {
        try {
            String stored = PrefStore.getInstance(context).getValue(user, keyName);
            // A missing entry and an empty one both give this message, which differs from the PIN
            // error.
            if (stored == null || stored.length() == 0) {
                throw new ServiceException("no local key " + keyName);
            }
            byte[] sealed = decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
            // The salt is read from bytes 0 to 15 and the IV from bytes 16 to 27, the layout
            // saveKey writes.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(secret, Arrays.copyOf(sealed, 16)), new GCMParameterSpec(128, sealed, 16, 12));
            byte[] plain;
            try {
                // The ciphertext and tag start at byte 28, right after the salt and IV.
                plain = cipher.doFinal(sealed, 28, sealed.length - 28);
            } catch (AEADBadTagException e) {
                throw new ServiceException("PIN error");
            }
            // Parses the decrypted PKCS#8 bytes back into a private key of the stored type.
            return BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(plain));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /**
     * PBKDF2 with HMAC-SHA256, 10000 iterations and the blob's own salt gives a 256-bit AES key;
     * changing any of these makes keys already stored unreadable.
     */
    private static SecretKeySpec secretKey(String secret, byte[] salt) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(secret.toCharArray()), salt, 10000);
        return new SecretKeySpec(((KeyParameter) generator.generateDerivedParameters(256)).getKey(), "AES");
    }

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    static ServiceException fail(Exception e) {
        // A ServiceException passes through unchanged, so messages such as the PIN error survive;
        // any other exception keeps only its message text.
        return e instanceof ServiceException ? (ServiceException) e : new ServiceException(e.getMessage());
    }
}
