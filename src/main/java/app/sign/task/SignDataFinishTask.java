/*
 * Finishes a signing job. It reloads the signing parameters cached by an earlier step, signs the
 * data items locally and sends the list to the server. REQ_CODE 1036 and 1050 read the add-sign
 * result; other codes read the sign-init result. Code 1050 then continues in LocalCertSyncTask on
 * a new task thread. Other codes merge the server's per-item results into the local list, publish
 * the certificate, job id and list in BaseResultFactory.objectValues, and send message 2020. A
 * ServiceException is sent to the handler.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

import app.common.StorageConstants;
import app.signet.model.data.SignDataItem;
import app.model.message.AddSignResponse;
import app.model.message.SignInitResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.model.message.SignDataFinishRequest;
import app.model.message.SignDataFinishResponse;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.SignUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;

import java.util.List;

public class SignDataFinishTask implements StorageConstants, Runnable {
	private Context context;
	/**
	 * extraData is passed both to the local signing call and, for code 1050, on to
	 * LocalCertSyncTask.
	 */
	private String extraData;
	private Handler handler;

	public SignDataFinishTask(Context context, String extraData, Handler handler) {
		this.context = context;
		this.extraData = extraData;
		this.handler = handler;

		DialogUtil.showLoading(context);
	}

	@Override
	public void run() {
		try {
			String msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");
			String token = PrefStore.getInstance(context).getValue(msspId, "_TOKEN");

			String signDataJobId = null;
			int funcCode = Integer.parseInt(String.valueOf(BaseResultFactory.objectValues.get("REQ_CODE")));
			List<SignDataItem> signDataItemList = null;
			String algorithm = null;
			String usage = null;
			String userCert = null;
			String userId = null;
			// Both branches fill the same five locals; only the cached JSON key and the response
			// type differ.
			if (funcCode != 1036 && funcCode != 1050) {
				SignInitResponse signInitResult = JsonUtil.fromJson(BaseResultFactory.stringValues.get("TEMP_SIGNINIT_RESULT"),
						SignInitResponse.class);
				signDataItemList = signInitResult.getSignDataList();
				algorithm = signInitResult.getAlgorithm();
				usage = signInitResult.getUsage();
				userId = signInitResult.getUserId();
				signDataJobId = signInitResult.getSignDataJobId();
			} else {
				AddSignResponse addSignResult = JsonUtil.fromJson(BaseResultFactory.stringValues.get("TEMP_ADD_SIGN_RESULT"),
						AddSignResponse.class);
				signDataItemList = addSignResult.getSignDataList();
				algorithm = addSignResult.getAlgorithm();
				usage = addSignResult.getUsage();
				userId = addSignResult.getUserId();
				signDataJobId = addSignResult.getSignDataJobId();
			}

			// The items are signed before the finish request is built, and that request carries
			// this same list object.
			SignUtil.signDataList(context, signDataItemList, algorithm, usage, userId, msspId, extraData);

			SignDataFinishRequest signDataFinishRequest = new SignDataFinishRequest();
			signDataFinishRequest.setVersion("2.0");
			signDataFinishRequest.setToken(token);
			signDataFinishRequest.setSignDataJobId(signDataJobId);
			signDataFinishRequest.setSignDataList(signDataItemList);
			SignDataFinishResponse signDataFinishResult = HttpUtil.post(context, "m2/signdatafinish", signDataFinishRequest, SignDataFinishResponse.class);
			if (!signDataFinishResult.getErrCode().equalsIgnoreCase("0"))
				throw new ServiceException(signDataFinishResult.getErrMsg());
			if (funcCode == 1050) {
				SignetCoreApiActivity.taskThread = new Thread(new LocalCertSyncTask(context, handler, signDataFinishResult.getSignDataJobId(), extraData));
				SignetCoreApiActivity.taskThread.start();
			} else {
				// The certificate key follows algorithm and usage. An algorithm containing "RSA"
				// with usage AUTH gives _RSA_AUTH_CERT, and any other usage gives _RSA_SIGN_CERT;
				// SM2 works the same way. Any other algorithm leaves the key empty.
				String certType = "";
				if (algorithm.contains("RSA"))
					certType = usage.equalsIgnoreCase("AUTH") ? "_RSA_AUTH_CERT" : "_RSA_SIGN_CERT";
				else if (algorithm.contains("SM2"))
					certType = usage.equalsIgnoreCase("AUTH") ? "_SM2_AUTH_CERT" : "_SM2_SIGN_CERT";
				userCert = PrefStore.getInstance(context).getValue(msspId, certType);
				BaseResultFactory.objectValues.put("USER_CERT", userCert);
				BaseResultFactory.objectValues.put("SIGN_DATA_JOB_ID", signDataFinishResult.getSignDataJobId());
				// Each local item is compared with every returned item and takes the sign result,
				// certificate and auth info from a returned item whose data id matches, ignoring
				// case. extInfo is copied only when the local one is empty. With 3 local and 3
				// returned items, this makes 9 comparisons.
				for (int i = 0; i < signDataItemList.size(); i++) {
					for (int j = 0; j < signDataFinishResult.getSignDataList().size(); j++) {
						if (signDataItemList.get(i).getDataId().equalsIgnoreCase(signDataFinishResult.getSignDataList().get(j).getDataId())) {
							signDataItemList.get(i).setSignResult(signDataFinishResult.getSignDataList().get(j).getSignResult());
							signDataItemList.get(i).setSignCert(signDataFinishResult.getSignDataList().get(j).getSignCert());
							signDataItemList.get(i).setAuthInfo(signDataFinishResult.getSignDataList().get(j).getAuthInfo());
							if (StringUtil.isEmpty(signDataItemList.get(i).getExtInfo())) {
								signDataItemList.get(i).setExtInfo(signDataFinishResult.getSignDataList().get(j).getExtInfo());
							}
						}
					}
				}
				BaseResultFactory.objectValues.put("SIGN_DATA_LIST", signDataItemList);
				CommonUtil.sendMessage(2020, null, handler);
			}
		} catch (ServiceException e) {
			CommonUtil.sendError(e, handler);
		}
	}
}
