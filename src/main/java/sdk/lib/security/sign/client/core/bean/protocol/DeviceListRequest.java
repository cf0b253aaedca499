/*
 * Adds nothing to BaseRequest; only its type tells this request apart.
 */
package sdk.lib.security.sign.client.core.bean.protocol;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

public class DeviceListRequest extends BaseRequest {
}
