/*
 * Hashes a PIN with SHA-256 over its UTF-8 bytes and encodes the digest with StringUtil.encode.
 */
package app.codec;

import cn.org.bjca.signet.component.core.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The PIN as the server gets it: lowercase hex of SHA-256 over its UTF-8 bytes. */
public class StringEncoder {

    public static String encode(String pin) {
        try {
            // A null pin throws NullPointerException at getBytes; the same PIN always gives the
            // same string.
            return StringUtil.encode(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
