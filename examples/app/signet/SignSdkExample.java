/*
 * Activates a device and then signs one job through the SDK, against an in-process MsspServer. The
 * server first registers the app and issues an activation code, and the SDK reads APP_ID and
 * SERV_URL from the host's preferences. Each SdkRun.jump opens an SDK page, and the bridge call
 * answers it as the user would. Each settle lets the request finish and fire the anonymous
 * callback, which stores its result in a field that is read only after settle.
 */
package app.signet;

import app.signet.model.data.SignDataItem;
import app.signet.model.result.ActivationResult;
import app.signet.model.result.HandwritingResult;
import app.signet.request.ActivationRequest;
import app.signet.request.SignRequest;
import cn.org.bjca.signet.component.core.activity.SdkRun;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import com.google.gson.JsonParser;
import server.MsspServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part of the signing SDK against the server stand-in: it sets APP_ID and SERV_URL, activates with the
 * code its business side issued, then signs a job; the SDK page is answered as its user would. Prints each result.
 * Start: mvn -q test -Dtest=SignSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SignSdkExample {
    /**
     * Filled by onActivationResult during the first settle; its msspId is needed to build the sign
     * job.
     */
    ActivationResult activation;
    /**
     * Filled by onSignResult during the second settle.
     */
    HandwritingResult signed;

    @Test
    public void activateThenSign() throws Exception {
        MsspServer server = new MsspServer();
        server.start();
        // The app must be registered before an activation code can be issued for its appId.
        server.admin("app", "appId", "demo-app");
        // The admin reply is a JSON object, and the issued code is its activeCode member.
        String code = server.admin("activecode", "appId", "demo-app", "name", "张三", "cardNumber", "110101199001011234",
                "mobile", "13800000000").get("activeCode").getAsString();
        SdkRun run = new SdkRun();
        // Both settings are written before the first jump, so the activation below goes to
        // server.url() for demo-app.
        PrefUtil.putString(run.host, "APP_ID", "demo-app");
        PrefUtil.putString(run.host, "SERV_URL", server.url());

        // The anonymous subclass only captures the result; nothing happens with it until settle
        // runs the request.
        run.jump(new ActivationRequest(run.host, code) {
            public void onActivationResult(ActivationResult result) { activation = result; }
        });
        System.out.println("activation code " + code + ": the page asks for " + run.step());
        // Answers the activation page with a JSON body holding the PIN; the sign step below must
        // give the same PIN.
        run.bridge().userActiveDevice("{\"userPin\":\"246810\"}");
        // If the callback has not run by now, activation is still null and the next line throws.
        run.settle();
        System.out.println("ActivationResult: " + activation.getErrCode() + " " + activation.getErrMsg() + ", msspId "
                + activation.getMsspId() + ", user " + activation.getUserName() + ", mobile " + activation.getMobile());

        // The job is bound to the activated msspId and holds one item whose data is already Base64
        // text; signDataJobId in the reply names it.
        String job = server.admin("signjob", "msspId", activation.getMsspId(), "algorithm", "SM2", "usage", "SIGN", "items",
                JsonParser.parseString("[{\"dataId\":\"contract-1\",\"data\":\"5ZCI5ZCM5q2j5paH\"}]")).get("signDataJobId").getAsString();
        run.jump(new SignRequest(run.host, activation.getMsspId(), job) {
            public void onSignResult(HandwritingResult result) { signed = result; }
        });
        System.out.println("sign job " + job + ": the page asks for " + run.step());
        // The sign page takes the PIN as a plain string, not as JSON.
        run.bridge().inputNumber("246810");
        run.settle();
        // Only the certificate's length is printed, counted in Base64 characters.
        System.out.println("HandwritingResult: " + signed.getErrCode() + " " + signed.getErrMsg() + ", job " + signed.getSignJobId()
                + ", certificate " + signed.getCert().length() + " Base64 chars");
        for (Object item : signed.getSignDataList()) {
            // getSignDataList yields plain Objects here, so each one is cast back to SignDataItem.
            SignDataItem i = (SignDataItem) item;
            System.out.println("  item " + i.getDataId() + " signed: " + i.getSignResult());
        }
        // Not reached if any step above throws, because there is no finally block.
        server.stop();
    }
}
