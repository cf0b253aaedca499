/*
 * Self-registration body: the app id and the user details, with no token.
 */
package app.model.message;

import app.model.entity.SelfRegUserInfo;

public class SelfRegRequest {
    private String appId;
    private SelfRegUserInfo userInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserInfo(SelfRegUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
