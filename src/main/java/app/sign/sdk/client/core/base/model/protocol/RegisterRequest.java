/*
 * Registration body with a type, app id, activation code and device info.
 */
package app.sign.sdk.client.core.base.model.protocol;

import java.util.Map;

/**
 * Extends no BaseRequest, so no token is sent.
 */
public class RegisterRequest {
    private String type;
    private String appId;
    private String activeCode;
    private Map<String, String> deviceInfo;

    public void setType(String type) {
        this.type = type;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setActiveCode(String activeCode) {
        this.activeCode = activeCode;
    }

    public void setDeviceInfo(Map<String, String> deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
