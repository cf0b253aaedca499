/*
 * BaseResult extended with one settable MSSP id string.
 */
package app.signet.model.result;

public class IdCardResult extends BaseResult {
    private String msspId;

    public String getMsspId() {
        return msspId;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }
}
