/*
 * Returns the signed items of one job to the server, with token and version from BaseRequest.
 */
package app.model.message;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;
import app.signet.model.data.SignDataItem;

import java.util.List;

public class SignDataFinishRequest extends BaseRequest {
    /**
     * This must name the job the items came from, as given by SignInitResponse.
     */
    private String signDataJobId;
    private List<SignDataItem> signDataList;

    public void setSignDataJobId(String signDataJobId) {
        this.signDataJobId = signDataJobId;
    }

    public void setSignDataList(List<SignDataItem> signDataList) {
        this.signDataList = signDataList;
    }
}
