/*
 * Runs a registered user's service tasks against the fixture's test server. It covers enterprise
 * seals, the user's seal and face image, app config, listing and removing devices, the network
 * check and the privacy agreement. Each step goes through expect or fails with the code it must
 * reach, then reads back what the task stored. Two steps point SERV_URL at a local HTTP server or
 * at a closed port to force failure paths.
 */
package app.sign.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import f.a.a.b.a.a.response.BaseResultFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import sdk.lib.security.sign.client.core.bean.model.SealEntry;

/** The user's seals, images, devices, app config, the network and the privacy agreement. */
public class ServiceTaskTest extends TaskFixture {
    /**
     * Static, because JUnit creates a new instance for every test method and the file server must
     * start only once per JVM.
     */
    static boolean files;

    /** EnterpriseSealTask lists the enterprise's seals, EnterpriseSealImageTask fetches one, EnterpriseSealTotalTask both (2110). */
    @Test
    public void enterpriseSeals() throws Exception {
        String org = "Org" + System.nanoTime();
        // A fresh org name makes this user an enterprise whose list holds only the seal added
        // next.
        register("orgName", org, "activeType", "ActiveEnterprise");
        String seal = server.admin("seal", "orgName", org, "sealName", "Contract seal", "image", "c2VhbA==").get("sealId").getAsString();
        expect(2110, new EnterpriseSealTask(ctx, handler));
        // Unchecked cast; the first entry must be the seal just created.
        assertEquals(org + " " + seal, v("ENTERPRISE_NAME") + " " + ((List<SealEntry>) v("ENTERPRISE_SEAL_LIST")).get(0).getSealId());
        expect(2110, new EnterpriseSealImageTask(ctx, handler, bundle("IMAGEID", seal)));
        assertEquals("c2VhbA==", v("ENTERPRISE_SEAL_IMAGE"));
        expect(2110, new EnterpriseSealTotalTask(ctx, handler, null));
        // Serializing the total shows the SealList and SealItem field names as JSON keys.
        assertEquals("{\"total\":1,\"seals\":[{\"sealName\":\"Contract seal\",\"sealImage\":\"c2VhbA==\"}]}", JsonUtil.toJson(v("ENTERPRISE_SEAL_TOTAL")));
        // An unknown IMAGEID fails with the server's message.
        assertTrue(fails("0x12200000", new EnterpriseSealImageTask(ctx, handler, bundle("IMAGEID", "SEAL0"))).contains("no such seal"));

        // a server whose list answers and whose image request fails: the error is the image answer's
        HttpServer answers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths that end in image get the error body and every other path gets a one-seal list. So
        // the total task's list call succeeds and its image call fails.
        answers.createContext("/", x -> {
            byte[] b = (x.getRequestURI().getPath().endsWith("image") ? "{\"errCode\":\"0x14300003\",\"errMsg\":\"no image\"}"
                    : "{\"errCode\":\"0\",\"errMsg\":\"success\",\"total\":1,\"sealList\":[{\"sealId\":\"S1\"}]}").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        answers.start();
        // Port 0 gave a free port, and SERV_URL now points the tasks below at this server.
        PrefUtil.putString(ctx, "SERV_URL", "http://127.0.0.1:" + answers.getAddress().getPort() + "/");
        // The total task passes the image error message on as its failure text.
        assertEquals("no image", fails("0x12200000", new EnterpriseSealTotalTask(ctx, handler, null)));
        answers.stop(0);
    }

    /** UpdateSealTask (2110), UploadLiveImageTask (2023), AppConfigTask (2024), DeviceListTask and RemoveDeviceTask (2110). */
    @Test
    public void userServices() throws Exception {
        register();
        expect(2110, new UpdateSealTask(ctx, handler, "aGk="));
        // The new seal image ends up both in the result and in the stored _HANDWRITE_IMG.
        assertEquals("aGk= aGk=", v("USER_SIGN_IMAGE") + " " + stored("_HANDWRITE_IMG"));
        File face = new File(ctx.getFilesDir(), "face.png");
        // The PNG is written to a file whose path the live-image upload reads from
        // TEMP_BESTFACE_PATH.
        Files.write(face.toPath(), Base64.getDecoder().decode(RegisterTaskTest.image()));
        BaseResultFactory.stringValues.put("TEMP_BESTFACE_PATH", face.getPath());
        expect(2023, new UploadLiveImageTask(ctx, handler));
        expect(2024, new AppConfigTask(ctx, handler));
        // The stored OCR_CONFIG carries this app's appId, and TEMP_OCR_CURRENT_TIME is left at
        // "0".
        assertEquals(appId, JsonParser.parseString(PrefUtil.getString(ctx, "OCR_CONFIG")).getAsJsonObject().get("appId").getAsString());
        assertEquals("0", BaseResultFactory.stringValues.get("TEMP_OCR_CURRENT_TIME"));

        expect(2110, new DeviceListTask(ctx, handler));
        // The list is serialized and parsed again so its first entry can be read as plain JSON.
        JsonObject device = JsonParser.parseString(JsonUtil.toJson(v("DEVICE_LIST"))).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(CommonUtil.getDeviceId(ctx) + " 138", device.get("imei").getAsString() + " " + device.get("mobile").getAsString());
        // The device id comes from the list, and the removal ends with ERR_CODE 0x00000000.
        expect(2110, new RemoveDeviceTask(ctx, handler, bundle("DEVICE_ID", device.get("id").getAsString())));
        assertEquals("0x00000000", v("ERR_CODE"));
        // After the removal the token no longer works, so listing again fails with invalid token.
        assertTrue(fails("0x12200000", new DeviceListTask(ctx, handler)).contains("invalid token"));
    }

    /** NetworkCheckTask: 2112 when the server answers, 2111 (0x18000002) when not; tasks report the failure. */
    @Test
    public void networkCheckAndUnreachableServer() throws Exception {
        expect(2112, new NetworkCheckTask(ctx, handler));
        // Closing a socket bound to port 0 leaves a port with nothing listening, so connections to
        // it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PrefUtil.putString(ctx, "SERV_URL", "http://127.0.0.1:" + closed.getLocalPort() + "/MSSPServer/");
        // The check fails with 0x18000002, while AppConfigTask reports 0x12200000 with a message
        // that starts network failure.
        fails("0x18000002", new NetworkCheckTask(ctx, handler));
        assertTrue(fails("0x12200000", new AppConfigTask(ctx, handler)).startsWith("network failure"));
    }

    /** PrivacyAgreementTask: shows the text (2026), tells an update (2027) or that the user has read it (2028). */
    @Test
    public void privacyAgreement() throws Exception {
        // The flag keeps the file server from being started twice.
        if (!files) server.startFiles();
        files = true;
        server.admin("agreement", "text", "Terms 1");
        // Mode 0 always shows the agreement, and the text arrives in obj.
        expect(2026, new PrivacyAgreementTask(ctx, handler, 0, "USR_1"));
        assertEquals("Terms 1", obj.toString());
        // Saved so the check below can show that a new agreement advances the time.
        String seen = PrefUtil.getString(ctx, "PRIVACY_UPDATE_TIME");
        expect(2026, new PrivacyAgreementTask(ctx, handler, 1, "USR_1"));
        // Once USR_1 is marked as having read it, mode 1 returns 2028 and obj is null.
        PrefStore.getInstance(ctx).putValue("USR_1", "_PRIVACY_READ_STATUS", "true");
        expect(2028, new PrivacyAgreementTask(ctx, handler, 1, "USR_1"));
        assertNull(obj);
        server.admin("agreement", "text", "Terms 2");
        // A newer agreement makes mode 1 report 2027 with the new text and a later update time.
        expect(2027, new PrivacyAgreementTask(ctx, handler, 1, "USR_1"));
        assertEquals("Terms 2", obj.toString());
        assertTrue(Long.parseLong(PrefUtil.getString(ctx, "PRIVACY_UPDATE_TIME")) > Long.parseLong(seen));
    }
}
