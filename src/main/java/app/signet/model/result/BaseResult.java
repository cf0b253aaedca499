/*
 * Base of the result beans in this package: subclasses add their payload fields, while these two
 * fields report success or failure.
 */
package app.signet.model.result;

/** The error code and message every result carries ("0x00000000" / "成功" on success). */
public class BaseResult {
    private String errCode;
    private String errMsg;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
