/*
 * Anonymous registration reply with the same four fields as ActiveDeviceResponse, in a separate
 * type.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import app.model.message.BaseResponse;

public class AnonRegResponse extends BaseResponse {
    private String msspId;
    private String appPolicy;
    private String mobile;
    private String token;

    public String getMsspId() {
        return msspId;
    }

    public String getAppPolicy() {
        return appPolicy;
    }

    public String getMobile() {
        return mobile;
    }

    public String getToken() {
        return token;
    }
}
