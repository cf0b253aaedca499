/*
 * Request carrying only BaseRequest's token and version.
 */
package app.sign.sdk.client.core.base.model.protocol;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

public class ChallengeRequest extends BaseRequest {
}
