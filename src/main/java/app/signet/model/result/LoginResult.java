/*
 * Login outcome on top of BaseResult: the certificate, the sign job id and a raw List of sign
 * data, all as plain get/set properties that the caller fills in.
 */
package app.signet.model.result;

import java.util.List;

public class LoginResult extends BaseResult {
    private String cert;
    private List signDataList;
    private String signJobId;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public List getSignDataList() {
        return signDataList;
    }

    public void setSignDataList(List signDataList) {
        this.signDataList = signDataList;
    }

    public String getSignJobId() {
        return signJobId;
    }

    public void setSignJobId(String signJobId) {
        this.signJobId = signJobId;
    }
}
