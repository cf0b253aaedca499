/*
 * Reply describing one sign job.
 */
package app.model.message;

import app.signet.model.data.SignDataItem;

import java.util.List;

/** A sign job as the server hands it out. */
public class SignInitResponse extends BaseResponse {
    /**
     * Every getter returns the field as received, so a member missing from the reply is null, and
     * the list is not copied.
     */
    private List<SignDataItem> signDataList;
    private String algorithm;
    private String usage;
    private String userId;
    /**
     * This id identifies the job in SignDataFinishRequest.
     */
    private String signDataJobId;

    public List<SignDataItem> getSignDataList() {
        return signDataList;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getUsage() {
        return usage;
    }

    public String getUserId() {
        return userId;
    }

    public String getSignDataJobId() {
        return signDataJobId;
    }
}
