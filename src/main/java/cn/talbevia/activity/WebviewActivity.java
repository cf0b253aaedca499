/*
 * Hosts a web page in an X5 WebView and exposes a JavaScript bridge named "uniPlatform" whose
 * nativeFun splits a "type.action" service string and dispatches it to handleAppCall,
 * handleDeviceCall or handleGeolocationCall. Every answer is a JSON object passed to
 * runJsCallback, which calls the page's callback expression inside the WebView. Camera, scanner
 * and album requests store the success callback in jsCallbackId and answer later from
 * onActivityResult, matched by request code 100, 101 or 102. View changes asked for by the bridge
 * go through handler messages, so they run on the thread that built the activity. Static fields
 * (webView, toolbar, location callbacks, popup state) are shared so that the static runJsCallback
 * and returnLocationResult can reach the page of the most recently initialized instance.
 */
package cn.talbevia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.talbevia.application.MyApplication;
import cn.talbevia.portal.R;
import cn.talbevia.util.AppInfoUtils;
import cn.talbevia.util.CameraHelper;
import cn.talbevia.util.ImageUtils;
import cn.talbevia.util.LocationHelper;
import cn.talbevia.util.LocationResultHolder;
import cn.talbevia.util.PermissionCallback;
import cn.talbevia.util.PermissionHelper;
import cn.talbevia.util.WebViewHelper;

import com.example.H5PlusPlugin.PGPlugintest;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用腾讯X5内核的webView
 */
public class WebviewActivity extends AppCompatActivity implements PermissionCallback {

    /**
     * Static so the static runJsCallback and returnLocationResult can reach it; it is assigned
     * only in initViews, so any callback before that point has no view to post to.
     */
    private static WebView webView;
    /**
     * Hidden by handler message 700 and shown by 701, which the hideNavbar and showNavbar actions
     * send.
     */
    private static Toolbar toolbar;
    private ImageView closeButton;
    private TextView titleView;
    /**
     * JS callback expressions saved by the getLocation action and read later by
     * returnLocationResult; a second getLocation call overwrites the pair before the first result
     * arrives.
     */
    private static String successCallback;
    private static String failCallback;
    /**
     * Read from the launching intent's "redirectUrl" extra in onCreate and handed to
     * WebViewHelper.initWebView, so it must be set before initViews runs.
     */
    private String redirectUrl;
    private PermissionHelper permissionHelper;
    private Uri photoUri;
    /**
     * jsCallbackId is a single slot for the pending camera, scan or album request; starting a new
     * request replaces the callback of one still pending.
     */
    private String photoPath, imageBase64, jsCallbackId;
    /**
     * Destination of the openSysMap action, kept as strings so openMapApp and the chooser buttons
     * can concatenate them straight into map URIs.
     */
    String destLng, destLat, destLabel;
    /**
     * Built once by showNavigatorChooser and reused; navigatorShowing records whether it is on
     * screen so openMapApp does not show it twice and dismissNavigatorChooser only acts while it
     * is shown.
     */
    private static PopupWindow navigatorPopup;
    /**
     * Window attributes captured by openMapApp; their alpha is set to 0.7 while the chooser is up
     * and back to 1 when it is dismissed.
     */
    private static WindowManager.LayoutParams windowParams;
    private static boolean navigatorShowing;
    private View navigatorView;
    /**
     * Keys returned by getInstalledMapApps, refreshed by openSysMap before message 901 so
     * openMapApp reads the current list.
     */
    private ArrayList<String> mapApps;
    /**
     * Set only when onPause actually paused the WebView, so onResume resumes only a view that was
     * paused.
     */
    private boolean webViewPaused = false;

