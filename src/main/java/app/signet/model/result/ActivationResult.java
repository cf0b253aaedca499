/*
 * Outcome of an activation: the error code and message from BaseResult, plus the user's MSSP id,
 * name and mobile number as plain settable strings.
 */
package app.signet.model.result;

public class ActivationResult extends BaseResult {
    private String msspId;
    private String userName;
    private String mobile;

    public String getMsspId() {
        return msspId;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
