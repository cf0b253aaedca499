/*
 * One seal's name and image; these field names become the JSON keys of the serialized seal total.
 */
package sdk.lib.security.sign.client.core.bean.model;

public class SealItem {
    private String sealName;
    private String sealImage;

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public void setSealImage(String sealImage) {
        this.sealImage = sealImage;
    }
}
