/*
 * Stand-in for the maker's crypto library (not served): SM3 over Z||M (GM/T 0009), Z built from the
 * default user id 1234567812345678, the sm2p256v1 curve and the signer's public key, via BouncyCastle.
 */
package sdk.lib.security.crypto.impl.engine.gm.digest.sm3;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;

public class Sm3Digest {
    private static final byte[] ID = "1234567812345678".getBytes();

    /** @param publicKey the uncompressed point 04||X||Y of the SM2 public key */
    public static byte[] hashWithPublicKey(byte[] data, byte[] publicKey) {
        X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
        ECPoint q = p.getCurve().decodePoint(publicKey).normalize();
        SM3Digest d = new SM3Digest();
        d.update((byte) (ID.length * 8 >> 8));
        d.update((byte) (ID.length * 8));
        d.update(ID, 0, ID.length);
        byte[][] parts = {p.getCurve().getA().getEncoded(), p.getCurve().getB().getEncoded(),
                p.getG().getAffineXCoord().getEncoded(), p.getG().getAffineYCoord().getEncoded(),
                q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded()};
        for (byte[] b : parts) {
            d.update(b, 0, b.length);
        }
        byte[] z = new byte[32];
        d.doFinal(z, 0);
        d.update(z, 0, z.length);
        d.update(data, 0, data.length);
        byte[] e = new byte[32];
        d.doFinal(e, 0);
        return e;
    }
}
