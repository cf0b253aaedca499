/*
 * Key state reply; both values are strings, lockTime included.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import app.model.message.BaseResponse;

public class KeyStateResponse extends BaseResponse {
    private String keyState;
    private String lockTime;

    public String getKeyState() {
        return keyState;
    }

    public String getLockTime() {
        return lockTime;
    }
}
