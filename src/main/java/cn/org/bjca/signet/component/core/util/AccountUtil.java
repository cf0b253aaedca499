package cn.org.bjca.signet.component.core.util;

import android.os.Handler;

import app.storage.PrefStore;

public class AccountUtil {

    /** Whether the account is a user registered on this device (the context is ContextHolder's). */
    public static boolean checkAccount(Handler handler, String account) {
        return ContextHolder.get() != null && PrefStore.getInstance(ContextHolder.get()).isUserValid(account);
    }
}
