/*
 * Supplies the permissions and request code a page asks for, and what the page does on each
 * outcome.
 */
package cn.talbevia.util;

/**
 * 页面申请运行时权限的回调
 */
public interface PermissionCallback {
    /** 权限全部授予后初始化页面 */
    void initView();

    /** 权限被拒绝时关闭页面 */
    void closePage();

    String[] getPermissions();

    int getPermissionRequestCode();
}
