package app.signet.model.result;

import java.util.List;

public class HandwritingResult {
    private String errCode;
    private String errMsg;
    private OfflineSignResult offlineSignResult;
    private String signJobId;
    private String cert;
    private List signDataList;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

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
