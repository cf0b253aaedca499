/*
 * Runs the signing tasks end to end against MsspServer and checks the single handler message each
 * one sends, plus the values it leaves in BaseResultFactory. Each test first registers a device
 * user through TaskFixture.register. Most tests then obtain certificates with certify, since
 * signing checks for a local certificate. Sign data goes in through the shared SIGN_DATA_LIST
 * entry built by items, and the task rewrites that list, so item reads what the last task left
 * there. A REQ_CODE put before SignDataFinishTask selects how the finish continues and which
 * message ends it.
 */
package app.sign.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.os.Environment;

import app.common.StorageConstants;
import app.storage.PrefStore;
import app.signet.model.data.SignDataItem;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import f.a.a.b.a.a.response.BaseResultFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import server.MsspServer;

/** Sign jobs, documents and offline signatures. */
public class SignTaskTest extends TaskFixture {

    /**
     * Builds each SignDataItem from JSON and numbers dataId by the list's size at the time, so
     * items("a", "b") gives dataIds 0 and 1; each data string is inserted into the JSON as it is.
     */
    static List<SignDataItem> items(String... data) {
        List<SignDataItem> l = new ArrayList<>();
        for (String d : data) l.add(JsonUtil.fromJson("{\"dataId\":\"" + l.size() + "\",\"data\":\"" + d + "\"}", SignDataItem.class));
        return l;
    }

    @SuppressWarnings("unchecked")
    static SignDataItem item(int i) {
        // Reads the i-th item of whatever list the last task stored under SIGN_DATA_LIST; the cast
        // is unchecked, so a list of another element type fails only where an element is used.
        return ((List<SignDataItem>) v("SIGN_DATA_LIST")).get(i);
    }

    /** SignInitTask passes on the server's error for a job it does not hand out, or for a token it refuses (the sign flow runs in the activity test). */
    @Test
    public void signInitOfAnUnknownJobFails() throws Exception {
        register();
        // JOB0 is an id the server never issued, so the task reports the server's E_JOB code
        // through ERR_CODE.
        fails(MsspServer.E_JOB, new SignInitTask(ctx, handler, "JOB0"));
        // Overwriting the current user's stored token makes the next request carry a token the
        // server rejects, and fails returns the message that came with it.
        PrefStore.getInstance(ctx).putValue(mssp(), "_TOKEN", "stale");
        assertEquals("invalid token", fails("0x12200000", new SignInitTask(ctx, handler, mssp())));
    }

    /** AddSignTask checks the data and the local certificate, posts the job (2118); SignDataFinishTask (1036) finishes it. */
    @Test
    public void addSignAndFinish() throws Exception {
        register();
        Bundle args = bundle("ADD_SIGN_ALGO", "SHA1withRSA", "ADD_SIGN_DATATYPE", "CLEAR_DATA", "ADD_SIGN_TYPE", "SIGN", "ADD_MEMO", "m");
        // The second entry contains "%", which is outside the Base64 alphabet, so the data check
        // fails before any certificate is looked at.
        put("SIGN_DATA_LIST", items("aGk=", "h%i"));
        fails("0x12100000", new AddSignTask(ctx, handler, args));
        put("SIGN_DATA_LIST", items("aGk="));
        // With valid data but no certificate on the device yet, the task fails on the local
        // certificate check; certify comes next for that reason.
        fails("0x8000100D", new AddSignTask(ctx, handler, args));
        certify();
        put("SIGN_DATA_LIST", items("aGk=", "aG8="));
        expect(2118, new AddSignTask(ctx, handler, args));
        // With REQ_CODE 1036 the finish ends with 2020 and writes the signing certificate both
        // into USER_CERT and into each rewritten item.
        put("REQ_CODE", 1036);
        expect(2020, new SignDataFinishTask(ctx, "111111", handler));
        assertEquals(stored("_RSA_SIGN_CERT"), v("USER_CERT"));
        assertEquals(stored("_RSA_SIGN_CERT"), item(1).getSignCert());
    }

