/*
 * Uploads a new handwritten seal image for the current user and records it locally once the server
 * accepts it. The token comes from PrefStore under the current mssp id. On success,
 * BaseResultFactory.initDefaults runs, the image is stored in objectValues and in PrefStore under
 * _HANDWRITE_IMG, and the handler gets message 2110.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import app.common.StorageConstants;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.model.message.BaseResponse;
import app.model.message.UpdateSealRequest;
import app.model.message.UpdateSealResponse;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

public class UpdateSealTask implements StorageConstants, Runnable {

	private String signature;// 签名字串
	private Context context;
	private Handler handler;

	/**
	 * signature is sent unchanged as the seal image and stored as it is after success.
	 */
	public UpdateSealTask(Context context, Handler handler, String signature) {
		this.context = context;
		this.handler = handler;
		this.signature = signature;

		DialogUtil.showLoading(context);
	}

	@Override
	public void run() {
		try {
			String msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");
			UpdateSealRequest updatePersonalSealRequest = new UpdateSealRequest();
			updatePersonalSealRequest.setToken(PrefStore.getInstance(context).getValue(msspId, "_TOKEN"));
			updatePersonalSealRequest.setSealImage(signature);
			// The request is sent already serialised to JSON and read back as UpdateSealResponse,
			// held through its BaseResponse type for the error check.
			BaseResponse updatePersonalSealResponse = HttpUtil.post(context, "m/updatepersonalseal", JsonUtil.toJson(updatePersonalSealRequest), UpdateSealResponse.class);
			if (!updatePersonalSealResponse.getErrCode().equalsIgnoreCase("0")) {
				throw new ServiceException(updatePersonalSealResponse.getErrMsg());
			}

			BaseResultFactory.initDefaults();
			BaseResultFactory.objectValues.put("USER_SIGN_IMAGE", signature);
			PrefStore.getInstance(context).putValue(msspId, "_HANDWRITE_IMG", signature);
			CommonUtil.sendMessage(2110, null, handler);

		} catch (ServiceException e) {
			e.printStackTrace();
			CommonUtil.sendError(e, handler);
		}
	}

}
