/*
 * Starts document signing for the current user with two server calls on a worker thread. It first
 * requests the user's key state and stops with an error if that call fails or the key is
 * PIN_LOCKED. Only then does it post the document id and image from the bundle. The init result is
 * cached as JSON in BaseResultFactory.stringValues, where SignDataFinishTask later reads it, and
 * the handler gets message 2118.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.common.StorageConstants;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;
import app.sign.sdk.mssp.client.core.bean.message.KeyStateRequest;
import app.sign.sdk.mssp.client.core.bean.message.KeyStateResponse;
import app.model.message.SignDocInitResult;
import app.model.message.SignDocInitRequest;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

public class SignDocInitTask implements StorageConstants, Runnable {
	private Context context;
	private Handler handler;
	private Bundle bundle;// 输入参数
	private String msspId;

	public SignDocInitTask(Context context, Handler handler, Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// The mssp id is read once at construction, so run works for the user who was current when
		// the task was created.
		msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");

		DialogUtil.showLoading(context);
	}

	@Override
	public void run() {
		try {
			String id = bundle.getString("BUNDLE_KEY_DOCU_ID");
			String image = bundle.getString("BUNDLE_KEY_DOCU_IMAGE");
			String token = PrefStore.getInstance(context).getValue(msspId, "_TOKEN");

			/** Step 1 check key state. */
			BaseRequest baseRequest = new KeyStateRequest();
			baseRequest.setToken(token);
			KeyStateResponse keyStateResponse = HttpUtil.post(context, "m2/getuserkeystate", baseRequest, KeyStateResponse.class);
			if (!keyStateResponse.getErrCode().equalsIgnoreCase("0"))
				throw new ServiceException(keyStateResponse.getErrMsg());
			if (keyStateResponse.getKeyState().equalsIgnoreCase("PIN_LOCKED"))
				throw new ServiceException("密钥已冻结,请 " + CommonUtil.formatTime(keyStateResponse.getLockTime()) + "后重试");

			/** Step 2 sign document init. */
			SignDocInitRequest signDocInitRequest = new SignDocInitRequest(token);
			signDocInitRequest.setDocuId(id);
			signDocInitRequest.setDocuImage(image);
			signDocInitRequest.setVersion("2.0");
			SignDocInitResult signDocInitResult = HttpUtil.post(context, "m2/signdocuinit", signDocInitRequest, SignDocInitResult.class);
			if (!signDocInitResult.getErrCode().equalsIgnoreCase("0"))
				throw new ServiceException(signDocInitResult.getErrCode(), signDocInitResult.getErrMsg());

			// The same JSON is stored under two keys. TEMP_SIGNINIT_RESULT is the key
			// SignDataFinishTask parses for request codes other than 1036 and 1050.
			BaseResultFactory.stringValues.put("TEMP_SIGNINIT_RESULT", JsonUtil.toJson(signDocInitResult));
			BaseResultFactory.stringValues.put("TEMP_SIGNDOC_INIT_RESULT", JsonUtil.toJson(signDocInitResult));
			BaseResultFactory.stringValues.put("TEMP_DOCU_ID", id);
			CommonUtil.sendMessage(2118, null, handler);

		} catch (ServiceException e) {
			CommonUtil.sendError(e, handler);
		}
	}
}
