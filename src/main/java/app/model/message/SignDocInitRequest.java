/*
 * Document-sign setup body; the token comes in through the constructor instead of a later setter.
 */
package app.model.message;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

public class SignDocInitRequest extends BaseRequest {
    private String docuId;
    private String docuImage;

    /**
     * There is no no-argument constructor, so every instance is built with a token.
     */
    public SignDocInitRequest(String token) {
        setToken(token);
    }

    public void setDocuId(String docuId) {
        this.docuId = docuId;
    }

    public void setDocuImage(String docuImage) {
        this.docuImage = docuImage;
    }
}
