/*
 * Completes a document signature. The document id and the init result are read from
 * BaseResultFactory.stringValues under TEMP_DOCU_ID and TEMP_SIGNDOC_INIT_RESULT, which must be
 * set before run. dataToSign is signed locally with SignUtil using the init result's algorithm and
 * certificate. The signature is then posted with the token to m2/signdocufinish. On success
 * USER_CERT and a one-item SIGN_DATA_LIST are published and message 2020 is sent.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.signet.model.data.SignDataItem;
import app.model.message.SignDocInitResult;
import app.sign.sdk.client.core.base.model.protocol.SignDocRequest;
import app.sign.sdk.client.core.base.model.protocol.SignDocResponse;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.SignUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SignDocumentTask implements Runnable, StorageConstants {

	private Context context;
	private Handler handler;
	private String dataToSign;
	private String msspId;

	public SignDocumentTask(Context context, String dataToSign,
			Handler callHandler) {

		this.context = context;
		this.handler = callHandler;
		this.dataToSign = dataToSign;
		// The current msspId is read once at construction, so a later change to CURRENT_MSSP_ID
		// does not affect this task.
		msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");
		ContextHolder.init(context);
	}

	@Override
	public void run() {
		try {
			String docId = BaseResultFactory.stringValues.get("TEMP_DOCU_ID");
			SignDocInitResult signinitResult = JsonUtil.fromJson(
					BaseResultFactory.stringValues.get("TEMP_SIGNDOC_INIT_RESULT"),
					SignDocInitResult.class);
			SignDocRequest signdocsRequest = new SignDocRequest();
			byte[] signature = SignUtil.sign(context,
					signinitResult.getAlgorithm(), signinitResult.getCert(), dataToSign, msspId);
			String token = PrefStore.getInstance(context).getValue(msspId, "_TOKEN");
			signdocsRequest.setToken(token);
			signdocsRequest.setData(signature);
			signdocsRequest.setDocId(docId);
			signdocsRequest.setVersion("2.0");
			SignDocResponse response = HttpUtil.post(context, "m2/signdocufinish",
					signdocsRequest, SignDocResponse.class);
			// A server failure sends 2111 without putting an error code or message into
			// BaseResultFactory.
			if (!response.getErrCode().equalsIgnoreCase("0")) {
				CommonUtil.sendMessage(2111, null,
						handler);
				return;
			}

			String keyType;
			// Uses contains, so any algorithm name with "RSA" in it, such as "SHA256withRSA",
			// selects _RSA_SIGN_CERT; everything else selects _SM2_SIGN_CERT.
			if (signinitResult.getAlgorithm().contains("RSA")) {
				keyType = "_RSA_SIGN_CERT";
			} else {
				keyType = "_SM2_SIGN_CERT";
			}
			String certvalue = PrefStore.getInstance(context).getValue(msspId,
					keyType);

			// USER_CERT comes from the stored certificate for that key type, while the list item
			// carries the certificate from the init result.
			BaseResultFactory.objectValues.put("USER_CERT", certvalue);
			List<SignDataItem> signdataList = new ArrayList<SignDataItem>();
			SignDataItem signDataItem = new SignDataItem();
			signDataItem.setDocId(docId);
			signDataItem.setCert(signinitResult.getCert());
			// The request carries the raw signature bytes, but the published item holds them
			// encoded with StringUtil.encode.
			signDataItem.setSignature(StringUtil.encode(signature));
			signdataList.add(signDataItem);
			BaseResultFactory.objectValues.put("SIGN_DATA_LIST", signdataList);
			CommonUtil.sendMessage(2020, null, handler);
			return;

		} catch (ServiceException ex) {
			CommonUtil.sendError(ex, handler);
			return;
		}
	}

}
