/*
 * A mutable record of one signature: its algorithm, hash, signature value, certificate, timestamp
 * and file id.
 */
package sdk.lib.security.sign.client.core.bean.model;

import java.util.UUID;

/** An offline signature kept on the device until it is reported to the server. */
public class LocalSignFile {
    private String signAlgo;
    private String hash;
    private String signature;
    private String cert;
    /**
     * Stays 0 until setTimestamp is called.
     */
    private long timestamp;
    /**
     * Every new instance gets a random UUID. There is no setter, so this id can identify one
     * stored signature.
     */
    private String fileId = UUID.randomUUID().toString();

    public String getSignAlgo() {
        return signAlgo;
    }

    public void setSignAlgo(String signAlgo) {
        this.signAlgo = signAlgo;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFileId() {
        return fileId;
    }
}
