/*
 * Precheck reply adding one userState string to errCode and errMsg.
 */
package app.model.message;

public class PrecheckResponse extends BaseResponse {
    private String userState;

    public String getUserState() {
        return userState;
    }
}
