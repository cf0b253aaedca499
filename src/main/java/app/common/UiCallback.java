/*
 * Callbacks a UI layer implements to receive activation, ID submission and number input codes, and
 * to show warnings or toasts or dismiss a dialog.
 */
package app.common;

public interface UiCallback {

    //用户激活设备回调
    void activeUser(String code);

    //企业激活设备回调
    void enterpriseActiveDevice(String code);

    //提交身份证信息
    void onSubmitIDInfo(String code);

    void userActiveDevice(String code);

    void reactive();

    //显示提醒窗口
    void alertWarnig(String text);

    //显示提示
    void showToast(String text);

    //隐藏dialog对话框
    void dismissDialog();

    void inputNumber(String code);

    void signSettingBack();
}
