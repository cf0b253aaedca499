/*
 * Tests WebviewActivity's JavaScript bridge one job at a time. open builds the activity through
 * WebviewActivityTest.openThroughPlugin, and whatever the bridge sends to the host page is
 * collected in host. call invokes JsBridge.nativeFun with the callback names onOk and onFail, then
 * idles the main looper. result parses the JSON argument of the last javascript: URL the WebView
 * loaded. Device features are supplied through Robolectric shadows: package manager entries for
 * browsers and map apps, connectivity and telephony state, a GPS fix, a media store provider, and
 * activity results for the camera, scanner and picker.
 */
package cn.talbevia.activity;

import static cn.talbevia.activity.WebviewActivityTest.openThroughPlugin;
import static cn.talbevia.activity.WebviewActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.PopupWindow;

import cn.talbevia.application.MyApplication;
import cn.talbevia.portal.R;
import cn.talbevia.util.LocationHelper;

import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the bridge, called as the page calls uniPlatform.nativeFun; the result is the callback the page gets. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Strings the bridge sent to the host page, in the order sent.
     */
    final List<String> host = new ArrayList<>();
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * External storage root, where the bridge keeps compressed copies of pictures.
     */
    final File ext = Environment.getExternalStorageDirectory();
    WebviewActivity a;

    @Before
    public void open() throws Exception {
        a = openThroughPlugin(host);
    }

    void call(String service, String params) throws Exception {
        // The same object the page's script reaches as uniPlatform.
        Object bridge = shadowOf(page(a)).getJavascriptInterface("uniPlatform");
        ((WebviewActivity.JsBridge) bridge).nativeFun(service, params, "onOk", "onFail", "key");
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON the page's callback cb was last run with. */
    JSONObject result(String cb) throws Exception {
        // For "javascript:(onOk)({\"versionCode\":1})" the head is "javascript:(onOk)(" and the
        // JSON between it and the last ")" is returned; only the latest URL is seen, so each
        // call's result must be read before the next call.
        String url = shadowOf(page(a)).getLastLoadedUrl(), head = "javascript:(" + cb + ")(";
        assertTrue(url, url.startsWith(head) && url.endsWith(")"));
        return new JSONObject(url.substring(head.length(), url.length() - 1));
    }

    /** An installed app with an activity that views scheme: URIs. */
    void install(String pkg, String scheme) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Registers the activity and an ACTION_VIEW filter for the scheme, so intent queries for
        // that scheme resolve to this package.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void navbarHidesAndShows() throws Exception {
        call("app.hideNavbar", "{}");
        assertEquals(View.GONE, a.findViewById(R.id.m_toolbar).getVisibility());
        assertEquals("隐藏导航栏成功", result("onOk").getString("msg"));
        call("app.showNavbar", "{}");
        assertEquals(View.VISIBLE, a.findViewById(R.id.m_toolbar).getVisibility());
        assertEquals("显示导航栏成功", result("onOk").getString("msg"));
    }

    @Test
    public void closeWebviewFinishes() throws Exception {
        call("app.closeWebview", "{}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void openBrowserOffersAChooserWhenABrowserIsThere() throws Exception {
        call("app.openBrowser", "{\"url\":\"https://news.test/a\"}");
        // With no app able to view https yet, the bridge starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        install("org.browser", "https");
        call("app.openBrowser", "{\"url\":\"https://news.test/a\"}");
        // The chooser carries the actual view intent in EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity(), view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " 请选择浏览器", chooser.getAction() + " " + chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_VIEW + " https://news.test/a", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void getVersionGivesVersionCode() throws Exception {
        call("app.getVersion", "{}");
        assertEquals("{\"versionCode\":1}", result("onOk").toString());
    }

    @Test
    public void sharesGoBackToTheHostPage() throws Exception {
        call("app.wxShare", "{\"title\":\"t\"}");
        call("app.sysShare", "{\"text\":\"x\"}");
        // Each share reaches the host as a "cb-open" message carrying its type and params, in call
        // order.
        assertTrue(host.get(0), host.get(0).contains("\"cb-open\", 1, {\"type\":\"wxShare\",\"params\":{\"title\":\"t\"}}"));
        assertTrue(host.get(1), host.get(1).contains("{\"type\":\"sysShare\",\"params\":{\"text\":\"x\"}}"));
    }

    /** A connected network as the system reports it (extra info: the Wi-Fi SSID, quoted, or the APN). */
    static NetworkInfo network(int type, int subtype, String typeName, String extraInfo) {
        // newInstance takes no type name, so mTypeName is set by reflection.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf(info).setExtraInfo(extraInfo);
        return info;
    }

    @Test
    public void networkInfoForWifiAndMobile() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "\"HomeWifi\""));
        call("device.getNetworkInfo", "{}");
        // For Wi-Fi the quotes around the SSID are dropped in ExtraInfo, and every value is a
        // string.
        assertEquals("{\"DetailedState\":\"CONNECTED\",\"ExtraInfo\":\"HomeWifi\",\"Type\":\"1\",\"TypeName\":\"WIFI\",\"Available\":\"true\","
                + "\"Connected\":\"true\",\"ConnectedOrConnecting\":\"true\",\"Failover\":\"false\",\"Roaming\":\"false\"}", result("onOk").toString());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "cmnet"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("中国移动");
        call("device.getNetworkInfo", "{}");
        JSONObject m = result("onOk");
        // For mobile: Type 0, the SIM operator's name, the LTE subtype reported as 4G, and no
        // TypeName key at all.
        assertEquals("cmnet 0 中国移动 4G false", m.get("ExtraInfo") + " " + m.get("Type") + " " + m.get("SimOperatorName") + " " + m.get("NetType") + " " + m.has("TypeName"));
        shadowOf(cm).setActiveNetworkInfo(null); // offline, or in flight mode
        call("device.getNetworkInfo", "{}");
        // With no active network, only Available and Connected are reported, both false.
        assertEquals("{\"Available\":\"false\",\"Connected\":\"false\"}", result("onOk").toString());
    }

    static void writeJpeg(File file, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap is enough, since the tests only check the decoded size.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The callback carries the picture as a w x h JPEG, and its compressed copy was kept. */
    void assertPicture(File copy, int w, int h) throws Exception {
        // Decoding image_base64 checks that the picture kept its width and height; the kept copy
        // only has to be non-empty.
        byte[] jpeg = Base64.decode(result("onOk").getString("image_base64"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
        assertTrue(copy.length() > 0);
    }

    @Test
    public void takePhotoReturnsTheCameraPicture() throws Exception {
        ext.mkdirs();
        UpdateAndCrashTest.forgetFileProviderRoots();
        call("device.takePhoto", "{}");
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 100", camera.intent.getAction() + " " + camera.requestCode);
        // The camera is started with request code 100 and told to write through the provider URI
        // of cache/take_photo.jpg.
        assertEquals("content://cn.talbevia.portal.provider/cache/take_photo.jpg", output.toString());
        // No camera runs under Robolectric, so the test writes the file the bridge will read.
        writeJpeg(new File(MyApplication.CacheDir, "take_photo.jpg"), 64, 48); // what the camera app writes there
        // The result carries no data; the bridge reads the picture from the path it gave the
        // camera.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertPicture(new File(ext, "field_photo_cp.jpg"), 64, 48);
    }

    @Test
    public void scanCodeReturnsTheScannedCode() throws Exception {
        call("device.scanCode", "{}");
        IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, scan.requestCode);
        // The real CaptureActivity is built from the scan intent; typing a code and confirming
        // sets its result, which is then handed back to the bridge's activity.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        scanner.codeField.setText("6901234567892");
        scanner.confirmButton.performClick();
        shadowOf(a).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        assertEquals("{\"data\":\"6901234567892\"}", result("onOk").toString());
    }

    /** The media store: every picture's _data is {@link #path}. */
    public static class Media extends ContentProvider {
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        public String getType(Uri u) { return "image/jpeg"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void chooseAlbumReturnsThePickedPicture() throws Exception {
        File picture = new File(ext, "DCIM/p1.jpg");
        picture.getParentFile().mkdirs();
        writeJpeg(picture, 80, 60);
        Media.path = picture.getPath();
        // Registered under MediaStore.AUTHORITY so the picked content URI resolves to this
        // provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        call("device.chooseAlbum", "{}");
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK + " 102", pick.intent.getAction() + " " + pick.requestCode);
        // Row 7 is arbitrary because Media ignores the URI.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertPicture(new File(ext, "choosed_photo.jpg"), 80, 60);
    }

    /**
     * A destination with longitude, latitude and label, shared by the openSysMap tests.
     */
    static final String DST = "{\"dst\":{\"lng\":116.404,\"lat\":39.915,\"lab\":\"天安门\"}}";

    @Test
    public void openSysMapWithoutMapAppsFails() throws Exception {
        final Object bridge = shadowOf(page(a)).getJavascriptInterface("uniPlatform");
        // The call runs on a thread with no Looper, so the bridge must get back to the main thread
        // itself before it shows the toast and runs the callback.
        Thread js = new Thread(() -> { // a WebView calls the bridge on a thread with no Looper
            try {
                ((WebviewActivity.JsBridge) bridge).nativeFun("geolocation.openSysMap", DST, "onOk", "onFail", "key");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        js.start();
        js.join();
        idle();
        assertEquals("未安装任何地图应用", ShadowToast.getTextOfLatestToast());
        // The failure message is the toast text with ":openSysMap" appended.
        assertEquals("未安装任何地图应用:openSysMap", result("onFail").getString("msg"));
    }

    @Test
    public void openSysMapWithOneAppNavigatesThere() throws Exception {
        install("com.tencent.map", "qqmap");
        call("geolocation.openSysMap", DST);
        // With only one map app installed the bridge navigates straight to it, with the
        // coordinates as latitude then longitude, and answers onOk with an empty object.
        assertEquals("{}", result("onOk").toString());
        assertEquals("qqmap://map/routeplan?type=drive&to=天安门&tocoord=39.915,116.404", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void openSysMapWithSeveralAppsOffersTheInstalledOnes() throws Exception {
        install("com.baidu.BaiduMap", "bdapp");
        install("com.autonavi.minimap", "androidamap");
        // Expected data and package for each menu item in turn; the cancel item starts nothing,
        // hence null.
        String[] expected = {"bdapp://map/direction?destination=latlng:39.915,116.404|name:天安门&mode=driving&&src=appname com.baidu.BaiduMap",
                "androidamap://navi?sourceApplication=appname&poiname=天安门&lat=39.915&lon=116.404&dev=1&style=2 null", null};
        int[] items = {R.id.activity_map_choose_navigator_baidu, R.id.activity_map_choose_navigator_amap, R.id.activity_map_choose_navigator_cancel};
        for (int i = 0; i < items.length; i++) {
            call("geolocation.openSysMap", DST);
            PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View menu = chooser.getContentView();
            assertTrue(chooser.isShowing());
            // Only the items for installed apps are shown; the third app's item stays hidden.
            assertEquals("shown: baidu amap", "shown:" + (menu.findViewById(items[0]).isShown() ? " baidu" : "") + (menu.findViewById(items[1]).isShown() ? " amap" : "")
                    + (menu.findViewById(R.id.activity_map_choose_navigator_tencent).isShown() ? " tencent" : ""));
            menu.findViewById(items[i]).performClick();
            idle();
            // Any item, cancel included, closes the chooser.
            assertFalse(chooser.isShowing());
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(expected[i], started == null ? null : started.getDataString() + " " + started.getPackage());
        }
    }

    @Test
    public void getLocationInEachCoordinateSystemAndFailsWithoutFix() throws Exception {
        // With no last known location yet, getLocation fails with the permission hint.
        call("geolocation.getLocation", "{\"coordsType\":\"gcj02\"}");
        assertEquals("定位失败，请查看手机是否开启了定位权限", result("onFail").getString("msg"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.915);
        fix.setLongitude(116.404);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        String[] types = {"gcj02", "gps"}; // gps: the bd09ll fix converted back
        // gcj02 comes back shifted from the fix by the conversion, while gps returns the fix
        // itself; both are compared within 1e-5 degrees.
        double[][] expected = {{39.91640428150164, 116.41024449916938}, {39.915, 116.404}};
        for (int i = 0; i < types.length; i++) {
            call("geolocation.getLocation", "{\"coordsType\":\"" + types[i] + "\"}");
            JSONObject location = result("onOk");
            assertEquals(types[i], expected[i][0], location.getDouble("latitude"), 1e-5);
            assertEquals(types[i], expected[i][1], location.getDouble("longitude"), 1e-5);
        }
        // A later report with no location sends an empty JSON object to onFail, even after earlier
        // fixes succeeded.
        new LocationHelper.LocationListener().onReceiveLocation(null); // a later attempt that gives no location
        idle();
        assertEquals("{}", result("onFail").toString());
    }

    @Test
    public void unknownTypeOrActionFails() throws Exception {
        // Pairs of service and expected failure: an unknown prefix names the type, and an unknown
        // function under a known prefix names the function.
        String[] cases = {"map.open", "未提供对应接口类型:map", "app.fly", "未提供对应接口函数:fly",
                "device.fly", "未提供对应接口函数:fly", "geolocation.fly", "未提供对应接口函数:fly"};
        for (int i = 0; i < cases.length; i += 2) {
            call(cases[i], "{}");
            assertEquals(cases[i + 1], result("onFail").getString("msg"));
        }
    }

    @Test
    public void refusedPermissionsCloseThePage() throws Exception {
        // Denying every permission the activity needs makes the new instance request them on
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(a.getPermissions());
        WebviewActivity refused = Robolectric.buildActivity(WebviewActivity.class, a.getIntent()).setup().get();
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        assertFalse(refused.isFinishing());
        int[] results = new int[asked.length];
        // Only the first result is denied and the others stay 0, so a single refusal is enough to
        // finish the page.
        results[0] = -1; // PERMISSION_DENIED
        refused.onRequestPermissionsResult(1000, asked, results);
        assertTrue(refused.isFinishing());
    }
}
