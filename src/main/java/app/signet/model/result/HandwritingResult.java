/*
 * Handwriting outcome on top of BaseResult. It carries the sign job id, the certificate, an
 * optional signature-and-certificate pair in OfflineSignResult, and a raw List of sign data whose
 * element type is not fixed here. All of these are plain get/set properties with no checks.
 */
package app.signet.model.result;

import java.util.List;

public class HandwritingResult extends BaseResult {
    private OfflineSignResult offlineSignResult;
    private String signJobId;
    private String cert;
    private List signDataList;

    public OfflineSignResult getOfflineSignResult() {
        return offlineSignResult;
    }

    public void setOfflineSignResult(OfflineSignResult offlineSignResult) {
        this.offlineSignResult = offlineSignResult;
    }

    public String getSignJobId() {
        return signJobId;
    }

    public void setSignJobId(String signJobId) {
        this.signJobId = signJobId;
    }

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
}
