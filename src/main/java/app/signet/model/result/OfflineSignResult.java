/*
 * A signature and a certificate as two settable strings; unlike the other results, this class
 * carries no error code.
 */
package app.signet.model.result;

public class OfflineSignResult {
    private String signature;
    private String cert;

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
}
