/*
 * Self-registration reply; its activeCode is the code used later to activate.
 */
package app.model.message;

public class SelfRegResponse extends BaseResponse {
    private String activeCode;

    public String getActiveCode() {
        return activeCode;
    }
}
