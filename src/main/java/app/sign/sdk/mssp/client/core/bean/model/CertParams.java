/*
 * Holds a user id and a user PIN, which can be read through getters only.
 */
package app.sign.sdk.mssp.client.core.bean.model;

public class CertParams {
    private String userId;
    private String userPin;

    public String getUserId() {
        return userId;
    }

    public String getUserPin() {
        return userPin;
    }
}
