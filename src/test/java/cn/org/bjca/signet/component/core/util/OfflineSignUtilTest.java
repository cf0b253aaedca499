package cn.org.bjca.signet.component.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.lib.security.crypto.api.util.RsaPkcs1Verifier;
import sdk.lib.security.crypto.api.util.RsaUtil;
import sdk.lib.security.crypto.api.util.SignatureFactory;
import sdk.lib.security.crypto.api.util.Sm2Verifier;
import sdk.lib.security.crypto.impl.engine.gm.digest.sm3.Sm3Digest;
import sdk.lib.security.crypto.impl.provider.jce.MsspSecurityProvider;

@RunWith(RobolectricTestRunner.class)
public class OfflineSignUtilTest {
    static final String MSSP_ID = "ENA_0001234567";
    final Context context = RuntimeEnvironment.getApplication();

    static byte[] unb64(String text) {
        return Base64.getDecoder().decode(text);
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    public void digestInfoAndPaddingMatchPkcs1() throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("abc".getBytes());
        assertEquals("3021300906052b0e03021a05000414" + Hex.toHexString(sha1),
                Hex.toHexString(OfflineSignUtil.encodeDigestInfo("SHA1", sha1)));
        // the JDK's own SHA256withRSA signature opens to the block padPkcs1 builds
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initSign(pair.getPrivate());
        jdk.update("abc".getBytes());
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        byte[] block = OfflineSignUtil.padPkcs1(OfflineSignUtil.encodeDigestInfo("SHA256",
                MessageDigest.getInstance("SHA-256").digest("abc".getBytes())), 1024);
        assertArrayEquals(RsaUtil.toFixedLengthBytes(new BigInteger(1, jdk.sign()).modPow(key.getPublicExponent(), key.getModulus()), 128), block);
        assertEquals("0001ffffffff", Hex.toHexString(block, 0, 6));
    }

    /** The checks OfflineSignTask makes on a fresh signature (hash as it computes it, then verify). */
    static boolean taskAccepts(String cert, String signAlgo, boolean hashData, String text, String signature) throws Exception {
        if (Security.getProvider("MSSP") == null) {
            Security.addProvider(new MsspSecurityProvider());
        }
        Certificate clientCert = CertificateFactory.getInstance("X509", "MSSP").generateCertificate(new ByteArrayInputStream(unb64(cert)));
        String hash = hashData ? text : b64(signAlgo.contains("SM3")
                ? Sm3Digest.hashWithPublicKey(text.getBytes("utf-8"), Sm2Verifier.getPublicKeyBytes(clientCert.getPublicKey()))
                : SignatureFactory.digest(signAlgo.split("with")[0], text.getBytes("utf-8")));
        if (signAlgo.contains("SM2")) {
            return Sm2Verifier.verify(clientCert.getPublicKey(), unb64(signature), unb64(hash));
        }
        RSAPublicKey key = (RSAPublicKey) clientCert.getPublicKey();
        BigInteger s = RsaUtil.toBigInteger(unb64(signature));
        return RsaPkcs1Verifier.matches(RsaUtil.toFixedLengthBytes(s.modPow(BigInteger.valueOf(65537L), key.getModulus()), (key.getModulus().bitLength() + 7) / 8),
                OfflineSignUtil.padPkcs1(OfflineSignUtil.encodeDigestInfo(signAlgo.split("with")[0], unb64(hash)), key.getModulus().bitLength()));
    }

    /** A certificate for the request, as m2/reqlocalcert gives one. */
    static String certify(String request) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", CertRequestUtil.BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair ca = generator.generateKeyPair();
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(unb64(request));
        assertEquals(new X500Name("C=CN,CN=Zhang San,UID=" + MSSP_ID), csr.getSubject());
        return b64(new X509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(CertRequestUtil.BC).build(ca.getPrivate())).getEncoded());
    }

    @Test
    public void offlineSignaturesPassTheTaskChecks() throws Exception {
        String dn = "C=CN;CN=Zhang San;UID=" + MSSP_ID;
        String rsaCert = certify(CertRequestUtil.createRsaRequest(context, dn, null, MSSP_ID, "_RSA_OFFLINE_SIGN_RANDOM", "111111"));
        String sm2Cert = certify(CertRequestUtil.createSm2Request(context, dn, null, MSSP_ID, "_SM2_OFFLINE_SIGN_RANDOM", "111111"));
        String sha1Hash = b64(MessageDigest.getInstance("SHA-1").digest("a hash".getBytes()));
        String sm3Hash = b64(MessageDigest.getInstance("SM3", CertRequestUtil.BC).digest("a hash".getBytes()));
        String[][] cases = {{"SHA256withRSA", "text to sign"}, {"SHA1withRSA", sha1Hash}, {"SM3withSM2", "text to sign"}, {"SM3withSM2", sm3Hash}};
        for (String[] c : cases) {
            boolean rsa = c[0].contains("RSA");
            boolean hashData = !c[1].equals("text to sign");
            String signature = OfflineSignUtil.sign(context, c[1], c[0], "SIGN", "111111", MSSP_ID, rsa ? "_RSA_OFFLINE_SIGN_RANDOM" : "_SM2_OFFLINE_SIGN_RANDOM");
            assertTrue(c[0] + hashData, taskAccepts(rsa ? rsaCert : sm2Cert, c[0], hashData, c[1], signature));
            assertFalse(c[0] + " changed", taskAccepts(rsa ? rsaCert : sm2Cert, c[0], false, "text to sign!", signature));
        }
    }
}
