package cn.org.bjca.signet.component.core.util;

import android.content.Context;

/** Keeps the application context for helpers that are called without one. */
public class ContextHolder {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    static Context get() {
        return context;
    }
}