    /**
     * ChallengeSignTask's job finished under 1050 goes on to LocalCertSyncTask (offline certificates, 2110);
     * OfflineSignTask signs with them (2110) and the next sync hands the records to the server.
     */
    @Test
    public void challengeOfflineCertsAndOfflineSign() throws Exception {
        register();
        certify();
        expect(2118, new ChallengeSignTask(ctx, handler));
        // The job id is taken from the raw JSON the challenge left under TEMP_ADD_SIGN_RESULT and
        // is kept for the LocalCertSyncTask at the end.
        String job = JsonParser.parseString(BaseResultFactory.stringValues.get("TEMP_ADD_SIGN_RESULT")).getAsJsonObject().get("signDataJobId").getAsString();
        Bundle args = bundle("ADD_SIGN_ALGO", "SM3withSM2", "ADD_SIGN_DATATYPE", "CLEAR_DATA", "OFFLINE_SIGN_TEXT", "hello", "ADD_SIGN_TYPE", "SIGN");
        // Before any offline certificate has been fetched, OfflineSignTask fails.
        fails("0x14300001", new OfflineSignTask(ctx, handler, args, "111111"));
        // REQ_CODE 1050 sends the finish on to the offline certificate sync, which ends with 2110
        // and fills USER_MSSPID and USER_NAME.
        put("REQ_CODE", 1050);
        expect(2110, new SignDataFinishTask(ctx, "111111", handler));
        assertEquals(mssp() + " Zhang San", v("USER_MSSPID") + " " + v("USER_NAME"));

        expect(2110, new OfflineSignTask(ctx, handler, args, "111111"));
        assertEquals(stored("_SM2_OFFLINE_SIGN_CERT"), v("OFFLINE_CERT"));
        // The key carries the BUNDLE_KEY_ prefix that bundle adds, so it replaces the algorithm;
        // an RSA algorithm makes the task use the RSA offline certificate instead of the SM2 one.
        args.putString("BUNDLE_KEY_ADD_SIGN_ALGO", "SHA256withRSA");
        expect(2110, new OfflineSignTask(ctx, handler, args, "111111"));
        assertEquals(stored("_RSA_OFFLINE_SIGN_CERT"), v("OFFLINE_CERT"));
        assertNotNull(v("OFFLINE_SIGNATURE"));
        // Offline signature records are cached under the app id and the first nine characters of
        // the mssp id; the two signatures above leave exactly two files there.
        File dir = new File(Environment.getExternalStorageDirectory(), StorageConstants.offlineCacheDir + "/" + appId + "/" + mssp().substring(0, 9));
        assertEquals(2, dir.list().length);
        // The sync hands the cached records to the server and deletes them, which leaves the
        // directory empty.
        expect(2110, new LocalCertSyncTask(ctx, handler, job, "111111"));
        assertEquals(0, dir.list().length);
    }

    /** SignDocInitTask (2118), SignDocumentTask signs the document's hash (2020); SignLocationTask tells the signed state. */
    @Test
    public void signDocument() throws Exception {
        register();
        certify();
        // The server creates a document for the current user; its docuId, docuHash and docuUrl
        // drive the three tasks and the checks below.
        JsonObject d = server.admin("document", "msspId", mssp(), "content", "Y29udHJhY3Q=", "algorithm", "SM2", "url", "https://docs.example/1");
        Bundle docu = bundle("DOCU_ID", d.get("docuId").getAsString(), "DOCU_IMAGE", "aGk=");
        expect(2118, new SignDocInitTask(ctx, handler, docu));
        // SignDocInitTask keeps the document id in TEMP_DOCU_ID, where the later steps read it.
        assertEquals(d.get("docuId").getAsString(), BaseResultFactory.stringValues.get("TEMP_DOCU_ID"));
        expect(2020, new SignDocumentTask(ctx, d.get("docuHash").getAsString(), handler));
        assertEquals(stored("_SM2_SIGN_CERT"), v("USER_CERT"));
        // The signed item is serialised with Gson to check that its cert field holds the same
        // certificate as USER_CERT.
        assertEquals(v("USER_CERT"), JsonParser.parseString(JsonUtil.toJson(item(0))).getAsJsonObject().get("cert").getAsString());
        expect(2110, new SignLocationTask(ctx, handler, docu));
        assertEquals("SIGNED aGk= " + d.get("docuUrl").getAsString(), v("DOCU_STATUS") + " " + v("DOCU_SEAL_IMAGE") + " " + v("DOCU_URL"));
        // A document id the server does not know gives E_DOC.
        fails(MsspServer.E_DOC, new SignLocationTask(ctx, handler, bundle("DOCU_ID", "DOC0")));
    }
}
