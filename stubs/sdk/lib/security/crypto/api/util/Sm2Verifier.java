/*
 * Stand-in for the maker's crypto library (not served): SM2 verification (GM/T 0003) of a DER (r,s)
 * signature over a hash the caller already computed, on BouncyCastle's curve arithmetic.
 */
package sdk.lib.security.crypto.api.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;

public class Sm2Verifier {
    /** The uncompressed point 04||X||Y of an SM2 public key. */
    public static byte[] getPublicKeyBytes(PublicKey key) {
        return SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
    }

    public static boolean verify(PublicKey key, byte[] signature, byte[] hash) throws IOException {
        X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
        BigInteger n = p.getN();
        BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(n, signature);
        BigInteger t = rs[0].add(rs[1]).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint q = p.getCurve().decodePoint(getPublicKeyBytes(key));
        ECPoint x = ECAlgorithms.sumOfTwoMultiplies(p.getG(), rs[1], q, t).normalize();
        return !x.isInfinity() && new BigInteger(1, hash).add(x.getAffineXCoord().toBigInteger()).mod(n).equals(rs[0]);
    }
}
