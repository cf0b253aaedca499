/*
 * Submits a self-registration on a worker thread and, on success, chains into device activation.
 * The request uses the stored app id and values left in BaseResultFactory by earlier steps: name
 * and card number from stringCache, mobile from objectValues, and the two picture ids that
 * UploadIdCardTask stored in stringValues. A failure goes to the handler as an error.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.model.entity.SelfRegUserInfo;
import app.model.message.SelfRegRequest;
import app.model.message.SelfRegResponse;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

public class SelfRegTask implements StorageConstants, Runnable {

	private Context context;
	private Handler handler;

	public SelfRegTask(Context context, Handler handler, Bundle bundle) {
		this.context = context;
		this.handler = handler;

		DialogUtil.showLoading(context);
	}

	@Override
	public void run() {
		try {
			SelfRegRequest selfRegRequest = new SelfRegRequest();
			selfRegRequest.setAppId(PrefUtil.getString(context, "APP_ID"));
			SelfRegUserInfo userInfo = new SelfRegUserInfo();
			userInfo.setName(BaseResultFactory.stringCache.get("USER_NAME"));
			// String.valueOf turns a missing mobile into the text "null" rather than a null field.
			userInfo.setMobile(String.valueOf(BaseResultFactory.objectValues.get("USER_MOBILE")));
			userInfo.setCardType("SF");
			userInfo.setCardNumber(BaseResultFactory.stringCache.get("USER_ID_CARD_NUMBER"));
			userInfo.setPosPicId(BaseResultFactory.stringValues.get("TEMP_ID_POSPIC_FIELD"));
			userInfo.setNegPicId(BaseResultFactory.stringValues.get("TEMP_ID_NEGPIC_FIELD"));
			selfRegRequest.setUserInfo(userInfo);

			SelfRegResponse selfRegResponse = HttpUtil.post(context, "m2/selfreg", JsonUtil.toJson(selfRegRequest), SelfRegResponse.class);
			if (!selfRegResponse.getErrCode().equalsIgnoreCase("0"))
				throw new ServiceException(selfRegResponse.getErrMsg());

			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_KEY_ACTIVE_CODE", selfRegResponse.getActiveCode());
			// The returned active code is handed to a new ActiveDeviceTask, whose thread replaces
			// SignetCoreApiActivity.taskThread. This run then ends without messaging the handler
			// itself.
			SignetCoreApiActivity.taskThread = new Thread(new ActiveDeviceTask(context, handler, bundle));
			SignetCoreApiActivity.taskThread.start();

		} catch (ServiceException e) {
			CommonUtil.sendError(e, handler);

		}
	}
}
