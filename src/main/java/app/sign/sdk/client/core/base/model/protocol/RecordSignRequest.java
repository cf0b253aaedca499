/*
 * Reports sign records for one msspId and certificate.
 */
package app.sign.sdk.client.core.base.model.protocol;

import app.sign.sdk.client.core.base.model.bean.SignRecord;
import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

import java.util.ArrayList;
import java.util.List;

public class RecordSignRequest extends BaseRequest {
    private String msspId;
    private String cert;
    /**
     * Starts as an empty list and has no setter; callers add records through getRecords().
     */
    private List<SignRecord> records = new ArrayList<>();

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    /**
     * Returns the live list, so changes made through it go into the request.
     */
    public List<SignRecord> getRecords() {
        return records;
    }
}
