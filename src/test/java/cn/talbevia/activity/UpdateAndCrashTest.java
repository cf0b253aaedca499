/*
 * Robolectric tests that run the app's self-update and crash-reporting paths end to end. Each test
 * gets a loopback HttpServer whose /portal.apk handler serves whatever the served field holds at
 * request time, so a test can change the body between attempts. update() gives the plug-in that
 * URL, builds UpdateService from the intent the host activity started, and waits for the download
 * thread. Only then do the assertions read the installer intent, the cached file and the progress
 * notification. crash() installs a recording default handler, lets CrashHandler wrap it and kills
 * a thread, so the tests can check whether a log file is left, depending on connectivity.
 */
package cn.talbevia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import cn.talbevia.application.MyApplication;
import cn.talbevia.portal.R;
import cn.talbevia.service.UpdateService;
import cn.talbevia.util.CrashHandler;

import com.example.H5PlusPlugin.PGPlugintest;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.DHInterface.IWebview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** UpdateService as the H5+ plug-in starts it, UpdateClickReceiver by its notification, CrashHandler as the runtime calls it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndCrashTest {
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    /**
     * Volatile because the HttpServer handler reads it on the server's own threads while the test
     * thread writes it between attempts; null makes the handler answer 404.
     */
    volatile byte[] served;
    /**
     * Kept so a test can call onStartCommand again with the same intent, as a second request from
     * the page.
     */
    Intent start;

    /** FileProvider keeps its roots in a static cache, but each test has a data dir of its own. */
    static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Before
    public void serve() throws Exception {
        // Runs before the server starts so that no download resolves FileProvider paths through a
        // cache filled in an earlier test.
        forgetFileProviderRoots();
        // Port 0 lets the system pick a free port, which update() reads back through getAddress()
        // to build the URL; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/portal.apk", exchange -> {
            byte[] body = served;
            // A length of -1 tells HttpServer that no body follows, so a null served value gives a
            // bare 404 and the download fails.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response; a connection left open would keep the
            // download thread waiting.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /** An APK-like archive; signed: it carries a PKCS#7 block with a certificate of its own. */
    static byte[] apk(boolean signed) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            // The fixed seed gives the same 40000 bytes on every call, so two unsigned archives
            // are byte-for-byte identical.
            byte[] dex = new byte[40000];
            new Random(7).nextBytes(dex);
            jar.putNextEntry(new JarEntry("classes.dex"));
            jar.write(dex);
            if (signed) {
                // A new EC key on every call, so the certificate belongs to no one else; its
                // validity starts and ends at the moment it is built.
                KeyPair key = KeyPairGenerator.getInstance("EC").generateKeyPair();
                X500Name name = new X500Name("CN=Someone else");
                X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, key.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate()));
                CMSSignedDataGenerator pkcs7 = new CMSSignedDataGenerator();
                pkcs7.addCertificate(cert);
                jar.putNextEntry(new JarEntry("META-INF/CERT.RSA"));
                // The PKCS#7 structure carries the certificate and no signed content or signer.
                jar.write(pkcs7.generate(new CMSAbsentContent()).getEncoded());
            }
        }
        return out.toByteArray();
    }

    /** The H5+ page calls the plug-in's update with [downloadUrl]; the system starts the service it asks for. */
    UpdateService update() throws Exception {
        // setupActivity gives a resumed activity whose shadow records the service the plug-in
        // starts.
        final Activity host = Robolectric.setupActivity(Activity.class);
        IWebview page = new IWebview() {
            public Activity getActivity() {
                return host;
            }

            // Scripts are ignored here; the update tests check only the service, the notification
            // and the installer.
            public void evalJS(String script) {
            }
        };
        new PGPlugintest().update(page, new JSONArray().put("http://127.0.0.1:" + server.getAddress().getPort() + "/portal.apk"));
        start = shadowOf(host).getNextStartedService();
        // The plug-in only asks for the service, so the test creates it from that intent and
        // delivers one start command with startId 1.
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        // The download runs on its own thread, so the service is returned only once that thread
        // has finished.
        awaitDownload();
        return service;
    }

    static void awaitDownload() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The thread is found by its class-name suffix because the test holds no reference to
            // it; each match gets up to 20 s.
            if (thread.getClass().getName().endsWith("$DownloadThread")) {
                thread.join(20000);
            }
        }
        // Idling the main looper runs whatever the download posted back to the main thread, such
        // as notification updates and starting the installer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification notification() {
        // The notification is looked up under the id R.layout.notification_progress.
        return shadowOf(manager()).getNotification(R.layout.notification_progress);
    }

    String text(Notification n) {
        // Throws NullPointerException if the notification carries no text.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The installer was started on the downloaded APK through the FileProvider, and the notification says so. */
    void assertInstalls(byte[] apk) throws Exception {
        // getNextStartedActivity consumes the intent, so a later call sees only activities started
        // after it.
        Intent install = shadowOf(app).getNextStartedActivity();
        // The APK is handed over as a content URI of the provider, under its cache path, with the
        // package-archive MIME type.
        assertEquals("android.intent.action.VIEW content://cn.talbevia.portal.provider/cache/Portal.apk application/vnd.android.package-archive",
                install.getAction() + " " + install.getDataString() + " " + install.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The cached Portal.apk must match the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(MyApplication.CacheDir, "Portal.apk").toPath()));
        // Text and progress are joined so that one assertion checks both; progress must be 100.
        assertEquals("点击安装 100", text(notification()) + " " + notification().extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void unsignedUpdateIsInstalled() throws Exception {
        served = apk(false);
        UpdateService service = update();
        assertInstalls(served);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void updateWithAnotherCertificateIsRefused() throws Exception {
        served = apk(true);
        UpdateService service = update();
        // An archive carrying a foreign certificate never reaches the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("下载失败，点击重新下载", text(notification()));
        // Progress above zero shows that the failure came after the download had begun.
        assertTrue(notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The whole archive stays on disk at its full length: it was downloaded in full and then
        // refused.
        assertEquals(served.length, new File(MyApplication.CacheDir, "Portal.apk").length());
        served = apk(false);
        // The same intent with startId 2 starts a new download, which now gets the unsigned
        // archive and installs it.
        service.onStartCommand(start, 0, 2); // the page asks again
        awaitDownload();
        assertInstalls(served);
    }

    @Test
    public void failedDownloadIsRetriedFromTheNotification() throws Exception {
        // served is still null here, so the server answers 404 and the download fails.
        UpdateService service = update();
        assertEquals("下载失败，点击重新下载", text(notification()));
        assertNull(shadowOf(app).getNextStartedActivity());
        served = apk(false);
        // Sending the failure notification's content intent is what a tap would do; idling
        // delivers it and starts the download again, now with a body to serve.
        notification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        awaitDownload();
        assertInstalls(served);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A thread dies of an uncaught exception, which then goes on to the runtime's handler; returns where the crash log would be. */
    static File crash() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Records each throwable that reaches the handler that was the default before
        // CrashHandler.init.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // If the order of these two calls were swapped, the recording handler would replace
        // CrashHandler instead of sitting behind it.
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication()); // as MyApplication does, over the runtime's handler
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the thread's uncaught handler has finished, so the log is
        // written and the exception passed on by then.
        thread.join();
        // get(0) fails with an exception if CrashHandler did not pass the throwable on.
        assertEquals("boom", passedOn.get(0).getMessage());
        return new File(Environment.getExternalStorageDirectory(), "crash/cn.talbevia.portal/crash.log");
    }

    @Test
    public void crashWithoutNetworkIsLogged() throws Exception {
        // External storage is mounted, so only the network state decides whether the log stays.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no active network, the crash log is left on disk.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String log = new String(Files.readAllBytes(crash().toPath()), "UTF-8");
        // The log itself is the failure message; it must name the version code and the exception
        // with its message.
        assertTrue(log, log.contains("versionCode=1;") && log.contains("error_content:java.lang.IllegalStateException: boom"));
    }

    @Test
    public void crashWithNetworkGoesToUpload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Checks that the default network is connected, which the next assertion depends on.
        assertTrue(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isConnected());
        // With a connection, no crash.log is left at the path.
        assertFalse(crash().exists());
    }
}
