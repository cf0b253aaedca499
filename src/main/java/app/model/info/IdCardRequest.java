/*
 * ID-card data nested as userInfo in PrecheckRequest, with both card pictures as strings.
 */
package app.model.info;

public class IdCardRequest {
    /**
     * The names differ from SelfRegUserInfo (userName, positivePic, negativePic), so the two types
     * are not interchangeable on the wire.
     */
    private String userName;
    private String cardNumber;
    private String cardType;
    private String positivePic;
    private String negativePic;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setPositivePic(String positivePic) {
        this.positivePic = positivePic;
    }

    public void setNegativePic(String negativePic) {
        this.negativePic = negativePic;
    }
}
