/*
 * Requests whichever of the callback's permissions are not yet granted, then turns the outcome
 * into initView or closePage. checkPermissions runs first. The activity's permission-result
 * callback has to forward to handleRequestPermissionsResult, which reacts only to this callback's
 * request code.
 */
package cn.talbevia.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请：全部授予则 initView()，有拒绝则 closePage()
 */
public class PermissionHelper {
    private final Activity activity;
    private final PermissionCallback callback;

    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void checkPermissions() {
        // Only permissions not yet granted are requested, so the system dialog asks for just
        // those.
        List<String> missing = new ArrayList<>();
        for (String permission : callback.getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, no dialog appears and initView runs at once.
        if (missing.isEmpty()) {
            callback.initView();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), callback.getPermissionRequestCode());
        }
    }

    /**
     * @return true 表示该结果属于本次申请并已处理
     */
    public boolean handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != callback.getPermissionRequestCode()) {
            return false;
        }
        // An empty grantResults, as when the request is interrupted, counts as denied and closes
        // the page.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // A single denial anywhere leaves granted false.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.initView();
        } else {
            callback.closePage();
        }
        return true;
    }
}
