/*
 * Finish reply echoing the job id and the item list.
 */
package app.model.message;

import app.signet.model.data.SignDataItem;

import java.util.List;

public class SignDataFinishResponse extends BaseResponse {
    private String signDataJobId;
    private List<SignDataItem> signDataList;

    public String getSignDataJobId() {
        return signDataJobId;
    }

    /**
     * Returns the list as received, or null when the reply had none.
     */
    public List<SignDataItem> getSignDataList() {
        return signDataList;
    }
}
