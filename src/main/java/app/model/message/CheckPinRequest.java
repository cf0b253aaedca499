/*
 * PIN check body; token and version come from BaseRequest.
 */
package app.model.message;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

public class CheckPinRequest extends BaseRequest {
    /**
     * StringEncoder.encode produces the PIN in the form the server gets.
     */
    private String pin;

    public void setPin(String pin) {
        this.pin = pin;
    }
}
