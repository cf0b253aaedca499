/*
 * Checks whether the configured server host answers and reports 2112 when it does or 2111 when it
 * does not. Before sending 2111 it stores an error code and message in BaseResultFactory. Any
 * exception is sent through sendError as a ServiceException with that same code.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;

public class NetworkCheckTask implements Runnable {

    private Context context;
    private Handler handler;

    public NetworkCheckTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        ContextHolder.init(context);
    }

    @Override
    public void run() {

        try {

            // "/MSSPServer/" is stripped from the stored server URL, so a value ending in
            // host/MSSPServer/ probes just the part up to host.
            boolean result = HttpUtil.isServerReachable(context, PrefUtil.getString(context, "SERV_URL").replace("/MSSPServer/",
                    ""));
            if (!result) {
                BaseResultFactory.objectValues.put("ERR_CODE", "0x18000002");
                BaseResultFactory.objectValues.put("ERR_MSG", "网络不可用，请检查网络设置");
                CommonUtil.sendMessage(2111, null, handler);
            } else {
                CommonUtil.sendMessage(2112, null, handler);
            }

        } catch (Exception exp) {
            CommonUtil.sendError(new ServiceException("0x18000002", exp.getMessage()), handler);
        }
    }

}
