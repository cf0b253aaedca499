/*
 * Records uncaught exceptions before the previously installed handler runs. init installs the
 * singleton as the default handler. On a crash it gathers app version and Build fields into
 * extraInfo and joins them with the full stack trace. It then either writes crash.log to external
 * storage or passes the text to uploadCrash, depending on EnvironmentChecker.isEnvironmentOk. The
 * previous handler is called afterwards whenever one existed, so normal crash handling still
 * follows.
 */
package cn.talbevia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Map<String, String> extraInfo = new HashMap<>();
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Must run once, early, with a context; the saved previous handler is what uncaughtException
	 * chains to.
	 */
	public void init(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		handleException(throwable);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}

	private boolean handleException(Throwable throwable) {
		if (throwable == null){
			return false;
		}
		collectDeviceInfo(context);
		saveCrashLog(throwable);
		return true;
	}

	public void uploadCrash(String deviceDetail,String errorContent,String userTerminal){
        // The error type is the text before the first colon: "java.lang.IllegalStateException:
        // boom" gives "java.lang.IllegalStateException". With no colon, or one at index 0 or 1, it
        // stays empty.
        int endIndex = errorContent.indexOf(":");
        String errorType = "";
        if (endIndex > 1){
            errorType = errorContent.substring(0,endIndex);
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put("params[id]", "1456");
        data.put("params[param][app_id]", "YOUR_APP_ID");
        data.put("params[param][device_type]", "Android");
        data.put("params[param][user_imsil]", AppInfoUtils.getImsi(context));
        data.put("params[param][device_detail]", deviceDetail);
        data.put("params[param][error_content]", errorContent);
        data.put("params[param][error_type]", errorType);
        data.put("params[param][user_terminal]", userTerminal);
        data.put("params[param][remark]", "");


    }


	private String saveCrashLog(Throwable throwable) {
		StringBuffer sb = new StringBuffer();
		// Each collected field becomes a "key=value;" line; being a HashMap, the lines come out in
		// no fixed order.
		for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + ";\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		Throwable cause = throwable.getCause();
		// Appends each cause's trace after the top one, following getCause until it is null.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}

		printWriter.close();
		String errString = writer.toString();
		// When isEnvironmentOk returns false the log goes to a file; otherwise it goes to
		// uploadCrash with the MODEL field as the terminal name.
		if (!EnvironmentChecker.isEnvironmentOk(context)) {
			try {
				sb.append("error_content:" +errString);

				String fileName = "crash.log";

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String path = Environment.getExternalStorageDirectory().getPath()
							+ "/crash/" + context.getPackageName() + "/";
					File logParent = new File(path);
					if (!logParent.exists()) {
						logParent.mkdirs();
					}

					// Overwrites any earlier crash.log for this package. If external storage isn't
					// mounted nothing is written, but the file name is still returned.
					try (FileOutputStream fos = new FileOutputStream(path + fileName)) {
						fos.write(sb.toString().getBytes());
					}
				}

				return fileName;
			} catch (Exception e) {
				Log.e("CrashHandler", "an error occured while writing file...", e);
			}
		}else{
		    uploadCrash(sb.toString(),errString,extraInfo.get("MODEL"));
        }
		return null;
	}

	public void collectDeviceInfo(Context context) {
		PackageInfo packageInfo = AppInfoUtils.getPackageInfo(context);
		if (packageInfo != null) {
			String version = packageInfo.versionName;
			version = version == null ? "null" : version;
			String code = String.valueOf(packageInfo.versionCode);
			extraInfo.put("versionName", version);
			extraInfo.put("versionCode", code);
			extraInfo.put("datetime", dateFormat.format(new Date()));
		}
		// Copies every declared Build field by name, such as MODEL, which saveCrashLog reads
		// later. A field whose read or toString throws, for example a null value, is logged and
		// skipped.
		Field[] field = Build.class.getDeclaredFields();
		for (Field f : field) {
			try {
				f.setAccessible(true);
				extraInfo.put(f.getName(), f.get(null).toString());
				Log.d("CrashHandler", f.getName() + " : " + f.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler", "an error occured when collect crash info", e);
			}
		}
	}

}
