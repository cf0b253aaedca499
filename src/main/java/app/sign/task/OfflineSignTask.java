/*
 * Produces a signature on the device without a server call, checks it against the locally stored
 * certificate, and writes a record of it to external storage. run reads the algorithm, data type,
 * text and sign type from the bundle. It picks the certificate stored for the current MSSP ID by
 * algorithm family and purpose, and derives the hash the signature must match.
 * OfflineSignUtil.sign makes the signature from a key entry named after the certificate, and SM2
 * or raw RSA verification runs before anything is saved. The record is written as JSON in a
 * per-app, per-ID folder. Certificate and signature are then published under OFFLINE_CERT and
 * OFFLINE_SIGNATURE with message 2110.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.OfflineSignUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;
import sdk.lib.security.crypto.api.util.RsaPkcs1Verifier;
import sdk.lib.security.crypto.api.util.RsaUtil;
import sdk.lib.security.crypto.api.util.Sm2Verifier;
import sdk.lib.security.crypto.api.util.SignatureFactory;
import sdk.lib.security.crypto.impl.engine.gm.digest.sm3.Sm3Digest;
import sdk.lib.security.crypto.impl.provider.jce.MsspSecurityProvider;
import sdk.lib.security.sign.client.core.bean.model.LocalSignFile;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

public class OfflineSignTask implements Runnable {

    private Context context;
    private Handler handler;
    private Bundle bundle;
    private String signerId;

    static {
        // The static block registers this provider once, before any instance runs. The certificate
        // factory below requests a provider by the name "MSSP".
        Security.addProvider(new MsspSecurityProvider());
    }

    public OfflineSignTask(Context context, Handler handler, Bundle bundle, String signerId) {
        this.context = context;
        this.handler = handler;
        this.bundle = bundle;
        this.signerId = signerId;
        ContextHolder.init(context);
    }

    @Override
    public void run() {
        try {

            String signAlgo = bundle.getString("BUNDLE_KEY_ADD_SIGN_ALGO");
            String signDataType = bundle.getString("BUNDLE_KEY_ADD_SIGN_DATATYPE");
            String signText = bundle.getString("BUNDLE_KEY_OFFLINE_SIGN_TEXT");
            String signType = bundle.getString("BUNDLE_KEY_ADD_SIGN_TYPE");

            String msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");

            // The key is chosen by algorithm family and purpose, and RSA is tested first. For
            // example, an algorithm containing SM2 with type AUTH gives "_SM2_OFFLINE_AUTH_CERT",
            // and any other type gives the SIGN entry. An algorithm naming neither family leaves
            // the key empty.
            String certKey = "";
            if (signAlgo.contains("RSA")) {
                if (signType.equalsIgnoreCase("AUTH")) {
                    certKey = "_RSA_OFFLINE_AUTH_CERT";
                } else {
                    certKey = "_RSA_OFFLINE_SIGN_CERT";
                }
            } else if (signAlgo.contains("SM2")) {
                if (signType.equalsIgnoreCase("AUTH")) {
                    certKey = "_SM2_OFFLINE_AUTH_CERT";
                } else {
                    certKey = "_SM2_OFFLINE_SIGN_CERT";
                }
            }

            String base64Cert = PrefStore.getInstance(context).getValue(msspId, certKey);
            // A missing certificate stops the task with its own error code before any parsing or
            // signing.
            if (StringUtil.isEmpty(base64Cert)) {
                throw new ServiceException("0x14300001", "本地无证书");
            }

            Certificate clientCert = null;

            CertificateFactory cf;
            // Any parsing failure, including a provider lookup failure, is rewrapped so it takes
            // the ServiceException error path.
            try {
                cf = CertificateFactory.getInstance("X509", "MSSP");
                clientCert = cf.generateCertificate(new ByteArrayInputStream(StringUtil.base64Decode
                        (base64Cert)));
            } catch (Exception e) {
                throw new ServiceException(e.getMessage());
            }

            String signatureHash = "";
            // With data type HASH the caller's text is used as the hash directly. The verification
            // below Base64-decodes it, so it must already be Base64.
            if (signDataType.equalsIgnoreCase("HASH")) {
                signatureHash = signText;
            } else {
                try {
                    // An algorithm naming SM3 hashes the UTF-8 text together with the
                    // certificate's public key bytes, as SM2 signing binds the key into the
                    // digest. Other algorithms digest only the text with the name before "with",
                    // e.g. "SHA256" from "SHA256withRSA".
                    if (signAlgo.contains("SM3")) {
                        signatureHash = StringUtil.base64Encode(Sm3Digest.hashWithPublicKey
                                (signText.getBytes("utf-8"),
                                        Sm2Verifier.getPublicKeyBytes(clientCert.getPublicKey())));
                    } else {
                        signatureHash = StringUtil.base64Encode(SignatureFactory.digest
                                (signAlgo.split("with")[0], signText.getBytes("utf-8")));
                    }
                } catch (Exception e) {
                    throw new ServiceException(e.getMessage());
                }
            }

            String signature = "";
            try {
                // The signing entry is the certificate key with _CERT replaced by _RANDOM, e.g.
                // "_SM2_OFFLINE_SIGN_RANDOM", so each certificate entry pairs with one key entry.
                String key = certKey.replace("_CERT", "_RANDOM");
                signature = OfflineSignUtil.sign(context, signText, signAlgo, signType,
                        signerId, msspId, key);
                // check the fresh signature against the stored certificate before it is kept
                if (key.contains("SM2")) {

                    // SM2 verification checks the new signature against the hash computed above. A
                    // key entry that does not belong to the stored certificate fails here.
                    boolean verified = Sm2Verifier.verify(clientCert.getPublicKey(),
                            StringUtil.base64Decode(signature),
                            StringUtil.base64Decode(signatureHash));

                    if (!verified) {
                        throw new ServiceException("offlineSign SM2 verify signature error");
                    }
                } else if (key.contains("RSA")) {
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) clientCert.getPublicKey();
                    BigInteger modulus = rsaPublicKey.getModulus();
                    BigInteger exponent = rsaPublicKey.getPublicExponent();

                    // raw public-key operation, compared with the PKCS#1 encoded digest
                    BigInteger sig = RsaUtil.toBigInteger(StringUtil.base64Decode(signature));

                    // Raising the signature to the public exponent mod n recovers the encoded
                    // block. It is left-padded to the modulus length in bytes, (bitLength + 7) /
                    // 8, which is 256 for a 2048-bit key. That block is compared with the PKCS#1
                    // v1.5 padding of the DigestInfo built from the hash.
                    boolean verified = RsaPkcs1Verifier.matches(RsaUtil.toFixedLengthBytes(sig.modPow(exponent, modulus), (modulus
                            .bitLength() + 7) / 8), OfflineSignUtil
                            .padPkcs1(OfflineSignUtil.encodeDigestInfo(signAlgo.split("with")[0], StringUtil.base64Decode
                                    (signatureHash)), modulus.bitLength()));
                    if (!verified) {
                        throw new ServiceException("offlineSign RSA verify signature error");
                    }
                }
            } catch (Exception e) {
                // Every failure in this block, including the two verification errors thrown above,
                // is rewrapped with the same message.
                throw new ServiceException(e.getMessage());
            }

            LocalSignFile localSignFile = new LocalSignFile();
            localSignFile.setSignAlgo(signAlgo);
            localSignFile.setHash(signatureHash);
            localSignFile.setSignature(signature);
            localSignFile.setCert(base64Cert);
            // The timestamp is epoch milliseconds taken when the record is built.
            localSignFile.setTimestamp(new Date().getTime());

            String appId = PrefUtil.getString(context, "APP_ID");

            String localSignStr = JsonUtil.toJson(localSignFile);
            File file = null;
            FileOutputStream stream = null;
            try {

                // The path is external storage root, offline cache folder, app ID, the first nine
                // characters of the MSSP ID, then the record's file ID plus ".txt". An MSSP ID
                // shorter than nine characters throws here, and the catch turns that into a
                // ServiceException.
                String mediaPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + StorageConstants.offlineCacheDir + "/"
                        + appId + "/"
                        + msspId.substring(0, 9) + "/"
                        + localSignFile.getFileId() + ".txt";

                file = new File(mediaPath);
                // If the file already exists, createNewFile leaves it in place and the stream
                // below overwrites its content.
                file.createNewFile();

                stream = new FileOutputStream(file);
                stream.write(localSignStr.getBytes("utf-8"));

            } catch (Exception exp) {
                throw new ServiceException(exp.getMessage());

            } finally {
                // The stream is closed even after a failed write. A close failure also becomes
                // ServiceException and replaces any exception already being thrown.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception exp) {
                        throw new ServiceException(exp.getMessage());
                    }

                }
            }

            // Results are published only after the record file is written, so the handler never
            // receives a signature that was not saved.
            BaseResultFactory.initDefaults();
            BaseResultFactory.objectValues.put("OFFLINE_CERT", base64Cert);
            BaseResultFactory.objectValues.put("OFFLINE_SIGNATURE", signature);
            CommonUtil.sendMessage(2110, null, handler);

        } catch (ServiceException exp) {
            CommonUtil.sendError(exp, handler);
        }
    }
}