    /**
     * Created with no Looper argument while the activity is being constructed, so its messages run
     * on that thread; bridge handlers post codes here instead of touching views directly. 700 and
     * 701 hide and show the toolbar, 901 opens a map app or the chooser, 902 dismisses the
     * chooser.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 700:
                    toolbar.setVisibility(View.GONE);
                break;
                case 701:
                    toolbar.setVisibility(View.VISIBLE);
                    break;
                case 901:
                    openMapApp();
                    break;
                case 902:
                    dismissNavigatorChooser();
                    break;
            }
        }
    };

    /**
     * 功能：生成手机网络环境信息的json格式信息
     * @param context 上下文
     * @return 返回打包好的json格式String
     */
    private String buildNetworkInfoJson(Context context) {
        // Builds the JSON text by hand from the active NetworkInfo; most values are written as
        // quoted strings, so for example Available comes out as "true" rather than a JSON boolean.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network the result holds only Available and Connected, both the string
        // "false"; the caller parses it the same way as the full form.
        if (networkInfo == null) {    //无网络连接，如飞行模式
            return "{\"Available\":\"false\",\"Connected\":\"false\"}";
        }
        //取得TelephonyManager
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        StringBuffer sb = new StringBuffer();
        sb.append("{\"")
                .append("DetailedState\":")
                .append("\"").append(networkInfo.getDetailedState()).append("\",")
                .append("\"ExtraInfo\":")
                .append(networkInfo.getExtraInfo()).append(",")
                .append("\"Type\":")
                .append("\"").append(networkInfo.getType()).append("\",");
        // The key set depends on the connection type: Wi-Fi adds TypeName, any other type adds
        // SimOperatorName and NetType instead.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {    //当前使用无线网络
            sb.append("\"TypeName\":")
                    .append("\"").append(networkInfo.getTypeName()).append("\",");

        }else {    //当前使用2G/3G/4G网络
            String netType;
            //判断4G、3G还是2G网
            int networkType = networkInfo.getSubtype();
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE && !telephonyManager.isNetworkRoaming()) {
                netType = "4G";
            } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
                    || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !telephonyManager.isNetworkRoaming())) {
                netType = "3G";
            } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
                    || networkType == TelephonyManager.NETWORK_TYPE_EDGE
                    || (networkType == TelephonyManager.NETWORK_TYPE_CDMA && !telephonyManager.isNetworkRoaming())) {
                netType = "2G";
            } else {
                netType = "NO DISPLAY";
            }
            //获取当前运营商
            sb.append("\"SimOperatorName\":")
                    .append("\"").append(telephonyManager.getSimOperatorName()).append("\",")
                    .append("\"NetType\":")
                    .append("\"").append(netType).append("\",");

        }
        // This closing block is written for every connected case, and its last entry closes the
        // object with "}".
        sb.append("\"Available\":")
                .append("\"").append(networkInfo.isAvailable()).append("\",")
                .append("\"Connected\":")
                .append("\"").append(networkInfo.isConnected()).append("\",")
                .append("\"ConnectedOrConnecting\":")
                .append("\"").append(networkInfo.isConnectedOrConnecting()).append("\",")
                .append("\"Failover\":")
                .append("\"").append(networkInfo.isFailover()).append("\",")
                .append("\"Roaming\":")
                .append("\"").append(networkInfo.isRoaming()).append("\"}");
        Log.i("network",sb.toString());
        return sb.toString();
    }


    /**
     * 描述：返回定位结果信息
     */
    public static void returnLocationResult() {
        // Static so it can be called without an instance; it picks the success or fail callback
        // saved by the latest getLocation call according to LocationResultHolder.locationSuccess
        // and sends LocationResultHolder.locationResult either way.
        if (LocationResultHolder.locationSuccess) {
            runJsCallback(successCallback, LocationResultHolder.locationResult);
        }else {
            runJsCallback(failCallback, LocationResultHolder.locationResult);
        }
    }



    /**
     * 描述：app方式调动
     * @param actionName 调用的函数名称
     * @param params 调用时传输的参数
     * @param successCallback js回调函数成功的事件，调用方式 callback(json)
     * @param failCallback js回调函数失败的事件，调用方式 callback(json)
     * @throws JSONException exception
     */
    private void handleAppCall(String actionName, JSONObject params, String successCallback, String failCallback, String apiKey) throws JSONException {
        // Every case answers through runJsCallback except closeWebview, openBrowser, wxShare and
        // sysShare, which send no callback from here.
        JSONObject resultParams = new JSONObject();
        switch (actionName) {
            case "hideNavbar":
                // Visibility is changed through the handler so the toolbar is touched on its own
                // thread; the success callback is sent at once, before the message has been
                // handled.
                handler.sendEmptyMessage(700);
                resultParams.put("msg","隐藏导航栏成功");
                runJsCallback(successCallback, resultParams);
                break;
            case "showNavbar":
                handler.sendEmptyMessage(701);
                resultParams.put("msg","显示导航栏成功");
                runJsCallback(successCallback, resultParams);
                break;
            case "closeWebview":
                finish();
                break;
            case "openBrowser":
                //跳转到外部浏览器打开
                Uri uri = Uri.parse(params.getString("url"));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                // The browser chooser opens only when some activity can handle the URI; otherwise
                // nothing happens and the page gets no callback.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    Log.e("browser", "componentName = " + intent.resolveActivity(getPackageManager()).getClassName());
                    startActivity(Intent.createChooser(intent, "请选择浏览器"));
                }
                break;
            case "getVersion":
                resultParams.put("versionCode", AppInfoUtils.getPackageInfo(this).versionCode);
                runJsCallback(successCallback, resultParams);
                break;
            case "wxShare":
                // wxShare and sysShare pass the raw params to PGPlugintest.backToH5 together with
                // the action name.
                PGPlugintest.backToH5("wxShare", params);
                break;
            case "sysShare":
                PGPlugintest.backToH5("sysShare", params);
                break;
            default:
                // An unknown action gets the fail callback with a message that names the action.
                resultParams.put("msg","未提供对应接口函数:" + actionName);
                runJsCallback(failCallback, resultParams);
                break;
        }
    }

    /**
     * 描述：处理调用客户端设备硬件相关功能
     * @param actionName 调用的函数名称
     * @param params 调用时传输的参数
     * @param successCallback js回调函数成功的事件，调用方式 callback(json)
     * @param failCallback js回调函数失败的事件，调用方式 callback(json)
     * @throws JSONException exception
     */
    private void handleDeviceCall(String actionName, JSONObject params, String successCallback, String failCallback, String apiKey) throws JSONException {
        // getNetworkInfo answers at once; takePhoto, scanCode and chooseAlbum start another
        // activity, store successCallback in jsCallbackId and are answered in onActivityResult,
        // and their failCallback is never used.
        JSONObject resultParams = new JSONObject();
        switch (actionName) {
            case "getNetworkInfo":
                String networkStr = buildNetworkInfoJson(getApplicationContext());
                // The text from buildNetworkInfoJson is parsed into a JSONObject before sending;
                // text that does not parse throws JSONException.
                JSONObject networkResult = new JSONObject(networkStr);
                runJsCallback(successCallback, networkResult);
                break;
            case "takePhoto":
                //执行照相拍照事件处理
                jsCallbackId = successCallback;
                // The photo always goes to the same file under MyApplication.CacheDir, so each
                // shot overwrites the last; onActivityResult compresses from this path.
                photoPath = MyApplication.CacheDir + "/take_photo.jpg";
                File photoFile = new File(photoPath);
                // Request code 100 has to match the camera branch in onActivityResult.
                CameraHelper.openCamera(this,photoFile, 100);
                break;
            case "scanCode":
                jsCallbackId = successCallback;
                //调用二维码扫描界面
                Intent intent = new Intent();
                // The scanner activity is started by class name with the "actionMode" and
                // "noticeText" extras; its result is read from the "Code" extra under request code
                // 101.
                intent.setClassName(this, "com.zxing.activity.CaptureActivity");
                //设置调用方式是：扫描条形码
                intent.putExtra("actionMode","single");
                intent.putExtra("noticeText","正在扫描条码...");
                startActivityForResult(intent, 101);
                break;
            case "chooseAlbum":
                jsCallbackId = successCallback;
                // ACTION_PICK on the external images collection returns a content URI, which
                // onActivityResult turns into a file path under request code 102.
                intent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,102);
                break;
            default:
                resultParams.put("msg", "未提供对应接口函数:" + actionName);
                runJsCallback(failCallback, resultParams);
        }
    }

    /**
     * 描述：处理客户端地理位置及地图调用相关功能
     * @param actionName 调用的函数名称
     * @param params 调用时传输的参数
     * @param successCallback js回调函数成功的事件，调用方式 callback(json)
     * @param failCallback js回调函数失败的事件，调用方式 callback(json)
     * @throws JSONException exception
     */
    private void handleGeolocationCall(String actionName, JSONObject params, String successCallback, String failCallback, String apiKey) throws JSONException {
        JSONObject resultParams = new JSONObject();
        switch (actionName) {
            case "openSysMap":
                mapApps = getInstalledMapApps();
                // With no known map app installed it shows a toast on the UI thread, sends the
                // fail callback and returns before reading "dst".
                if (mapApps.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WebviewActivity.this, "未安装任何地图应用", Toast.LENGTH_SHORT).show();
                        }
                    });
                    resultParams.put("msg","未安装任何地图应用:" + actionName);
                    runJsCallback(failCallback, resultParams);
                    return;
                }
                // "dst" must carry numeric "lng" and "lat" and a string "lab", or JSONException is
                // thrown before anything opens; a lng of 116.4 is stored as "116.4".
                JSONObject dstInfo = params.getJSONObject("dst");
                destLng = String.valueOf(dstInfo.getDouble("lng"));
                destLat = String.valueOf(dstInfo.getDouble("lat"));
                destLabel = dstInfo.getString("lab");

                // The destination fields are set before message 901 so openMapApp reads them; the
                // success callback does not wait for the map app to open.
                handler.sendEmptyMessage(901);
                runJsCallback(successCallback, resultParams);
                break;
            case "getLocation":
                // Stored in static fields because the location result arrives later through
                // returnLocationResult; "coordsType" is passed on to LocationHelper.start.
                WebviewActivity.successCallback = successCallback;
                WebviewActivity.failCallback    = failCallback;

                //开启定位
                LocationHelper.start(getApplicationContext(),params.getString("coordsType"));
                break;
            default:
                resultParams.put("msg", "未提供对应接口函数:" + actionName);
                runJsCallback(failCallback, resultParams);
        }
    }

    /**
     * Registered in initViews under the name "uniPlatform", so the page calls
     * uniPlatform.nativeFun(service, params, successCallback, failCallback, apiKey).
     */
    public class JsBridge {
        @JavascriptInterface
        public void nativeFun(String service, String params, String successCallback, String failCallback, String apiKey) throws JSONException {
            // "device.takePhoto" gives type "device" and action "takePhoto"; extra segments are
            // ignored, and a service with no dot makes serviceArr[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] serviceArr = service.split("\\.");  //将服务名称按标准告诉的类型和方法名称提取
            String serviceTypeName = serviceArr[0];
            String actionName = serviceArr[1];

            // params must be the text of a JSON object; anything else throws JSONException back to
            // the caller.
            JSONObject paramsObj = new JSONObject(params);
            JSONObject resultParams = new JSONObject();

            switch (serviceTypeName) {
                case "app"://app实现的方法
                    handleAppCall(actionName, paramsObj, successCallback, failCallback, apiKey);
                    break;
                case "device":
                    handleDeviceCall(actionName, paramsObj, successCallback, failCallback, apiKey);
                    break;
                case "geolocation":
                    handleGeolocationCall(actionName,paramsObj, successCallback, failCallback, apiKey);
                    break;
                default:
                    resultParams.put("msg", "未提供对应接口类型:" + serviceTypeName);
                    runJsCallback(failCallback, resultParams);
                    break;
            }
        }
    }


    /**
     * 描述：调用JavaScript方法
     */
    protected static void runJsCallback(String js_callback, JSONObject resultParams) {
        // Wraps the callback expression in parentheses and calls it with the JSON text: callback
        // "onOk" with {"msg":"x"} gives javascript:(onOk)({"msg":"x"}). Posting to the view makes
        // loadUrl run on the view's thread whichever thread called this.
        final String call = "javascript:(" + js_callback + ")(" + resultParams.toString() + ")";

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(call);
            }
        });
    }

    /**
     * 获取已经安装的地图应用
     *
     */
    public ArrayList<String> getInstalledMapApps() {
        // Checks run in the order baidu, tencent, amap; each isPackageInstalled call lists every
        // installed package again.
        ArrayList<String> apps = new ArrayList<>();
        if (isPackageInstalled("com.baidu.BaiduMap")) {
            apps.add("baidu");
        }
        if (isPackageInstalled("com.tencent.map")) {
            apps.add("tencent");
        }
        if (isPackageInstalled("com.autonavi.minimap")) {
            apps.add("amap");
        }
        return apps;
    }

    /**
     * 显示地图选择器
     * @return 地图选择器视图
     */
    public View showNavigatorChooser() {
        // Each map button first sends 902 to dismiss the popup and then opens that app with the
        // stored destination; the cancel button only dismisses.
        View navigatorTypePopupShow = LayoutInflater.from(this).inflate(R.layout.activity_map_choose_navigator, null);
        navigatorTypePopupShow.findViewById(R.id.activity_map_choose_navigator_baidu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(902);
                openBaiduMap(destLng, destLat, destLabel);
            }
        });
        navigatorTypePopupShow.findViewById(R.id.activity_map_choose_navigator_amap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(902);
                openAmap(destLng, destLat, destLabel);
            }
        });
        navigatorTypePopupShow.findViewById(R.id.activity_map_choose_navigator_tencent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(902);
                openTencentMap(destLng, destLat, destLabel);
            }
        });
        navigatorTypePopupShow.findViewById(R.id.activity_map_choose_navigator_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(902);
            }
        });

        navigatorPopup = new PopupWindow(this);
        navigatorPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        navigatorPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        navigatorPopup.setContentView(navigatorTypePopupShow);
        // A transparent background together with outside-touchable and focusable lets a tap
        // outside or the back key dismiss the popup, which fires the OnDismissListener below.
        navigatorPopup.setBackgroundDrawable(new ColorDrawable(0));
        navigatorPopup.setOutsideTouchable(true);
        navigatorPopup.setFocusable(true);
        navigatorPopup.setAnimationStyle(R.style.popwindow_anim_style);

        navigatorPopup.showAtLocation(WebviewActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // The listener resets navigatorShowing and restores alpha 1 through windowParams, so
        // windowParams must be captured, as openMapApp does, before the chooser is built.
        navigatorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //恢复后面页面的显示
                navigatorShowing = false;
                windowParams.alpha = 1f;
                WebviewActivity.this.getWindow().setAttributes(windowParams);
            }
        });
        return navigatorTypePopupShow;
    }

    /**
     * 初始化界面控件
     */
    public void initViews() {
        // Reached only through initView; it assigns the static toolbar and webView that the rest
        // of the class depends on.
        toolbar = findViewById(R.id.m_toolbar);
        //设置标题文字颜色
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.back);  //创建返回键，并实现打开关/闭监听

        // The back arrow steps back through WebView history first and closes the activity only
        // when there is no history left.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        closeButton = findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //WebView加载web资源
        webView = findViewById(R.id.web_view_id);
        titleView = findViewById(R.id.tvTitle);
        //设置是否可以调试
        WebView.setWebContentsDebuggingEnabled(true);


        //设置webview的设置
        WebViewHelper.initWebView(this, webView, redirectUrl, titleView);
        webView.addJavascriptInterface(new JsBridge(), "uniPlatform");
        webView.getSettings();
    }

    /**
     * Collects the names of all installed packages (flags 0) and tests membership; a null package
     * list gives false.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        //获取手机内所有应用
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        List<String> names = new ArrayList<String>();
        if (packageInfoList != null) {
            for (int i = 0; i < packageInfoList.size(); i++) {
                String name = packageInfoList.get(i).packageName;
                names.add(name);
            }
        }
        return names.contains(packagename);
    }

    public void openAmap(String longitude, String latitude, String destination) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Builds the navigation URI from name, latitude and longitude and starts it without a
        // resolveActivity check; callers reach this only after getInstalledMapApps found the
        // "amap" key.
        intent.setData(Uri.parse("androidamap://navi?sourceApplication=appname" + "&poiname=" + destination
                + "&lat=" + latitude + "&lon=" + longitude + "&dev=1" + "&style=2"));
        startActivity(intent);
    }

    public void openBaiduMap(String longitude, String latitude, String destination) {
        try {
            // Intent.getIntent parses an intent: URI whose fragment gives scheme and package; a
            // URI that does not parse is logged and nothing opens.
            Intent intent = Intent.getIntent("intent://map/direction?" +
                    "destination=latlng:" + latitude + "," + longitude +
                    "|name:" + destination + // 终点
                    "&mode=driving&" +
                    "&src=appname" +
                    "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            startActivity(intent); // 启动调用
        } catch (URISyntaxException e) {
            Log.e("intent", e.getMessage());
        }
    }

    public void openTencentMap(String longitude, String latitude, String destination) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //终点
        intent.setData(Uri.parse("qqmap://map/routeplan?type=drive" + "&to=" + destination
                + "&tocoord=" + latitude + "," + longitude));
        // Started only when an activity resolves the URI; otherwise nothing happens.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * 打开地图软件
     * 若安装了某一个地图应用，则立即打开
     * 若安装了多个，则提供选择
     */
    public void openMapApp() {
        // Runs from message 901. With one app it opens that app directly; with two or three it
        // shows the chooser with only installed buttons visible, e.g. ["baidu","amap"] hides the
        // tencent button. An empty list never gets here because openSysMap returns early.
        if (mapApps.size() == 1) {
            if (mapApps.contains("baidu")) {
                openBaiduMap(destLng, destLat, destLabel);
            } else if (mapApps.contains("amap")) {
                openAmap(destLng, destLat, destLabel);
            } else if (mapApps.contains("tencent")) {
                openTencentMap(destLng, destLat, destLabel);
            }
        } else {
            //保存当前页面的状态，用于后续返回来恢复
            windowParams = WebviewActivity.this.getWindow().getAttributes();

            // The chooser is built on first use, or when this instance has no navigatorView yet;
            // after that the same view and popup are reused and only the button visibility
            // changes.
            if (navigatorPopup == null || navigatorView == null) {
                navigatorView = showNavigatorChooser();
            }
            if (mapApps.contains("baidu")) {
                navigatorView.findViewById(R.id.activity_map_choose_navigator_baidu).setVisibility(View.VISIBLE);
            }else {
                navigatorView.findViewById(R.id.activity_map_choose_navigator_baidu).setVisibility(View.GONE);
            }
            if (mapApps.contains("amap")) {
                navigatorView.findViewById(R.id.activity_map_choose_navigator_amap).setVisibility(View.VISIBLE);
            }else {
                navigatorView.findViewById(R.id.activity_map_choose_navigator_amap).setVisibility(View.GONE);
            }
            if (mapApps.contains("tencent")) {
                navigatorView.findViewById(R.id.activity_map_choose_navigator_tencent).setVisibility(View.VISIBLE);
            }else {
                navigatorView.findViewById(R.id.activity_map_choose_navigator_tencent).setVisibility(View.GONE);
            }if (!navigatorShowing) {
                //将后面page的内容设置透明效果
                windowParams.alpha = 0.7f;
                WebviewActivity.this.getWindow().setAttributes(windowParams);

                navigatorPopup.showAtLocation(WebviewActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                navigatorShowing = true;
            }
        }
    }

    /**
     * PermissionCallback hook; it is the only path into initViews.
     */
    @Override
    public void initView() {
        initViews();
    }

    /**
     * PermissionCallback hook that closes the activity.
     */
    @Override
    public void closePage() {
        finish();
    }

    @Override
    public String[] getPermissions() {
        // Permissions returned to PermissionHelper through the PermissionCallback interface.
        return new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    @Override
    public int getPermissionRequestCode() {
        // Request code paired with the permission request; onRequestPermissionsResult lets the
        // helper handle results first.
        return 1000;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, so a cancelled camera, scan or album request never calls the
        // page's pending callback.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {   //处理拍照事件
                Uri imageUri = null;
                if (data != null && data.getData() != null){  //获取页面传递的图片uri
                    imageUri = data.getData();
                }
                if (imageUri == null && photoUri != null) {  //如果没有从页面中获得uri 直接获得
                    imageUri = photoUri;
                }
                //对照片进行压缩激素的B64编码并存储
                String toPath = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/field_photo_cp.jpg";
                // Compresses the file at photoPath, where the camera wrote, into toPath on
                // external storage with a third argument of 100 (the album branch passes 50), then
                // sends the Base64 text under "image_base64".
                Bitmap compressBitmap = ImageUtils.compressImage(photoPath,toPath, 100);
                imageBase64 = ImageUtils.bitmapToBase64(compressBitmap);
                //存储完毕执行回调，传递到H5页面上
                JSONObject resJson = new JSONObject();
                try {
                    resJson.put("image_base64",imageBase64);
                    Log.i("image",resJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runJsCallback(jsCallbackId,resJson);
            }else if (requestCode == 101) { //处理扫描事件
                // The scan result is read from the "Code" extra and sent to the page under "data".
                String returnCode = data.getStringExtra("Code");// 规则：扫描结果；为空，取消或则失败；
                Log.i("Code",returnCode);

                //执行js回调
                JSONObject resJson = new JSONObject();
                try {
                    resJson.put("data",returnCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runJsCallback(jsCallbackId, resJson);
            }else if (requestCode == 102){  //处理相册图片选择事件
                // Looks up the DATA column of the picked URI to get a file path, then compresses
                // that file into "choosed_photo.jpg".
                Uri imageUri = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(imageUri,filePathColumn,null,null,null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                String toPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/choosed_photo.jpg";
                // The cursor is closed once the path is read and before compression starts.
                cursor.close();
                //对照片进行压缩激素的B64编码并存储
                Bitmap compressBitmap = ImageUtils.compressImage(imagePath,toPath, 50);
                Log.i("image: ",compressBitmap.getHeight() + "," + compressBitmap.getWidth() + "," + compressBitmap.getByteCount());
                imageBase64 = ImageUtils.bitmapToBase64(compressBitmap);
                //存储完毕执行回调，传递到H5页面上
                JSONObject resJson = new JSONObject();
                try {
                    resJson.put("image_base64",imageBase64);
                    Log.i("image",resJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runJsCallback(jsCallbackId,resJson);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar back arrow: go back in history if possible, otherwise finish.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        //接收外部传递的参数
        Intent intent = getIntent();
        // redirectUrl is read before the permission check because initViews, which runs later
        // through initView, passes it to WebViewHelper.
        redirectUrl = intent.getStringExtra("redirectUrl");
        setContentView(R.layout.activity_native_h5);

        permissionHelper = new PermissionHelper(this, this);
        // Views are set up only through the initView hook, so webView stays unassigned until that
        // hook runs.
        permissionHelper.checkPermissions();
    }

    @Override
    protected void onDestroy() {
        // The null guard covers the case where initViews never ran; otherwise loading stops,
        // JavaScript is turned off, history and children are cleared and the view is destroyed
        // before super.onDestroy.
        if (webView != null) {
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    // 设置返回键动作
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history goes back and consumes the event; back without history calls
        // onBackPressed, which finishes since there is no history, and the event still goes on to
        // super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();// 返回上一页面
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (webView != null) {
                // onPause is looked up and invoked through reflection on the view's runtime class;
                // any failure is printed and webViewPaused stays false.
                Method m = webView.getClass().getMethod("onPause");
                m.invoke(webView, (Object[]) null);
                webViewPaused = true;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The helper gets the result first; when it reports the result as handled, the superclass
        // call is skipped.
        if (permissionHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Resumes only after onPause paused the view, then clears the flag.
            if (webViewPaused) {
                if (webView != null) {
                    Method m = webView.getClass().getMethod("onResume");
                    m.invoke(webView, (Object[]) null);
                }
                webViewPaused = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissNavigatorChooser() {
        // Handler for message 902; it acts only while the popup is showing, and dismiss also fires
        // the OnDismissListener, which repeats the same flag and alpha reset without harm.
        if (navigatorPopup != null && navigatorShowing) {
            navigatorPopup.dismiss();
            navigatorShowing = false;
            windowParams.alpha = 1f;
            WebviewActivity.this.getWindow().setAttributes(windowParams);
        }
    }

}
