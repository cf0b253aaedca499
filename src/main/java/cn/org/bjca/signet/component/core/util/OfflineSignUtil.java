package cn.org.bjca.signet.component.core.util;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.util.BigIntegers;

import f.a.a.b.a.a.error.ServiceException;

/**
 * Offline signatures with the SOFT_CERT keys CertRequestUtil keeps under the "_..._OFFLINE_..._RANDOM" names.
 */
public class OfflineSignUtil {

    /**
     * Signs text with the key kept for msspId under keyName, opened with signerId (the secret it was kept
     * with), and returns the Base64 signature. The data type is not passed: a text that is the Base64 of a
     * hash of the digest's length is signed as that hash (HASH data), any other text is hashed first.
     * RSA: PKCS#1 v1.5 over the DigestInfo of signAlgo's digest (SHA1, SHA256); SM2: over SM3(Z||M), DER (r,s).
     */
    public static String sign(Context context, String text, String signAlgo, String signType, String signerId, String msspId, String keyName) throws ServiceException {
        try {
            PrivateKey key = CertRequestUtil.loadKey(context, msspId, keyName, signerId);
            String digest = signAlgo.split("with")[0];
            byte[] hash = hashOf(text, MessageDigest.getInstance(digest, CertRequestUtil.BC).getDigestLength());
            byte[] signature;
            if (keyName.contains("SM2")) {
                signature = hash == null ? CertRequestUtil.sign(key, "SM3withSM2", text.getBytes("utf-8"))
                        : sm2Sign(((ECPrivateKey) key).getS(), hash);
            } else {
                if (hash == null) {
                    hash = MessageDigest.getInstance(digest, CertRequestUtil.BC).digest(text.getBytes("utf-8"));
                }
                Signature rsa = Signature.getInstance("NONEwithRSA", CertRequestUtil.BC);
                rsa.initSign(key);
                rsa.update(encodeDigestInfo(digest, hash));
                signature = rsa.sign();
            }
            return StringUtil.base64Encode(signature);
        } catch (Exception e) {
            throw CertRequestUtil.fail(e);
        }
    }

    /** DER DigestInfo (PKCS#1) of a "SHA1" or "SHA256" hash. */
    public static byte[] encodeDigestInfo(String digest, byte[] hash) throws IOException {
        ASN1ObjectIdentifier oid;
        if (digest.replace("-", "").equalsIgnoreCase("SHA1")) {
            oid = OIWObjectIdentifiers.idSHA1;
        } else if (digest.replace("-", "").equalsIgnoreCase("SHA256")) {
            oid = NISTObjectIdentifiers.id_sha256;
        } else {
            throw new IllegalArgumentException("unsupported digest " + digest);
        }
        return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded(ASN1Encoding.DER);
    }

    /** EMSA-PKCS1-v1_5 block 00 01 FF..FF 00 digestInfo of (modulusBits + 7) / 8 bytes. */
    public static byte[] padPkcs1(byte[] digestInfo, int modulusBits) {
        int k = (modulusBits + 7) / 8;
        if (digestInfo.length > k - 11) {
            throw new IllegalArgumentException("modulus too short");
        }
        byte[] block = new byte[k];
        block[1] = 1;
        Arrays.fill(block, 2, k - digestInfo.length - 1, (byte) 0xFF);
        System.arraycopy(digestInfo, 0, block, k - digestInfo.length, digestInfo.length);
        return block;
    }

    private static byte[] hashOf(String text, int length) {
        try {
            byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
            return bytes.length == length && Base64.encodeToString(bytes, Base64.NO_WRAP).equals(text) ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** SM2 signature (GM/T 0003) over a given hash e. */
    private static byte[] sm2Sign(BigInteger d, byte[] hash) throws IOException {
        X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
        BigInteger n = p.getN();
        BigInteger e = new BigInteger(1, hash);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), CertRequestUtil.RANDOM);
            BigInteger r = e.add(p.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return StandardDSAEncoding.INSTANCE.encode(n, r, s);
            }
        }
    }
}
