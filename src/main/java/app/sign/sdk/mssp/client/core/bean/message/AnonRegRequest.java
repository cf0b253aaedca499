/*
 * Anonymous registration with an auth code, app id, and user and device info maps.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import java.util.Map;

public class AnonRegRequest extends BaseRequest {
    private String authCode;
    private String appId;
    /**
     * User details are a free map here, not a UserInfo object.
     */
    private Map<String, String> userInfo;
    private Map<String, String> deviceInfo;

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserInfo(Map<String, String> userInfo) {
        this.userInfo = userInfo;
    }

    public void setDeviceInfo(Map<String, String> deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
