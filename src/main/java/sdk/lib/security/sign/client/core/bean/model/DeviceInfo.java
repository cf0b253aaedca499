/*
 * Holds a device's name, id, mobile number and IMEI. It has setters only, so its fields are never
 * read by this class's own methods.
 */
package sdk.lib.security.sign.client.core.bean.model;

public class DeviceInfo {
    private String deviceName;
    private String id;
    private String mobile;
    private String imei;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
