/*
 * Obtains offline certificates and then uploads queued offline signatures. For each SOFT_CERT
 * entry in the stored AppPolicy it builds a DN and an RSA or SM2 certificate request, keyed by
 * entry id. All requests go to m2/reqlocalcert in a single post, and each returned certificate is
 * stored in PrefStore under a key chosen by algorithm and usage. Next, each file in the offline
 * cache directory for this app and msspId is posted as a single signature record to
 * m2/recordlocalsigndata. Finally BaseResultFactory is reset with the user's details and message
 * 2110 is sent. Any failure aborts the sync through sendError.
 */
package app.sign.task;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.sign.sdk.client.core.base.model.bean.AppPolicy;
import app.sign.sdk.client.core.base.model.bean.CertEntry;
import sdk.lib.security.sign.client.core.bean.model.LocalSignFile;
import app.sign.sdk.client.core.base.model.bean.SignRecord;
import app.model.message.BaseResponse;
import app.sign.sdk.client.core.base.model.protocol.LocalCertListRequest;
import app.sign.sdk.client.core.base.model.protocol.LocalCertResponse;
import app.sign.sdk.client.core.base.model.protocol.RecordSignRequest;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.CertRequestUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalCertSyncTask implements Runnable, StorageConstants {

	private Context context;
	private Handler handler;
	/**
	 * userCode is sent as is in the certificate list request; secret is passed to every
	 * certificate request built.
	 */
	private String userCode;
	private String secret;

	public LocalCertSyncTask(Context context, Handler callHandler,
			String userCode, String secret) {

		this.context = context;
		this.handler = callHandler;
		this.userCode = userCode;
		this.secret = secret;
		ContextHolder.init(context);
	}

	@Override
	public void run() {
		try {
			String msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");
			LocalCertListRequest req = new LocalCertListRequest();
			req.setToken(PrefStore.getInstance(context).getValue(msspId, "_TOKEN"));
			req.setUserCode(userCode);
			AppPolicy policy = JsonUtil.fromJson(
					PrefUtil.getString(context, "APP_POLICY"), AppPolicy.class);
			List<CertEntry> certEntries = policy.getCertEntries();
			Map<String, String> map = new HashMap<String, String>();
			for (CertEntry entry : certEntries) {
				// With stored name N and msspId M, the DN is "C=CN;CN=N;UID=M".
				StringBuilder dn = new StringBuilder();
				dn.append("C=CN").append(";CN=")
						.append(PrefStore.getInstance(context).getValue(msspId, "_USER_NAME"))
						.append(";UID=").append(msspId);
				// Only SOFT_CERT entries get a request in the map; entries of other kinds send
				// nothing.
				if (entry.getKind().equalsIgnoreCase("SOFT_CERT")) {
					try {
						// Any algorithm other than RSA (ignoring case) takes the SM2 branch, and
						// any usage other than AUTH takes the SIGN key name.
						if (entry.getAlgorithm().equalsIgnoreCase("RSA")) {
							String random;
							if (entry.getUsage().equalsIgnoreCase("AUTH")) {
								random = "_RSA_OFFLINE_AUTH_RANDOM";
							} else {
								random = "_RSA_OFFLINE_SIGN_RANDOM";
							}
							String rsaRequest = CertRequestUtil.createRsaRequest(
									context, dn.toString(), entry.getSeed(),
									msspId, random, secret);
							map.put(entry.getId(), rsaRequest);
						} else {
							String random;
							if (entry.getUsage().equalsIgnoreCase("AUTH")) {
								random = "_SM2_OFFLINE_AUTH_RANDOM";
							} else {
								random = "_SM2_OFFLINE_SIGN_RANDOM";
							}
							String sm2Request = CertRequestUtil.createSm2Request(context,
									dn.toString(), entry.getSeed(), msspId, random,
									secret);
							map.put(entry.getId(), sm2Request);
						}
					} catch (Exception ex) {
						throw new ServiceException(ex.getMessage());
					}
				}
			}
			req.setCertSecrets(map);
			LocalCertResponse localCertResponse = HttpUtil.post(context,
					"m2/reqlocalcert", JsonUtil.toJson(req),
					LocalCertResponse.class);

			if (!localCertResponse.getErrCode().equalsIgnoreCase("0")) {
				throw new ServiceException(localCertResponse.getErrMsg());
			}

			// This loop repeats the first loop's algorithm and usage choice, so each returned
			// certificate lands under the _CERT key matching the _RANDOM key used for its request.
			for (CertEntry entry : certEntries) {
				if (!entry.getKind().equalsIgnoreCase("COORDINATION")) {
					if (entry.getKind().equalsIgnoreCase("SOFT_CERT")) {
						String keyType = null;
						if (entry.getAlgorithm().equalsIgnoreCase("RSA")) {
							if (entry.getUsage().equalsIgnoreCase("AUTH")) {
								keyType = "_RSA_OFFLINE_AUTH_CERT";
							} else {
								keyType = "_RSA_OFFLINE_SIGN_CERT";
							}
						} else {
							if (entry.getUsage().equalsIgnoreCase("AUTH")) {
								keyType = "_SM2_OFFLINE_AUTH_CERT";
							} else {
								keyType = "_SM2_OFFLINE_SIGN_CERT";
							}
						}
						String certvalue = localCertResponse
								.getCertMap().get(entry.getId());
						PrefStore.getInstance(context).putValue(msspId,
								keyType, certvalue);
					}
				}
			}

			// 将离线目录下的签名文件提交给服务器
			try {
				String appid = PrefUtil.getString(context, "APP_ID");
				String rootPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				// For example, an msspId of "1234567890AB" yields root + offlineCacheDir + "/" +
				// appid + "/123456789". An msspId shorter than 9 characters throws here, and the
				// outer catch turns that into a ServiceException.
				String dirPath = rootPath + offlineCacheDir + "/" + appid
						+ "/" + msspId.substring(0, 9);
				File fileDir = new File(dirPath);
				// Creating a missing directory leaves it empty, so the upload step is simply
				// skipped.
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				File[] files = fileDir.listFiles();
				if (files != null && files.length != 0) {
					RecordSignRequest recordsignRequest = new RecordSignRequest();
					recordsignRequest.setMsspId(msspId);
					for (File file : files) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
							byte[] buf = new byte[fis.available()];
							fis.read(buf);
							String result = new String(buf, "utf-8");
							LocalSignFile signFile = JsonUtil.fromJson(result,
									LocalSignFile.class);
							String userCert = recordsignRequest.getCert();
							// The certificate and token come from the first file only; every later
							// post reuses them.
							if (StringUtil.isEmpty(userCert)) {
								recordsignRequest.setCert(signFile.getCert());
								String token = PrefStore.getInstance(context).getValue(
										msspId, "_TOKEN");
								recordsignRequest.setToken(token);
							}
							SignRecord record = new SignRecord();
							record.setSignData(signFile.getHash());
							record.setCertType(signFile.getSignAlgo());
							record.setTimestamp(signFile.getTimestamp());
							record.setSignature(signFile.getSignature());
							// The record list is cleared on each pass, so each post carries
							// exactly one record.
							recordsignRequest.getRecords().clear();
							recordsignRequest.getRecords().add(record);
							BaseResponse response = HttpUtil.post(context,
									"m2/recordlocalsigndata", JsonUtil.toJson(recordsignRequest),
									BaseResponse.class);
							if (!response.getErrCode().equalsIgnoreCase("0")) {
								throw new ServiceException(response.getErrMsg());
							}
							// A file is deleted only after the server accepts it. After a failure,
							// files already sent are gone, while the failing file and those after
							// it stay for the next sync.
							file.delete();
						} catch (Exception ex) {
							// Any error in one file stops the loop over the remaining files.
							throw new ServiceException(ex.getMessage());
						} finally {
							if (fis != null) {
								fis.close();
							}
						}
					}
				}
			} catch (Exception ex) {
				throw new ServiceException(ex.getMessage());
			}

			// Wipes results left by earlier tasks before publishing this user's id, phone and
			// name.
			BaseResultFactory.clearAll();
			BaseResultFactory.objectValues.put("USER_MSSPID", msspId);
			BaseResultFactory.objectValues.put("USER_MOBILE",
					PrefStore.getInstance(context).getValue(msspId, "_USER_PHONE"));
			BaseResultFactory.objectValues.put("USER_NAME",
					PrefStore.getInstance(context).getValue(msspId, "_USER_NAME"));
			CommonUtil.sendMessage(2110, null,
					handler);
			return;

		} catch (ServiceException ex) {
			CommonUtil.sendError(ex, handler);
		}
	}

}
