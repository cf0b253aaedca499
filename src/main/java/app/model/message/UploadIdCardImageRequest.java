/*
 * ID-card head image upload body, with app id and card identity.
 */
package app.model.message;

/**
 * Extends no BaseRequest, so it carries no token or version.
 */
public class UploadIdCardImageRequest {
    private String appId;
    private String cardNumber;
    private String cardType;
    /**
     * headImage is a string; this type does not fix its encoding.
     */
    private String headImage;
    private String name;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public void setName(String name) {
        this.name = name;
    }
}
