/*
 * Response that adds one coordinationData string, exposed through a getter only, to the fields of
 * BaseResponse.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import app.model.message.BaseResponse;

public class UserActiveResponse extends BaseResponse {
    private String coordinationData;

    public String getCoordinationData() {
        return coordinationData;
    }
}
