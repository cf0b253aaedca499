/*
 * Runs device activation for a user on a worker thread that prepares its own Looper. It builds the
 * request from the stored app id, the device info and the caller's bundle, then posts it. On
 * success it saves the returned policy, mssp id, phone, token and the user's name and card number
 * in preferences, PrefStore and BaseResultFactory, then sends message 2114 to the handler. The
 * error code 0x80001003 is either reported as an error or shown as a tip through ActivateTipTask.
 * Any other failure reaches the handler as a ServiceException.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

import app.common.StorageConstants;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.model.entity.OrgInfo;
import app.model.entity.UserInfo;
import app.model.message.ActiveDeviceRequest;
import app.model.message.ActiveDeviceResponse;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;

/**
 *
 * 设备激活
 */
public class ActivateDeviceTask implements StorageConstants, Runnable {
	/**
	 * context and handler are package-private so that ActivateTipTask can read them from its owner
	 * when it shows the tip dialog.
	 */
	Context context;
	Handler handler;
	private Bundle bundle;// 输入参数

	public ActivateDeviceTask(Context context, Handler handler, Bundle bundle) {
		this.bundle = bundle;
		this.context = context;
		this.handler = handler;

		DialogUtil.showLoading(context);
	}

	@Override
	public void run() {
		// This thread gets its own Looper. Looper.loop() at the end runs what was posted to it, then
		// ends, as the looper is quit first.
		Looper.prepare();

		try {
			ActiveDeviceRequest activateDeviceRequest = new ActiveDeviceRequest();
			activateDeviceRequest.setAppId(PrefUtil.getString(context, "APP_ID"));
			activateDeviceRequest.setDeviceInfo(CommonUtil.getDeviceInfo(context));
			UserInfo userInfo = new UserInfo();
			userInfo.setName(bundle.getString("BUNDLE_KEY_USER_NAME"));
			userInfo.setCardNumber(bundle.getString("BUNDLE_KEY_USER_CARDNUMBER"));
			userInfo.setCardType(bundle.getString("BUNDLE_KEY_CARD_TYPE"));
			activateDeviceRequest.setUserInfo(userInfo);
			// A non-empty organisation name makes the request ENTERPRISE and attaches it as
			// OrgInfo. A null or empty name leaves it PERSONAL with no org info.
			String entOrg = bundle.getString("BUNDLE_KEY_ENTER_ORG");
			if (StringUtil.isEmpty(entOrg))
				activateDeviceRequest.setUserType("PERSONAL");
			else {
				activateDeviceRequest.setUserType("ENTERPRISE");
				OrgInfo enterpriseOrg = new OrgInfo();
				enterpriseOrg.setOrgName(entOrg);
				activateDeviceRequest.setOrgInfo(enterpriseOrg);
			}

			ActiveDeviceResponse activateDeviceResult = HttpUtil.post(context, "m2/activedevice", JsonUtil.toJson(activateDeviceRequest), ActiveDeviceResponse.class);
			// Only an errCode equal to "0", in any case, counts as success. The mssp id returned
			// here becomes CURRENT_MSSP_ID and is the key under which PrefStore keeps this user's
			// phone, name, card number and token.
			if (activateDeviceResult.getErrCode().equalsIgnoreCase("0")) {
				PrefUtil.putString(context, "APP_POLICY", activateDeviceResult.getAppPolicy());
				PrefUtil.putString(context, "CURRENT_MSSP_ID", activateDeviceResult.getMsspId());
				BaseResultFactory.objectValues.put("USER_MSSPID", activateDeviceResult.getMsspId());
				BaseResultFactory.objectValues.put("USER_MOBILE", activateDeviceResult.getMobile());

				PrefStore.getInstance(context).addUser(activateDeviceResult.getMsspId());
				PrefStore.getInstance(context).putValue(activateDeviceResult.getMsspId(), "_USER_PHONE", activateDeviceResult.getMobile());
				PrefStore.getInstance(context).putValue(activateDeviceResult.getMsspId(), "_USER_NAME", bundle.getString("BUNDLE_KEY_USER_NAME"));
				PrefStore.getInstance(context).putValue(activateDeviceResult.getMsspId(), "_ID_CARD_NUM", bundle.getString("BUNDLE_KEY_USER_CARDNUMBER"));
				PrefStore.getInstance(context).putValue(activateDeviceResult.getMsspId(), "_TOKEN", activateDeviceResult.getToken());
				CommonUtil.sendMessage(2114, null, handler);
			} else if (activateDeviceResult.getErrCode().equalsIgnoreCase("0x80001003")) {
				DialogUtil.dismissLoading();
				// REQ_CODE is read from the shared map as text and parsed. If the key is absent,
				// the text is "null" and parseInt throws NumberFormatException.
				int reqCode = Integer.parseInt(String.valueOf(BaseResultFactory.objectValues.get("REQ_CODE")));
				// For request codes 1007 and 2202 this error goes to the handler with its code.
				// For any other code, the message is posted to the UI thread as a tip and run
				// returns at once.
				if (reqCode == 1007 || reqCode == 2202) {
					throw new ServiceException(activateDeviceResult.getErrCode(), activateDeviceResult.getErrMsg());
				} else {
					((SignetCoreApiActivity) context).runOnUiThread(new ActivateTipTask(this, activateDeviceResult));
					return;
				}
			} else {
				throw new ServiceException(activateDeviceResult.getErrMsg());
			}

		} catch (ServiceException e) {
			CommonUtil.sendError(e, handler);

		}
		Looper.myLooper().quitSafely();
		Looper.loop();
	}
}
