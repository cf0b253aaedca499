package cn.talbevia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AppInfoUtils {

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 安装包签名证书的哈希值（同 android.content.pm.Signature.hashCode()），安装包未签名时为 0
     */
    public static int computeSignature(String apkPath) throws Exception {
        try (JarFile apk = new JarFile(apkPath)) {
            Enumeration<JarEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName().toUpperCase();
                if (name.startsWith("META-INF/") && (name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                    try (InputStream in = apk.getInputStream(apk.getEntry(name))) {
                        Iterator<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator();
                        if (certs.hasNext()) {
                            return Arrays.hashCode(certs.next().getEncoded());
                        }
                    }
                }
            }
        }
        return 0;
    }
}
