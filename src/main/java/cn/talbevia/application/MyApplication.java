package cn.talbevia.application;

import android.app.Application;

import cn.talbevia.util.CrashHandler;

public class MyApplication extends Application {
    /** 下载的安装包与拍照图片的存放目录 */
    public static String CacheDir;

    @Override
    public void onCreate() {
        super.onCreate();
        CacheDir = getCacheDir().getAbsolutePath();
        CrashHandler.getInstance().init(this);
    }
}
