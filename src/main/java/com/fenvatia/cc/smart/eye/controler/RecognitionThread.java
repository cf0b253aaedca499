/*
 * Runs one OCR pass on a background thread over a captured image buffer and reports the result to
 * the Handler by message code: 2 with the IdCardInfo as obj on success, 9 after 100 ms when a
 * photo yields nothing, and 3 when a non-photo frame yields nothing.
 */
package com.fenvatia.cc.smart.eye.controler;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.fenvatia.cc.smart.eye.vo.IdCardInfo;

/**
 * 线程
 * 
 */
public class RecognitionThread extends Thread {
	private Handler mHandler;
	private OcrManager ocrManager;
	private byte[] data = null;
	private String imgPath, imgPathHead;
	private Rect rect;
	private boolean isPhoto, isBlurOn = true;

	public RecognitionThread(Handler mHandler, byte[] data,
			OcrManager ocrManager, Rect rect, boolean isPhoto,
			boolean isBlurOn, String imgPath, String imgPathHead) {
		this.mHandler = mHandler;
		this.data = data;
		this.ocrManager = ocrManager;
		this.rect = rect;
		this.isPhoto = isPhoto;
		this.isBlurOn = isBlurOn;

		// Both path arguments must be non-null; an empty one leaves its field null, so
		// recognitionPhoto receives null rather than an empty string.
		if (imgPath.length() > 0)
			this.imgPath = imgPath;
		if (imgPathHead.length() > 0)
			this.imgPathHead = imgPathHead;

	}

	public void run() {

		Message message = mHandler.obtainMessage();

		IdCardInfo idCardInfo = ocrManager.recognitionPhoto(data, 2, rect, mHandler,
				isPhoto, isBlurOn, imgPath, imgPathHead);

		if (isPhoto) {
			if (idCardInfo == null) {
				mHandler.sendEmptyMessageDelayed(9, 100);
			} else {
				message.what = 2;
				message.obj = idCardInfo;
				mHandler.sendMessage(message);
			}
		} else {
			if (idCardInfo == null) {
				message.what = 3;
				mHandler.sendMessage(message);
			} else {
				// A non-photo result of type 6 ends the pass with no message, so the Handler hears
				// nothing for that frame.
				if (idCardInfo.getResultType() == 6) {
					// result type 6: no message is sent
				} else {
					message.what = 2;
					message.obj = idCardInfo;
					mHandler.sendMessage(message);
				}
			}
		}

	}
}
