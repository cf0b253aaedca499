/*
 * Document-sign reply carrying only errCode and errMsg.
 */
package app.sign.sdk.client.core.base.model.protocol;

import app.model.message.BaseResponse;

public class SignDocResponse extends BaseResponse {
}
