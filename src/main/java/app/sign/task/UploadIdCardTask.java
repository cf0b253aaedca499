/*
 * Uploads the user's ID card data on a worker thread with its own Looper, then starts
 * SignetStartTask. The two side images, held as Base64 in BaseResultFactory.stringCache, are
 * written to files in the app's files directory, passed to ImageUtil.compressImageFile and
 * uploaded one after the other for two file ids. A third call sends the card number, name and head
 * image. Any exception is wrapped and sent to the handler.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.util.ImageUtil;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.model.message.BaseResponse;
import app.model.message.UploadFileResponse;
import app.model.message.UploadIdCardImageRequest;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.FileUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;

public class UploadIdCardTask implements StorageConstants, Runnable {

	private Context context;
	private Handler handler;

	public UploadIdCardTask(Context context, Handler handler) {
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
			String filePathFirst = context.getFilesDir().getPath() + "/TEMP_USER_IDCARD_INFOSIDE.jpg";
			String filePathSecond = context.getFilesDir().getPath() + "/TEMP_USER_IDCARD_FLAGSIDE.jpg";
			// StringUtil.base64Decode turns each cached Base64 text into the bytes written to its
			// file.
			byte[] posBuf = StringUtil.base64Decode(BaseResultFactory.stringCache.get("USER_ID_CARD_INFOSIDE_IMGBASE64"));
			FileUtil.writeFile(posBuf, filePathFirst);
			byte[] negBuf = StringUtil.base64Decode(BaseResultFactory.stringCache.get("USER_ID_CARD_FLAGSIDE_IMGBASE64"));
			FileUtil.writeFile(negBuf, filePathSecond);
			ImageUtil.compressImageFile(filePathFirst);
			ImageUtil.compressImageFile(filePathSecond);
			UploadFileResponse uploadFileResponse = JsonUtil.fromJson(HttpUtil.uploadFile(context, "m2/uploadfile", filePathFirst), UploadFileResponse.class);
			// A null parse result and a code other than "0" both fail. The fixed fallback message
			// is used only when there is no response to take a message from.
			if (uploadFileResponse == null || !uploadFileResponse.getErrCode().equalsIgnoreCase("0")) {
				String message = "上传文件失败";
				if (uploadFileResponse != null)
					message = uploadFileResponse.getErrMsg();
				throw new ServiceException(message);
			}
			String archivesIdPositive = uploadFileResponse.getFileId(); // 身份证正面图片归档ID

			// The second upload reuses the same variable and the same checks for the flag-side
			// file.
			uploadFileResponse = JsonUtil.fromJson(HttpUtil.uploadFile(context, "m2/uploadfile", filePathSecond), UploadFileResponse.class);
			if (uploadFileResponse == null || !uploadFileResponse.getErrCode().equalsIgnoreCase("0")) {
				String message = "上传文件失败";
				if (uploadFileResponse != null)
					message = uploadFileResponse.getErrMsg();
				throw new ServiceException(message);
			}
			String archivesIdReverse = uploadFileResponse.getFileId(); // 身份证反面图片归档ID

			/** Upload ID card head image and holder info */
			UploadIdCardImageRequest uploadIdCardImageRequest = new UploadIdCardImageRequest();
			uploadIdCardImageRequest.setAppId(PrefUtil.getString(context, "APP_ID"));
			uploadIdCardImageRequest.setCardNumber(BaseResultFactory.stringCache.get("USER_ID_CARD_NUMBER"));
			uploadIdCardImageRequest.setCardType("SF");
			uploadIdCardImageRequest.setHeadImage(BaseResultFactory.stringCache.get("USER_ID_CARD_HEAD_IMGBASE64"));
			uploadIdCardImageRequest.setName(BaseResultFactory.stringCache.get("USER_NAME"));
			BaseResponse uploadIdCardImageResponse = HttpUtil.post(context, "m2/uploadidcardimage",
					JsonUtil.toJson(uploadIdCardImageRequest), BaseResponse.class);
			// The file ids are stored only after all three calls succeed, so a failure before this
			// point leaves the earlier TEMP_ID values in place.
			if (!uploadIdCardImageResponse.getErrCode().equalsIgnoreCase("0")) {
				throw new ServiceException(uploadIdCardImageResponse.getErrMsg());
			}

			// SelfRegTask later reads these two ids as the positive and negative picture ids.
			BaseResultFactory.stringValues.put("TEMP_ID_POSPIC_FIELD", archivesIdPositive);
			BaseResultFactory.stringValues.put("TEMP_ID_NEGPIC_FIELD", archivesIdReverse);

			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_KEY_USER_NAME", BaseResultFactory.stringCache.get("USER_NAME"));
			bundle.putString("BUNDLE_KEY_USER_CARDNUMBER", BaseResultFactory.stringCache.get("USER_ID_CARD_NUMBER"));
			bundle.putString("BUNDLE_KEY_CARD_TYPE", "SF");
			bundle.putString("BUNDLE_KEY_IDCARD_POSPIC_FIELD", archivesIdPositive);
			bundle.putString("BUNDLE_KEY_IDCARD_NEGPIC_FIELD", archivesIdReverse);
			// SignetStartTask receives the name, the card number, card type SF and both file ids.
			// Its thread replaces SignetCoreApiActivity.taskThread.
			SignetCoreApiActivity.taskThread = new Thread(new SignetStartTask(context, handler, bundle));
			SignetCoreApiActivity.taskThread.start();

		} catch (Exception e) {
			// Wrapping keeps only the message, so an exception without a message gives a
			// ServiceException whose message is null.
			CommonUtil.sendError(new ServiceException(e.getMessage()), handler);

		}
		Looper.myLooper().quitSafely();
		Looper.loop();
	}
}
