/*
 * Reactivation body naming the app, the device and the msspId; it carries no token.
 */
package app.model.message;

public class ReactiveRequest {
    private String appId;
    private String deviceId;
    private String msspId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }
}
