/*
 * Keeps one shared manager holding the default Bluetooth adapter, and asks for coarse location
 * permission when that manager is first built.
 */
package com.drarito.IdReader.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class HolyBluetoothManager {
    private Context mContext;
    private static HolyBluetoothManager mManager = null;
    private HolyBluetoothListener mListener = null;
    final private BluetoothAdapter mAdapter;

    /**
     * The Activity gets this code back in onRequestPermissionsResult to match the answer to this
     * request.
     */
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;

    /**
     * The context must be an Activity whenever the permission is not yet granted, or the casts
     * throw ClassCastException.
     */
    private void checkPermission(){
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.ACCESS_COARSE_LOCATION);

        }
    }


    private HolyBluetoothManager(Context context) {
        mContext = context;
        checkPermission();
        // On a device without Bluetooth, getDefaultAdapter returns null.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static HolyBluetoothManager getInstance(Context context){
        // Only the first caller's context is kept; contexts passed on later calls are ignored.
        if(mManager == null){
            mManager = new HolyBluetoothManager(context);
        }

        return mManager;
    }
}
