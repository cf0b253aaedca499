/*
 * Body for activating a device: the app id, a device-info map, and user or organisation details
 * with a user type.
 */
package app.model.message;

import app.model.entity.OrgInfo;
import app.model.entity.UserInfo;

import java.util.Map;

/**
 * Unlike the BaseRequest types, it carries no token or version.
 */
public class ActiveDeviceRequest {
    private String appId;
    /**
     * The map's keys are not fixed here; the caller decides them.
     */
    private Map<String, String> deviceInfo;
    private UserInfo userInfo;
    /**
     * Nothing here ties userType to which of userInfo and orgInfo gets filled.
     */
    private String userType;
    private OrgInfo orgInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceInfo(Map<String, String> deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setOrgInfo(OrgInfo orgInfo) {
        this.orgInfo = orgInfo;
    }
}
