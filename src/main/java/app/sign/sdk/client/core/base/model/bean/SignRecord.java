/*
 * One signing event, written only through its setters.
 */
package app.sign.sdk.client.core.base.model.bean;

public class SignRecord {
    private String signData;
    private String certType;
    /**
     * A long whose unit is whatever the caller passes; the field starts at 0 until it is set.
     */
    private long timestamp;
    /**
     * The signature is stored next to signData and certType.
     */
    private String signature;

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
