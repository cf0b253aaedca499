/*
 * Stand-in for the maker's crypto library (not served): RSA number conversions.
 */
package sdk.lib.security.crypto.api.util;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public class RsaUtil {
    /** The bytes as an unsigned big-endian number. */
    public static BigInteger toBigInteger(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    /** The number as unsigned big-endian bytes, left-padded with zeros to length. */
    public static byte[] toFixedLengthBytes(BigInteger value, int length) {
        return BigIntegers.asUnsignedByteArray(length, value);
    }
}
