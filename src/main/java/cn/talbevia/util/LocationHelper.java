/*
 * Runs a one-shot location request through the location SDK and hands the result to the web view
 * layer. start stores the requested coordinate type, tears down any earlier client, and starts a
 * new LocationClient with createOption's settings and the shared listener. When a fix arrives, the
 * listener builds a JSON object with coordinates and address fields, or an error msg. It stores
 * that object and a success flag in LocationResultHolder, then calls
 * WebviewActivity.returnLocationResult. All state is static, so only one request is tracked at a
 * time.
 */
package cn.talbevia.util;

import android.content.Context;
import android.util.Log;

import cn.talbevia.activity.WebviewActivity;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {
    /**
     * Reset to false at the start of every callback, so it reflects only the latest fix.
     */
    private static boolean locateSuccess = false;
    public static LocationClient locationClient;
    private static LocationListener listener = new LocationListener();

    /**
     * Set by start. "gcj02" selects that system, and any other value asks the SDK for bd09ll;
     * "gps" also gets bd09ll, which is converted after the fix.
     */
    private static String coordType = "";

    /**
     * 配置定位SDK各配置参数，比如定位模式、定位时间间隔、坐标系类型等
     */
    public static LocationClientOption createOption(){
        //利用LocationClientOption类配置定位SDK参数
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
        //高精度定位模式：这种定位模式下，会同时使用网络定位和GPS定位，优先返回最高精度的定位结果；

        //设置返回的定位结果坐标系

//        GCJ02（国测局坐标系）：GCJ-02 坐标系是在 WGS-84 基础上进行加密后的坐标系，解决精度在 500~1500 米偏移。
//        Baidu（百度坐标系）：BD-09坐标是在 GCJ-02 的坐标再做一次偏移后的坐标。

        if(coordType.equals("gcj02")){
            option.setCoorType("gcj02");
        }else{
            option.setCoorType("bd09ll");//坐标系
        }



        option.setScanSpan(0);//0即仅定位一次
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(true);//GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(false);

        option.SetIgnoreCacheException(false);//收集Crash信息
        option.setWifiCacheTimeOut(5*60*1000);//WiFi缓存有效期5分钟
        option.setEnableSimulateGps(false);//过滤GPS仿真结果

        option.setIsNeedAddress(true);//需要地址信息
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);

        return option;
    }


    /**
     * 定位监听器实现
     */
    public static class LocationListener extends BDAbstractLocationListener {
        /**
         * 定位请求回调接口
         * @param location 定位结果
         */
        @Override
        public void onReceiveLocation(BDLocation location) {

            //获取定位类型、定位错误返回码、定位时间、定位精度、经纬度、地址和位置语义化结果
            StringBuffer sb = new StringBuffer();
            // Stays empty when location is null or a server error; the holder then gets an empty
            // object and success false.
            JSONObject data = new JSONObject();
            locateSuccess = false;
            try{
                if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                    Double longitude = location.getLongitude();
                    Double latitude = location.getLatitude();
                    // 经度为Double.MIN_VALUE表示定位失败
                    if (longitude == Double.MIN_VALUE) {
                        data.put("msg", "定位失败，请查看手机是否开启了定位权限");
                        locateSuccess = false;
                    } else {
                        // Only GPS, network and offline fixes count as success. An error type adds
                        // a msg, and an unlisted type leaves data with neither coordinates nor
                        // msg.
                        if (location.getLocType() == BDLocation.TypeGpsLocation){
                            sb.append("\nspeed : ");
                            sb.append(location.getSpeed());
                            sb.append("\nsatellite : ");
                            sb.append(location.getSatelliteNumber());
                            sb.append("\nheight : ");
                            sb.append(location.getAltitude());
                            sb.append("\ngps status : ");
                            sb.append(location.getGpsAccuracyStatus());
                            sb.append("\ndescribe : ");
                            sb.append("gps定位成功");
                            locateSuccess = true;
                        } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                            if(location.hasAltitude()) {// *****如果当前定位结果包含海拔，返回true
                                sb.append("\nheight : ");
                                sb.append(location.getAltitude());// 单位：米
                            }
                            sb.append("\noperationers : ");
                            sb.append(location.getOperators());
                            sb.append("\ndescribe : ");
                            sb.append("网络定位成功");
                            locateSuccess = true;
                        } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                            sb.append("\ndescribe : ");
                            sb.append("离线定位成功，离线定位结果也是有效的");
                            locateSuccess = true;
                        } else if (location.getLocType() == BDLocation.TypeServerError) {
                            data.put("msg", "服务端网络定位失败");
                            sb.append("\nmsg : ");
                            sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                            locateSuccess = false;
                        } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                            data.put("msg", "网络不同导致定位失败，请检查网络是否通畅");
                            sb.append("\nmsg : ");
                            sb.append("网络不同导致定位失败，请检查网络是否通畅");
                            locateSuccess = false;
                        } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                            data.put("msg", "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                            sb.append("\nmsg : ");
                            sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                            locateSuccess = false;
                        }

                        Log.i("location", sb.toString());

                        if (locateSuccess){
                            // 坐标类型为gps时转为Wgs84坐标
                            if(coordType.equals("gps")){
                                // convert takes latitude first and its result is read as
                                // {latitude, longitude}, so index 1 becomes longitude.
                                double[] locaXY = CoordinateConverter.convert(latitude, longitude);
                                longitude = locaXY[1];
                                latitude = locaXY[0];
                            }

                            // Put after any conversion, so callers get the coordinate system asked
                            // for in start.
                            data.put("longitude", longitude);
                            data.put("latitude", latitude);

                            sb.append("time : ");
                            sb.append(location.getTime());
                            sb.append("\nlocType : ");//定位类型
                            sb.append(location.getLocType());
                            sb.append("\nlocType description : ");//定位类型描述
                            sb.append(location.getLocTypeDescription());
                            sb.append("\nradius : ");//半径
                            sb.append(location.getRadius());
                            // 地址相关的
                            data.put("country", location.getCountry());//国家信息
                            data.put("countryCode", location.getCountryCode());//国家码

                            data.put("province", location.getProvince());//获取省信息
                            data.put("city", location.getCity());//获取城市信息
                            data.put("cityCode", location.getCityCode());//获取城市码
                            data.put("district", location.getDistrict());//获取区县信息
                            data.put("street", location.getStreet());//获取街道信息
                            data.put("address", location.getAddrStr());//获取地址信息

                            // The postalCode key is filled from getAdCode.
                            data.put("postalCode", location.getAdCode());//获取adcode
                            sb.append("\nUserIndoorState: ");//*****返回用户室内外判断结果*****
                            sb.append(location.getUserIndoorState());
                            sb.append("\nDirection(not all devices have value): ");
                            sb.append(location.getDirection());//方向
                            sb.append("\nlocationdescribe: ");
                            sb.append(location.getLocationDescribe());//位置语义化信息
                            sb.append("\nPoi: ");//POI信息
                            if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                                for (int i = 0; i < location.getPoiList().size(); i++) {
                                    Poi poi = location.getPoiList().get(i);
                                    sb.append(poi.getName() + ";");
                                }
                            }

                            // Stops the client after the first good fix; after a failed fix it
                            // stays started until the next start or stop call.
                            LocationHelper.stop();
                        }
                    }
                }
                // Skipped when a put throws JSONException, so the holder keeps its previous result
                // while the flag and callback below still run.
                LocationResultHolder.locationResult = data;

            }catch (JSONException e){
                e.printStackTrace();
            }
            // Both holder fields are set before returnLocationResult is called, so it can read
            // them.
            LocationResultHolder.locationSuccess = locateSuccess;
            WebviewActivity.returnLocationResult();
        }
    }

    /**
     * 启动定位
     */
    public static void start(Context context, String coordType){
        // Stored before createOption runs, because the option's coordinate system is read from
        // this field.
        LocationHelper.coordType = coordType;

        // Stops any earlier started client so its callbacks don't arrive alongside the new one's.
        stop();
        locationClient = new LocationClient(context);
        locationClient.setLocOption(createOption());

        // The same listener instance serves every client, which is why stop unregisters it.
        locationClient.registerLocationListener( listener );
        if (locationClient != null && !locationClient.isStarted()){
            locationClient.start();// 开始定位
        }
    }

    /**
     * 停止定位
     */
    public static void stop(){
        // A client that was never started is left as is, including its listener registration.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient.unRegisterLocationListener(listener);
        }
    }
}
