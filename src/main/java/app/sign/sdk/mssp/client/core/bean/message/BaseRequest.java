/*
 * Token and version shared by the request types that extend it.
 */
package app.sign.sdk.mssp.client.core.bean.message;

/**
 * The fields can only be set; no getters are defined.
 */
public class BaseRequest {
    private String token;
    private String version;

    public void setToken(String token) {
        this.token = token;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
