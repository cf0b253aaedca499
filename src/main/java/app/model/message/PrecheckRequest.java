/*
 * Pre-activation check body: app id, device id, activation code, user type and the ID-card data.
 */
package app.model.message;

import app.model.info.IdCardRequest;

/**
 * Carries no token, since it extends no BaseRequest.
 */
public class PrecheckRequest {
    private String appId;
    private String deviceId;
    private String activeCode;
    private String userType;
    /**
     * Serialised under the name userInfo, although its type is IdCardRequest.
     */
    private IdCardRequest userInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setActiveCode(String activeCode) {
        this.activeCode = activeCode;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUserInfo(IdCardRequest userInfo) {
        this.userInfo = userInfo;
    }
}
