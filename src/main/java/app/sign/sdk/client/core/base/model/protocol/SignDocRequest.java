/*
 * Sends one document signature, with token and version inherited.
 */
package app.sign.sdk.client.core.base.model.protocol;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;
import cn.org.bjca.signet.component.core.util.StringUtil;

public class SignDocRequest extends BaseRequest {
    /** The signature, Base64 on the wire. */
    private String data;
    private String docId;

    /**
     * Encodes the bytes to Base64 when the value is set, so the raw bytes are not kept.
     */
    public void setData(byte[] data) {
        this.data = StringUtil.base64Encode(data);
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }
}
