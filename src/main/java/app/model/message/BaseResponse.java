/*
 * Base of every reply type shown.
 */
package app.model.message;

/** Every answer carries errCode ("0" = success) and errMsg. */
public class BaseResponse {
    /**
     * errCode is a string, so test success with "0".equals(errCode), not ==.
     */
    private String errCode;
    private String errMsg;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
