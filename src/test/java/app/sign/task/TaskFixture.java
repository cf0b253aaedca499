/*
 * Provides the base for task tests, so tasks run as their callers run them. Before each test,
 * serve starts one MsspServer per test run and registers an app on it. It also points APP_ID and
 * SERV_URL at that server, and resets BaseResultFactory and the activity's thread fields. run
 * starts a task on a worker thread, joins the chain of threads the task spawns, and then idles the
 * main looper so the handler's messages are recorded in what. expect and fails assert on those
 * messages and on ERR_CODE and ERR_MSG. register and certify put a fresh user and then its
 * certificates in place, and must be called in that order.
 */
package app.sign.task;

import static cn.org.bjca.signet.component.core.activity.SdkRun.join;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import f.a.a.b.a.a.response.BaseResultFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MsspServer;

/**
 * Tasks as their callers run them: APP_ID and SERV_URL set, the Runnable on a worker thread against the
 * server stand-in (started once), the handler's messages read after the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TaskFixture {
    /**
     * Static, so all tests in the run share one server and one app id; it is created by the first
     * serve and never stopped here.
     */
    static MsspServer server;
    static String appId;
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * The codes of the messages received since run last cleared it; obj keeps only the last
     * message's object.
     */
    final List<Integer> what = new ArrayList<>();
    Object obj;
    Thread worker;
    /** Records the messages. */
    final Handler handler = new Handler(Looper.getMainLooper(), m -> {
        // Returning true marks the message handled.
        what.add(m.what);
        obj = m.obj;
        return true;
    });

    @Before
    public void serve() throws Exception {
        if (server == null) {
            server = new MsspServer();
            server.start();
            appId = server.admin("app").get("appId").getAsString();
        }
        PrefUtil.putString(ctx, "APP_ID", appId);
        PrefUtil.putString(ctx, "SERV_URL", server.url());
        BaseResultFactory.clearAll();
        // Clearing both thread fields stops run from joining threads a previous test left behind.
        SignetCoreApiActivity.taskThread = SignetCoreApiActivity.workThread = null;
    }

    /** Runs the task (and what it starts) to its end, each thread ending with its work; the messages it sent. */
    List<Integer> run(Runnable task) throws InterruptedException {
        what.clear();
        worker = new Thread(task);
        worker.start();
        join(worker);
        // taskThread is joined twice because the work thread can start a new task thread; joining
        // workThread between them catches the middle link of that chain.
        join(SignetCoreApiActivity.taskThread); // a chain: taskThread -> workThread -> taskThread
        join(SignetCoreApiActivity.workThread);
        join(SignetCoreApiActivity.taskThread);
        // Messages posted to the main looper are delivered only when it idles, so what is filled
        // here and not before.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so that the next run clearing what does not change a list already returned.
        return new ArrayList<>(what);
    }

    void expect(int message, Runnable task) throws InterruptedException {
        List<Integer> got = run(task);
        // Exactly one message must arrive; the failure text shows ERR_CODE and ERR_MSG so a wrong
        // message explains itself.
        assertEquals(v("ERR_CODE") + " " + v("ERR_MSG"), Arrays.asList(message), got);
    }

    /** The task fails with 2111 and the error code; its message. */
    String fails(String code, Runnable task) throws InterruptedException {
        expect(2111, task);
        // Appending "" turns a null message into "null" for the failure text instead of throwing.
        assertEquals(v("ERR_MSG") + "", code, v("ERR_CODE"));
        return (String) v("ERR_MSG");
    }

    static Object v(String key) {
        return BaseResultFactory.objectValues.get(key);
    }

    static void put(String key, Object value) {
        BaseResultFactory.objectValues.put(key, value);
    }

    static Bundle bundle(String... kv) {
        Bundle b = new Bundle();
        // Takes key and value pairs and prefixes each key with BUNDLE_KEY_; an odd number of
        // strings throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) b.putString("BUNDLE_KEY_" + kv[i], kv[i + 1]);
        return b;
    }

    static String card() {
        // The nanoTime suffix gives each registration its own card number within a run.
        return "11010" + System.nanoTime();
    }

    String mssp() {
        return PrefUtil.getString(ctx, "CURRENT_MSSP_ID");
    }

    String stored(String key) {
        return PrefStore.getInstance(ctx).getValue(mssp(), key);
    }

    /** A new user registered on this device with an activation code (ActiveDeviceTask). */
    void register(Object... more) throws InterruptedException {
        // Extra key and value pairs from more are appended after the defaults and are sent with
        // them when the activation code is created.
        Object[] kv = Stream.concat(Stream.of("appId", appId, "name", "Zhang San", "cardNumber", card(), "mobile", "138"), Stream.of(more)).toArray();
        expect(2114, new ActiveDeviceTask(ctx, handler, bundle("ACTIVE_CODE", server.admin("activecode", kv).get("activeCode").getAsString())));
    }

    /** The current user's COORDINATION certificates under PIN 111111 (request 1001). */
    void certify() throws InterruptedException {
        // REQ_CODE 1001 selects the certificate request that ends with 2116.
        put("REQ_CODE", 1001);
        expect(2116, new CertRequestTask(ctx, handler, "{\"userId\":\"u\",\"userPin\":\"111111\"}"));
    }
}
