package cn.org.bjca.signet.component.core.util;

/** Called as a request's result goes back to the app. */
public class SignetResultUtil {

    public static void onResultReturned() {
        DialogUtil.dismissLoading();
    }
}
