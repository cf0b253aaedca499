/*
 * Removes the device with the given id, with the token inherited.
 */
package app.sign.sdk.mssp.client.core.bean.message;

public class RemoveDeviceRequest extends BaseRequest {
    private String deviceId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
