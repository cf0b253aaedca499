/*
 * Registration reply giving msspId, phone, name, token and policy.
 */
package app.sign.sdk.client.core.base.model.protocol;

import app.model.message.BaseResponse;

public class RegisterResponse extends BaseResponse {
    private String msspId;
    /**
     * Named phone here, where other replies use mobile.
     */
    private String phone;
    private String name;
    private String token;
    private String policy;

    public String getMsspId() {
        return msspId;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getPolicy() {
        return policy;
    }
}
