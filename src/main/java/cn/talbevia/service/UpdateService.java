/*
 * Downloads an APK from the URL in the start intent, shows progress in one notification, checks
 * the file with AppInfoUtils.computeSignature, then launches the package installer. onStartCommand
 * stores the URL and target file in static fields, posts the first notification and starts a
 * DownloadThread. That thread streams the file through downloadFile, which keeps rebuilding the
 * shared builder to move the bar, then reports message 0 or 1 to the handler. The handler either
 * turns the notification into a retry button that broadcasts to UpdateClickReceiver, or points it
 * at the install intent, starts that intent and stops the service. Every notify call uses the same
 * id, so each update replaces the last one.
 */
package cn.talbevia.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.talbevia.application.MyApplication;
import cn.talbevia.portal.R;
import cn.talbevia.util.AppInfoUtils;
import cn.talbevia.util.ServiceHolder;
import cn.talbevia.util.UpdateClickReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    /**
     * Shared by showProgressNotification, downloadFile on the worker thread and the handler;
     * downloadFile replaces it, so the handler edits whichever builder was made last.
     */
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    private Notification notification;
    DownloadThread downloadThread;
    /**
     * Null for the first notification, then the retry broadcast or the install activity set by the
     * handler; later builders reuse whatever is stored here.
     */
    private PendingIntent pendingIntent;
    private String appName;
    static  Context appContext;
    /**
     * Static, set by prepareApkFile and read by DownloadThread and by the install branch, so it
     * must be prepared before any download starts.
     */
    public static File apkFile;
    static String apkPath;


    /**
     * Made with the no-argument constructor while the service is created on the main thread, so
     * messages from DownloadThread are handled there. what 0 means failure, 1 means a verified
     * download.
     */
    private final Handler handler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {

            notification.flags = Notification.FLAG_AUTO_CANCEL;
            switch (msg.what) {
                case 0:
                    // On failure, tapping the notification broadcasts notification_clicked and
                    // UpdateClickReceiver restarts the download through ServiceHolder;
                    // FLAG_ONE_SHOT lets this pending intent fire only once.
                    Intent intent = new Intent(appContext, UpdateClickReceiver.class);
                    intent.setAction("notification_clicked");
                    pendingIntent = PendingIntent.getBroadcast(UpdateService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                    builder.setContentIntent(pendingIntent);
                    builder.setContentText("下载失败，点击重新下载");
                    notification = builder.build();
                    notificationManager.notify(R.layout.notification_progress, notification);
                    break;
                case 1:
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(UpdateService.appContext, UpdateService.appContext.getApplicationContext().getPackageName() + ".provider", apkFile);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(apkFile);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    }
                    Log.i("updateService", uri.toString());
                    // The same install intent backs the notification, so the user can still
                    // install by tapping it if the installer started below is dismissed.
                    pendingIntent = PendingIntent.getActivity(
                            UpdateService.this,
                            0,
                            installIntent,
                            0);
                    builder.setContentIntent(pendingIntent);
                    builder.setContentText("点击安装");
                    // Forces the bar to full, since downloadFile's 3-point steps stop at 99.
                    builder.setProgress(100, 100, false);
                    notification = builder.build();
                    notificationManager.notify(R.layout.notification_progress, notification);

                    // Only logs the permission state; installIntent is started whether or not it
                    // is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //先判断有没有权限
                        if (!getPackageManager().canRequestPackageInstalls()) {
                            Log.i("updateService", "无安装外部应用权限,点击通知栏通知可手动安装");
                        } else {
                            Log.i("updateService", "安装外部应用权限已开启");
                        }
                    }
                    startActivity(installIntent);
                    // Stopping runs onDestroy, which clears ServiceHolder.service, so any later
                    // retry broadcast does nothing.
                    stopSelf();
                    break;
            }
        }
    };

    private static String downloadUrl;

    /**
     * Points apkPath and apkFile at CacheDir/<appName>.apk, creating the directory and an empty
     * file if missing. Returns false only when createNewFile throws IOException; an existing file
     * is kept and later overwritten by downloadFile.
     */
    public static boolean prepareApkFile(String appName){
        try {
            File dir = new File(MyApplication.CacheDir);
            apkPath = dir + "/" + appName + ".apk";
            apkFile = new File(apkPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!apkFile.exists()) {
                apkFile.createNewFile();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Retry entry used by UpdateClickReceiver; it reuses the URL and file set by onStartCommand,
     * so it only works after a first start.
     */
    public void startDownload() {
        showProgressNotification();
        downloadThread = new DownloadThread();
        downloadThread.start();
    }

    @SuppressLint("NewApi")
    public void showProgressNotification() {
        // DEFAULT_ALL gives sound, vibration and lights for this first notice; setOngoing keeps it
        // from being swiped away.
        builder = new Notification.Builder(this)
                .setContentTitle(appName + " 升级")
                .setSmallIcon(R.drawable.icon)
                .setContentText("正在下载...")
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, so one keyed by the package name is
        // created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(getPackageName(), appName + " 升级", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(getPackageName());
        }
        notification = builder.build();
        notificationManager.notify(R.layout.notification_progress, notification);

    }

    @SuppressLint("NewApi")
    public long downloadFile(String path, String saveFile) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Asks for an uncompressed body so getContentLength matches the bytes actually read and
        // the percentage stays right.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // Is -1 when the server sends no length; the percentage below is then negative and only
        // the first chunk moves the bar.
        int max = conn.getContentLength();
        int responseCode = conn.getResponseCode();
        int downloadProgress = 0;	//下载进度
        int readLength = 0;			//读取进度
        //先测试url是否可用，不可用提示下载出错
        if (responseCode == 404) {
            // Only 404 is checked here; other error statuses (400 and up) make getInputStream
            // throw IOException, which ends the same way.
            throw new Exception("fail!");
        }

        InputStream is = conn.getInputStream();//获取下载文件的InputStream
        OutputStream os = new FileOutputStream(saveFile,false);
        byte[] buf = new byte[1024];
        int len;
        int flag = 0;
        // Rebuilt with setOnlyAlertOnce so the many progress updates don't alert again; on O it
        // reuses the channel id from showProgressNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new Notification.Builder(this)
                    .setContentTitle(appName + " 升级")
                    .setSmallIcon(R.drawable.icon)
                    .setContentText("正在下载...")
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setOnlyAlertOnce(true)
                    .setChannelId(getApplicationContext().getPackageName());
            NotificationChannel channel = new NotificationChannel(getApplicationContext().getPackageName(), appName + " 升级",NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }else {
            builder = new Notification.Builder(this)
                    .setContentTitle(appName + " 升级")
                    .setSmallIcon(R.drawable.icon)
                    .setContentText("正在下载...")
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setWhen(System.currentTimeMillis());
        }

        while ((len = is.read(buf)) != -1) {//写到本地
            os.write(buf, 0, len);
            readLength = readLength + len;
            //显示下载进度
            if (flag==0 || ((double)readLength*100/max-3 >= downloadProgress)) {
                // The first chunk always shows 3%; after that the bar moves 3 points once the
                // downloaded share reaches the shown value plus 3. For 1,000,000 bytes the second
                // step needs readLength of 60,000 (6 − 3 ≥ 3), and the last step is 99 at 990,000
                // bytes, since 102 would need more than 100%.
                downloadProgress = downloadProgress+3;
                Log.i("updateService","正在下载..."+downloadProgress+"%");
                    builder.setContentText("正在下载..." + downloadProgress +"%");
                    builder.setProgress(100, downloadProgress, false);
                    notification = builder.build();
                    notificationManager.notify(R.layout.notification_progress, notification);
            }
            flag = 1;
        }
        if (conn != null) {
            conn.disconnect();
        }

        is.close();
        os.close();
        return readLength;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference so UpdateClickReceiver won't call into a destroyed service.
        ServiceHolder.service = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = getApplicationContext();
        ServiceHolder.service = this;
        // A null intent starts nothing; the service only registers itself in ServiceHolder.
        if (intent != null){
            // DownloadThread clears this field on a bad signature or an exception, so a later
            // start command begins again; while a download runs, only a toast is shown.
            if (downloadThread == null){
                //初始化notification信息
                appName= appContext.getResources().getString(R.string.app_name);
                UpdateService.downloadUrl = intent.getStringExtra("downloadUrl");
                if (prepareApkFile(appName)){
                    showProgressNotification();
                    downloadThread = new DownloadThread();
                    downloadThread.start();
                }else{
                    Toast.makeText(this, "无法创建下载目录", Toast.LENGTH_SHORT).show();
                    this.stopSelf();
                }
            }else{
                Toast.makeText(this, "安装包已经在下载，请稍候...", Toast.LENGTH_SHORT).show();
            }
        }
        return  super.onStartCommand(intent, Service.START_REDELIVER_INTENT, startId);
    }
    /**
     * Runs downloadFile off the main thread and sends the handler one message: 1 when bytes were
     * written and computeSignature returns the expected fixed value or 0, otherwise 0. Clearing
     * downloadThread on a bad signature or exception lets onStartCommand start a fresh download.
     */
    private class DownloadThread extends Thread {
        @Override
        public void run() {
            Message message = new Message();
            try {
                if(downloadFile(downloadUrl,UpdateService.apkFile.toString()) > 0){
                    int signature = AppInfoUtils.computeSignature(apkPath);
                    Log.i("signature", signature +"");
                    switch(signature){
                        //签名值为预期值或0时安装，否则显示下载失败
                        case -1041668351:
                        case 0:
                            message.what = 1;
                            break;
                        default:
                            downloadThread = null;
                            message.what = 0;
                    }
                }else{
                    message.what = 0;
                }
                handler.sendMessage(message);
            } catch (Exception e) {
                downloadThread = null;
                e.printStackTrace();
                message.what = 0;
                handler.sendMessage(message);
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
