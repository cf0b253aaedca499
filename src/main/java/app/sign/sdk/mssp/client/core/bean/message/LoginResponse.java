/*
 * Login reply with the token and a handwriting image string.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import app.model.message.BaseResponse;

public class LoginResponse extends BaseResponse {
    private String token;
    private String handwriteImg;

    public String getToken() {
        return token;
    }

    public String getHandwriteImg() {
        return handwriteImg;
    }
}
