package cn.org.bjca.signet.component.core.util;

import java.io.File;

/** What a finished request leaves behind outside the result maps. */
public class RuntimeCache {

    /** Cancels a fingerprint authentication still pending. */
    public static void clearSession() {
        if (FingerprintAuth.cancellationSignal != null) {
            FingerprintAuth.cancellationSignal.cancel();
        }
        FingerprintAuth.cancellationSignal = null;
    }

    public static void clearRequest() {
        DialogUtil.dismissLoading();
    }

    /** Deletes the TEMP_* files (ID-card pictures) written in the app's files directory. */
    public static void clearTemp() {
        File[] files = ContextHolder.get() == null ? null : ContextHolder.get().getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("TEMP_")) {
                    file.delete();
                }
            }
        }
    }
}
