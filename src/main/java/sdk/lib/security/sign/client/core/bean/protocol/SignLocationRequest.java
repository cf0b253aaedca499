/*
 * A BaseRequest that names a document by docuId and carries an extra parameter string. Both fields
 * are write-only.
 */
package sdk.lib.security.sign.client.core.bean.protocol;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

public class SignLocationRequest extends BaseRequest {
    private String docuId;
    private String extParam;

    public void setDocuId(String docuId) {
        this.docuId = docuId;
    }

    public void setExtParam(String extParam) {
        this.extParam = extParam;
    }
}
