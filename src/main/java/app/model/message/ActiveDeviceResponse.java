/*
 * Activation reply: errCode and errMsg plus the msspId, mobile, token and policy given to the
 * device.
 */
package app.model.message;

public class ActiveDeviceResponse extends BaseResponse {
    /**
     * The policy arrives as a raw string, not as an AppPolicy object.
     */
    private String appPolicy;
    private String msspId;
    private String mobile;
    private String token;

    public String getAppPolicy() {
        return appPolicy;
    }

    public String getMsspId() {
        return msspId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getToken() {
        return token;
    }
}
