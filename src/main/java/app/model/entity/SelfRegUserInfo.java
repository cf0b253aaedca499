/*
 * User details sent in SelfRegRequest, with both card pictures given as ids.
 */
package app.model.entity;

public class SelfRegUserInfo {
    private String name;
    private String mobile;
    private String cardType;
    private String cardNumber;
    /**
     * The two pictures are held as id strings, not as image content.
     */
    private String posPicId;
    private String negPicId;

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setPosPicId(String posPicId) {
        this.posPicId = posPicId;
    }

    public void setNegPicId(String negPicId) {
        this.negPicId = negPicId;
    }
}
