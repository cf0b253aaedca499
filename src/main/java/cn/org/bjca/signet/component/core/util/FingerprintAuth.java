package cn.org.bjca.signet.component.core.util;

import android.os.CancellationSignal;

/** The pending fingerprint authentication, cancelled when its popup closes. */
public class FingerprintAuth {
    public static CancellationSignal cancellationSignal;
}
