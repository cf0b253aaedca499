/*
 * One entry of a sign job, kept as a plain mutable bean with no checks on any value. dataId and
 * data can only be read here. signResult, signCert, authInfo and extInfo can be both read and
 * written. docId, cert and signature can only be set. Every field starts as null until a setter or
 * the code that builds the object fills it.
 */
package app.signet.model.data;

/** One item of a sign job: dataId and data (Base64) out, signResult / signCert back. */
public class SignDataItem {
    private String dataId;
    private String data;
    private String signResult;
    private String signCert;
    private String authInfo;
    private String extInfo;
    private String docId;
    private String cert;
    private String signature;

    public String getDataId() {
        return dataId;
    }

    public String getData() {
        return data;
    }

    public String getSignResult() {
        return signResult;
    }

    public void setSignResult(String signResult) {
        this.signResult = signResult;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(String authInfo) {
        this.authInfo = authInfo;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
