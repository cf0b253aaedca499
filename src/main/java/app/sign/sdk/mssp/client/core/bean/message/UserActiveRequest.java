/*
 * Request body that adds a PIN and a map of string parameters to the fields of BaseRequest, both
 * set through setters only.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import java.util.Map;

public class UserActiveRequest extends BaseRequest {
    private String pin;
    private Map<String, String> params;

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
