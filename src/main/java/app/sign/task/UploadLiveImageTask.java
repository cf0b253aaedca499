/*
 * Sends a face image for the current user to the server on a worker thread. The image path left by
 * an earlier step in BaseResultFactory.stringValues is turned into Base64 JPEG text and posted
 * with the user's token. The handler gets message 2023 on success, or the error otherwise.
 */
package app.sign.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import cn.org.bjca.signet.component.core.util.ImageUtil;

import app.common.StorageConstants;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.model.message.BaseResponse;
import app.model.message.UploadLiveImageRequest;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;

public class UploadLiveImageTask implements StorageConstants, Runnable {
	private Context context;
	private Handler handler;

	public UploadLiveImageTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

		DialogUtil.showLoading(context);
	}

	@Override
	public void run() {
		try {
			// The path is read twice. readPictureDegree takes the rotation angle from it, and
			// decodeSampledBitmap loads it with a 1600 by 1600 target in RGB_565. The rotated
			// bitmap is then compressed at quality 70.
			String faceImagePath = BaseResultFactory.stringValues.get("TEMP_BESTFACE_PATH");
			// Rotate the sampled face image, compress it as JPEG and encode it as Base64
			String imageBase64 = StringUtil.base64Encode(ImageUtil.compressBitmap(ImageUtil.rotateBitmap(ImageUtil.readPictureDegree(faceImagePath),
					ImageUtil.decodeSampledBitmap(faceImagePath, 1600, 1600, Bitmap.Config.RGB_565)), Bitmap.CompressFormat.JPEG, 70));
			String msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");
			String token = PrefStore.getInstance(context).getValue(msspId, "_TOKEN");
			UploadLiveImageRequest uploadLiveImageRequest = new UploadLiveImageRequest();
			uploadLiveImageRequest.setImage(imageBase64);
			uploadLiveImageRequest.setToken(token);
			// Here the request object itself is passed to HttpUtil.post, not a JSON string as in
			// some other tasks.
			BaseResponse uploadLiveImageResult = HttpUtil.post(context, "m2/uploadliveimage", uploadLiveImageRequest,
					BaseResponse.class);
			if (!uploadLiveImageResult.getErrCode().equalsIgnoreCase("0"))
				throw new ServiceException(uploadLiveImageResult.getErrMsg());
			CommonUtil.sendMessage(2023, null, handler);

		} catch (ServiceException e) {
			CommonUtil.sendError(e, handler);

		}
	}

}
