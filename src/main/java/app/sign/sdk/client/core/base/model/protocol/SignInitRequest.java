/*
 * Starts a sign job for one msspId, with the token inherited.
 */
package app.sign.sdk.client.core.base.model.protocol;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

public class SignInitRequest extends BaseRequest {
    private String msspId;

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }
}
