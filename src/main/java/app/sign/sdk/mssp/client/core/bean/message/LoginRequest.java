/*
 * Login body for an app, device and msspId, sent without a token.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import java.util.Map;

/**
 * Extends no BaseRequest; LoginResponse supplies the token later requests use.
 */
public class LoginRequest {
    private String appId;
    private Map<String, String> deviceInfo;
    private String msspId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceInfo(Map<String, String> deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }
}
