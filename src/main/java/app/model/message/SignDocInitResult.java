/*
 * Sign-job reply plus the signer's certificate string.
 */
package app.model.message;

public class SignDocInitResult extends SignInitResponse {
    private String cert;

    public String getCert() {
        return cert;
    }
}
