/*
 * Fetches a signing challenge for the current user. The current msspId selects the stored token,
 * which is posted in a ChallengeRequest to m2/reqchallengesign. The serialized response is stored
 * in BaseResultFactory.stringValues under TEMP_ADD_SIGN_RESULT for a later step, and message 2118
 * is sent. A non-zero errCode is thrown as a ServiceException so that it takes the same sendError
 * path as local failures.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.sign.sdk.client.core.base.model.bean.AppPolicy;
import app.model.message.AddSignResponse;
import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;
import app.sign.sdk.client.core.base.model.protocol.ChallengeRequest;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

public class ChallengeSignTask implements Runnable, StorageConstants {

	private Context context;
	private Handler handler;

	public ChallengeSignTask(Context context, Handler handler) {

		this.context = context;
		this.handler = handler;
		ContextHolder.init(context);
	}

	@Override
	public void run() {
		try {
			String msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");
			AppPolicy policy = JsonUtil.fromJson(PrefUtil.getString(context, "APP_POLICY"), AppPolicy.class);
			BaseRequest request = new ChallengeRequest();
			String token = PrefStore.getInstance(context).getValue(msspId, "_TOKEN");
			request.setToken(token);
			String requestJson = JsonUtil.toJson(request);
			AddSignResponse response = HttpUtil.post(context, "m2/reqchallengesign",
					requestJson, AddSignResponse.class);
			// Only the exact errCode "0", ignoring case, counts as success.
			if (!response.getErrCode().equalsIgnoreCase("0")) {
				throw new ServiceException(response.getErrMsg());
			}
			BaseResultFactory.stringValues.put("TEMP_ADD_SIGN_RESULT", JsonUtil.toJson(response));
			CommonUtil.sendMessage(2118, null, handler);
			return;

		} catch (ServiceException ex) {
			CommonUtil.sendError(ex, handler);
			return;
		}
	}

}
