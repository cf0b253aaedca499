/*
 * User identity for ActiveDeviceRequest: name, card number and card type, set only.
 */
package app.model.entity;

public class UserInfo {
    private String name;
    private String cardNumber;
    private String cardType;

    public void setName(String name) {
        this.name = name;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
