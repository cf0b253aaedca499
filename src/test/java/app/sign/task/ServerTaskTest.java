package app.sign.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.signet.model.data.SignDataItem;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import com.sun.net.httpserver.HttpServer;
import f.a.a.b.a.a.response.BaseResultFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tasks against a loopback server that answers each path with a set text (none: HTTP 500). */
@RunWith(RobolectricTestRunner.class)
public class ServerTaskTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    final Map<String, String> answers = new HashMap<>();
    final Map<String, String> posted = new HashMap<>();
    final List<Integer> messages = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));
    HttpServer server;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/MSSPServer/", ex -> {
            String path = ex.getRequestURI().getPath().substring("/MSSPServer/".length());
            posted.put(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answers.containsKey(path) ? 200 : 500, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        PrefUtil.putString(ctx, "SERV_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/MSSPServer/");
        PrefUtil.putString(ctx, "CURRENT_MSSP_ID", "m1");
        PrefStore.getInstance(ctx).putValue("m1", "_TOKEN", "tok");
    }

    @After
    public void stop() {
        server.stop(0);
        BaseResultFactory.clearAll();
    }

    List<Integer> run(Runnable task) {
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    @Test
    public void postsTheBeanAndReadsTheAnswer() throws Exception {
        answers.put("m2/getsignlocation", "{\"errCode\":\"0\",\"docuStatus\":\"SIGNING\",\"docuUrl\":\"https://d/1\","
                + "\"sealLocation\":[{\"page\":1}],\"docuSealImage\":\"img\"}");
        assertEquals(Arrays.asList(2110), run(new SignLocationTask(ctx, handler, bundle("BUNDLE_KEY_DOCU_ID", "d1"))));
        JSONObject sent = new JSONObject(posted.get("m2/getsignlocation"));
        assertEquals("tok|d1|2.0|", sent.getString("token") + "|" + sent.getString("docuId") + "|"
                + sent.getString("version") + "|" + sent.getString("extParam"));
        assertEquals("https://d/1", BaseResultFactory.objectValues.get("DOCU_URL"));
        assertEquals("[{page=1}]", String.valueOf(BaseResultFactory.objectValues.get("SEAL_LOCATIONA")));
        assertEquals("0x00000000", BaseResultFactory.objectValues.get("ERR_CODE"));
    }

    @Test
    public void aRefusalAndAnHttpFailureReachTheHandlerAsErrors() {
        answers.put("m2/getsignlocation", "{\"errCode\":\"0x80001001\",\"errMsg\":\"bad token\"}");
        assertEquals(Arrays.asList(2111), run(new SignLocationTask(ctx, handler, bundle("BUNDLE_KEY_DOCU_ID", "d1"))));
        assertEquals("0x80001001|bad token", BaseResultFactory.objectValues.get("ERR_CODE") + "|"
                + BaseResultFactory.objectValues.get("ERR_MSG"));

        assertEquals(Arrays.asList(2111, 2111), run(new RemoveDeviceTask(ctx, handler, bundle("BUNDLE_KEY_DEVICE_ID", "dev"))));
        assertEquals("0x12200000", BaseResultFactory.objectValues.get("ERR_CODE"));
        assertTrue(String.valueOf(BaseResultFactory.objectValues.get("ERR_MSG")).contains("HTTP 500"));
        assertEquals("dev", JsonUtil.fromJson(posted.get("m2/removeuserdevice"), Map.class).get("deviceId"));
    }

    @Test
    public void addSignRejectsDataThatIsNotBase64() {
        answers.put("m2/getuserkeystate", "{\"errCode\":\"0\",\"keyState\":\"NORMAL\"}");
        answers.put("m2/addsigndatajob", "{\"errCode\":\"0\"}");
        PrefStore.getInstance(ctx).putValue("m1", "_RSA_SIGN_CERT", "cert");
        BaseResultFactory.objectValues.put("SIGN_DATA_LIST", new ArrayList<>(Arrays.asList(
                JsonUtil.fromJson("{\"dataId\":\"1\",\"data\":\"aGk=\"}", SignDataItem.class),
                JsonUtil.fromJson("{\"dataId\":\"2\",\"data\":\"h%i\"}", SignDataItem.class))));
        Bundle args = bundle("BUNDLE_KEY_ADD_SIGN_DATATYPE", "CLEAR_DATA");
        args.putString("BUNDLE_KEY_ADD_SIGN_ALGO", "SHA256withRSA");
        args.putString("BUNDLE_KEY_ADD_SIGN_TYPE", "SIGN");
        assertEquals(Arrays.asList(2111), run(new AddSignTask(ctx, handler, args)));
        assertEquals("0x12100000", BaseResultFactory.objectValues.get("ERR_CODE"));
        assertFalse(posted.containsKey("m2/addsigndatajob"));
    }
}
