/*
 * Stands in for the signing service's server (MSSPServer), which can't be had here: an in-memory HTTP
 * server on a free loopback port answering the SDK's m2/... and m/... paths with JSON computed from the
 * request and its state, admin/... paths for what the business side creates, and the agreement file host
 * over TLS. Error codes: the E_* constants; any malformed request gets E_PARAM.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

public class MsspServer {
    public static final String E_PARAM = "0x80000000", E_TOKEN = "0x80001001", E_USER = "0x80001003", E_CODE = "0x80001004",
            E_DEVICE = "0x80001005", E_PIN = "0x80001006", E_LOCKED = "0x80001007", E_CSR = "0x80001008", E_USED = "0x80001009",
            E_JOB = "0x8000100A", E_SIG = "0x8000100B", E_NOCERT = "0x8000100C", E_DOC = "0x8000100E", E_SEAL = "0x8000100F",
            E_FILE = "0x80001010", E_ACCOUNT = "0x80001011", E_NOPIN = "0x80001012";
    public static final String FILES_HOST = "files.example", AGREEMENT = "https://files.example/MSSPFileServer/agreement.txt";
    public int maxPinTries = 5;

    static class App { String id, name, config; JsonObject policy; }
    static class Device { String id, key, name; }
    static class Code { String id, app, type, user; boolean used; }
    static class Seal { String id, org, name, image; }
    static class Job { String id, user, alg, usage, doc; JsonArray items = new JsonArray(); boolean biz, done; }
    static class Doc { String id, user, alg, location, url, seal, signature; byte[] content; }
    static class User {
        String id, app, name, mobile, card, org, account, authCode, pin, seal, live;
        int fails;
        long lockUntil;
        final Map<String, SubjectPublicKeyInfo> keys = new HashMap<>();
        final Map<String, String> certs = new LinkedHashMap<>();
        final Set<String> issued = new HashSet<>(); // every certificate issued to the user, older ones too
        final Set<String> recorded = new HashSet<>(); // the offline signatures already recorded
        final List<Device> devices = new ArrayList<>();
    }
    static class Fail extends RuntimeException {
        final String code;
        Fail(String code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    final Ca ca = new Ca();
    final SecureRandom rnd = new SecureRandom();
    final Map<String, App> apps = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, Job> jobs = new LinkedHashMap<>();
    final Map<String, Doc> docs = new HashMap<>();
    final Map<String, Seal> seals = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String[]> tokens = new HashMap<>(); // token -> {msspId, device id}
    String agreement = "Privacy agreement of the signing service (stand-in).";
    long agreementTime = System.currentTimeMillis();
    HttpServer http;
    HttpsServer https;

    /** Starts on a free loopback port and returns it. */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/MSSPServer/", this::serve);
        http.createContext("/", x -> send(x, "/".equals(x.getRequestURI().getPath()) ? 200 : 404, "MSSP stand-in", "text/plain"));
        http.start();
        return port();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The SDK's SERV_URL: http://127.0.0.1:port/MSSPServer/ */
    public String url() { return "http://127.0.0.1:" + port() + "/MSSPServer/"; }

    /** Serves files.example:443 on a loopback address named in -Djdk.net.hosts.file; HttpsURLConnection trusts it. */
    public void startFiles() throws Exception {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) throw new IllegalStateException("start the JVM with -Djdk.net.hosts.file=<writable file>");
        String ip = System.getProperty("mssp.files.ip");
        if (ip == null) System.setProperty("mssp.files.ip", ip = "127." + (1 + rnd.nextInt(250)) + "." + rnd.nextInt(256) + "." + (1 + rnd.nextInt(250)));
        Path own = Path.of("/proc/sys/kernel/hostname");
        String host = Files.isReadable(own) ? " " + Files.readString(own).trim() : "";
        Files.writeString(Path.of(hosts), "127.0.0.1 localhost" + host + "\n" + ip + " " + FILES_HOST + "\n");
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ca.tls(FILES_HOST)));
        https.createContext("/MSSPFileServer/", x -> {
            String p = x.getRequestURI().getPath();
            if (p.endsWith("/agreement.json"))
                send(x, 200, json("url", AGREEMENT, "updateTime", String.valueOf(agreementTime)).toString(), "application/json");
            else send(x, AGREEMENT.endsWith(p) ? 200 : 404, agreement, "text/plain");
        });
        https.start();
        ca.trust();
    }

    /** admin/{what} in-process, body of key/value pairs; throws unless errCode is "0". */
    public JsonObject admin(String what, Object... kv) {
        JsonObject o = call("admin/" + what, json(kv));
        if (o == null || !"0".equals(s(o, "errCode"))) throw new IllegalStateException("admin/" + what + ": " + o);
        return o;
    }

    void serve(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath().substring("/MSSPServer/".length());
        byte[] in = x.getRequestBody().readAllBytes();
        JsonObject b = null;
        if (p.equals("m2/uploadfile")) b = json("contentType", x.getRequestHeaders().getFirst("Content-Type"), "body", Ca.b64(in));
        else try {
            b = JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            // answered below
        }
        JsonObject o = b == null ? err(new Fail(E_PARAM, "the body is not a JSON object")) : call(p, b);
        send(x, o == null ? 404 : 200, (o == null ? err(new Fail(E_PARAM, "no path " + p)) : o).toString(), "application/json");
    }

    static void send(HttpExchange x, int status, String text, String type) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** Answers path ("m2/precheck", "admin/app"...) for the body; null for an unknown path. */
    public synchronized JsonObject call(String path, JsonObject r) {
        try {
            switch (path) {
                case "m2/precheck": return precheck(r);
                case "m2/activedevice": return activeDevice(r);
                case "m2/regwithauthcode": return regWithAuthCode(r);
                case "m2/regwithuseraccount": return regWithAccount(r);
                case "m2/selfreg": return selfReg(r);
                case "m2/uploadfile": return upload(s(r, "contentType"), Ca.b64d(s(r, "body")));
                case "m2/uploadidcardimage":
                    app(r);
                    need(r, "name");
                    need(r, "cardNumber");
                    image(r, "headImage");
                    return ok();
                case "m2/uploadliveimage": auth(r).live = image(r, "image"); return ok();
                case "m2/useractive": return userActive(r);
                case "m2/reqcert": return reqCert(r, false);
                case "m2/reqlocalcert": return reqCert(r, true);
                case "m2/checkpin": return checkPin(r);
                case "m2/userlogin": return login(r);
                case "m2/getuserkeystate": return keyState(r);
                case "m2/addsigndatajob": return addSign(r);
                case "m2/reqchallengesign": return job(challenge(auth(r)));
                case "m2/signinit": return signInit(r);
                case "m2/signdocuinit": return signDocInit(r);
                case "m2/signdatafinish": return signFinish(r);
                case "m2/signdocufinish": return signDocFinish(r);
                case "m2/recordlocalsigndata": return record(r);
                case "m2/getenterpriseseal": return sealList(r);
                case "m2/getenterprisesealimage": return sealImage(r);
                case "m2/getdevicelist": return deviceList(r);
                case "m2/removeuserdevice": return removeDevice(r);
                case "m2/getsignlocation": return signLocation(r);
                case "m2/getappconfig": return put(ok(), "config", app(r).config);
                case "m/updatepersonalseal": auth(r).seal = image(r, "sealImage"); return ok();
                case "m/reactive": return reactive(r);
                case "admin/app": return adminApp(r);
                case "admin/user": return adminUser(r);
                case "admin/activecode": return adminCode(r);
                case "admin/signjob": return adminJob(r);
                case "admin/document": return adminDoc(r);
                case "admin/seal": return adminSeal(r);
                case "admin/agreement":
                    agreement = need(r, "text");
                    agreementTime = Math.max(System.currentTimeMillis(), agreementTime + 1);
                    return put(ok(), "url", AGREEMENT, "updateTime", String.valueOf(agreementTime));
                default: return null;
            }
        } catch (Fail f) {
            return err(f);
        } catch (RuntimeException e) {
            return err(new Fail(E_PARAM, "bad request: " + e));
        }
    }

    // ---- registration

    JsonObject precheck(JsonObject r) {
        App a = app(r);
        String ac = s(r, "activeCode"), state = "NEED_ACTIVATE";
        JsonObject ui = obj(r, "userInfo");
        if (ac != null && !ac.isEmpty()) {
            Code c = code(ac);
            if (c == null || !c.app.equals(a.id)) throw new Fail(E_PARAM, "unknown activation code");
            if (c.used) throw new Fail(E_USED, "the activation code has been used");
            state = "AUTHCODE_RIGHT";
        } else if (ui != null) state = byCard(a.id, s(ui, "userName"), s(ui, "cardNumber")) == null ? "NO_USER" : "USER_EXIST";
        return put(ok(), "userState", state);
    }

    JsonObject activeDevice(JsonObject r) {
        App a = app(r);
        JsonObject ui = obj(r, "userInfo");
        User u = ui == null ? null : byCard(a.id, s(ui, "name"), s(ui, "cardNumber"));
        if (u == null) throw new Fail(E_USER, "no user with this name and ID number");
        if ("ENTERPRISE".equalsIgnoreCase(s(r, "userType")) && (u.org == null || !u.org.equals(s(obj(r, "orgInfo"), "orgName"))))
            throw new Fail(E_USER, "the user is not a member of that organisation");
        return registered(u, r);
    }

    JsonObject regWithAuthCode(JsonObject r) {
        App a = app(r);
        Code c = code(s(r, "activeCode"));
        if (c == null || !c.app.equals(a.id)) throw new Fail(E_CODE, "unknown activation code");
        if (c.used) throw new Fail(E_USED, "the activation code has been used");
        if (enterprise(c.type) != "ENTERPRISE".equalsIgnoreCase(s(r, "type"))) throw new Fail(E_PARAM, "type does not match the activation code");
        c.used = true;
        return registered(users.get(c.user), r);
    }

    JsonObject regWithAccount(JsonObject r) {
        App a = app(r);
        String acct = s(obj(r, "userInfo"), "USER_ACCOUNT");
        for (User u : users.values())
            if (u.app.equals(a.id) && acct != null && acct.equals(u.account) && u.authCode.equals(s(r, "authCode"))) return registered(u, r);
        throw new Fail(E_ACCOUNT, "unknown account or wrong auth code");
    }

    JsonObject registered(User u, JsonObject r) {
        String policy = apps.get(u.app).policy.toString();
        return put(ok(), "token", bind(u, r.get("deviceInfo")), "msspId", u.id, "name", u.name, "mobile", u.mobile, "phone", u.mobile,
                "appPolicy", policy, "policy", policy);
    }

    JsonObject selfReg(JsonObject r) {
        App a = app(r);
        JsonObject ui = obj(r, "userInfo");
        if (!files.containsKey(s(ui, "posPicId")) || !files.containsKey(s(ui, "negPicId"))) throw new Fail(E_FILE, "upload both ID card pictures first");
        for (User x : users.values())
            if (x.app.equals(a.id) && need(ui, "cardNumber").equalsIgnoreCase(x.card)) throw new Fail(E_PARAM, "the ID number is already registered");
        String mobile = s(ui, "mobile");
        User u = newUser(a.id, "USR_", need(ui, "name"), "null".equals(mobile) ? "" : mobile, s(ui, "cardNumber"), null, null);
        return put(ok(), "activeCode", codeJson(newCode(a.id, "ActivePersonal", u)));
    }

    /** The file part of a multipart/form-data body. */
    JsonObject upload(String type, byte[] b) {
        int i = type == null ? -1 : type.indexOf("boundary=");
        if (i < 0) throw new Fail(E_FILE, "not a multipart/form-data upload");
        byte[] mark = ("\r\n--" + type.substring(i + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int h = find(b, "\r\n\r\n".getBytes(), 0) + 4;
        b = Arrays.copyOfRange(b, h, Math.max(h, find(b, mark, h)));
        if (b.length == 0) throw new Fail(E_FILE, "no file in the upload");
        String id = "F" + hex(8);
        files.put(id, b);
        return put(ok(), "fileId", id);
    }

    static int find(byte[] a, byte[] m, int from) {
        for (int i = from; i <= a.length - m.length; i++) if (Arrays.equals(a, i, i + m.length, m, 0, m.length)) return i;
        return -1;
    }

    // ---- PIN, keys and certificates

    JsonObject userActive(JsonObject r) {
        User u = auth(r);
        String pin = s(r, "pin");
        if (pin == null || !pin.matches("[0-9a-fA-F]{64}")) throw new Fail(E_NOPIN, "set a PIN to activate the certificates");
        JsonObject params = obj(r, "params");
        Map<String, SubjectPublicKeyInfo> keys = new HashMap<>();
        for (JsonObject e : entries(u, "COORDINATION")) {
            String id = s(e, "id");
            SubjectPublicKeyInfo k = SubjectPublicKeyInfo.getInstance(Ca.b64d(need(params, id)));
            if (!Ca.fits(k, s(e, "algorithm"))) throw new Fail(E_CSR, "params." + id + " must be a " + s(e, "algorithm") + " public key");
            keys.put(id, k);
        }
        if (params != null && !keys.keySet().containsAll(params.keySet())) throw new Fail(E_CSR, "params names an entry that is not COORDINATION");
        u.keys.clear();
        u.keys.putAll(keys);
        u.pin = pin.toLowerCase();
        u.fails = 0;
        u.lockUntil = 0;
        return put(ok(), "coordinationData", "C=CN,CN=" + u.name + ",UID=" + u.id);
    }

    /** reqcert: for the keys of useractive, subject C=CN,CN=name,UID=msspId; reqlocalcert: SOFT_CERT entries, a finished job. */
    JsonObject reqCert(JsonObject r, boolean local) {
        User u = auth(r);
        Job j = local ? jobs.get(s(r, "userCode")) : null;
        if (local && (j == null || !j.user.equals(u.id) || !j.done)) throw new Fail(E_JOB, "userCode must be a sign job this user has finished");
        JsonObject m = obj(r, local ? "certSecrets" : "certReqMap"), out = new JsonObject();
        if (m == null || m.size() == 0) throw new Fail(E_CSR, "no certificate requests");
        for (String id : m.keySet()) {
            JsonObject e = entry(u, id);
            PKCS10CertificationRequest c = Ca.csr(s(m, id));
            SubjectPublicKeyInfo key = local ? null : u.keys.get(id);
            if (e == null || !s(e, "kind").equalsIgnoreCase(local ? "SOFT_CERT" : "COORDINATION") || !local && key == null)
                throw new Fail(E_CSR, local ? "no SOFT_CERT entry " + id : "no key registered at useractive for " + id);
            if (c == null || !Ca.fits(c.getSubjectPublicKeyInfo(), s(e, "algorithm")) || !local && !Ca.sameKey(key, c.getSubjectPublicKeyInfo()))
                throw new Fail(E_CSR, "the request for " + id + " is not a PKCS#10 request signed by " + (local ? "a " + s(e, "algorithm") + " key" : "the registered key"));
            if (local ? !c.getSubject().toString().contains(u.id) : !Map.of("C", "CN", "CN", u.name, "UID", u.id).equals(Ca.names(c.getSubject())))
                throw new Fail(E_CSR, "the subject of " + id + " must be C=CN,CN=" + u.name + ",UID=" + u.id);
            try {
                out.addProperty(id, ca.issue(c.getSubjectPublicKeyInfo(), Ca.subject(u.name, u.id), !"AUTH".equalsIgnoreCase(s(e, "usage"))));
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        }
        for (String id : out.keySet()) u.certs.put(id, s(out, id));
        u.issued.addAll(u.certs.values());
        return put(ok(), "certMap", out);
    }

    JsonObject checkPin(JsonObject r) {
        User u = auth(r);
        if (locked(u)) throw lockedFail(u);
        if (u.pin == null) throw new Fail(E_NOPIN, "no PIN set yet");
        if (u.pin.equalsIgnoreCase(s(r, "pin"))) {
            u.fails = 0;
            return ok();
        }
        if (++u.fails >= maxPinTries) u.lockUntil = System.currentTimeMillis() + 30 * 60_000L;
        throw u.lockUntil != 0 ? lockedFail(u) : new Fail(E_PIN, "wrong PIN, " + (maxPinTries - u.fails) + " tries left");
    }

    boolean locked(User u) {
        if (u.lockUntil != 0 && System.currentTimeMillis() >= u.lockUntil) u.lockUntil = u.fails = 0;
        return u.lockUntil != 0;
    }

    static Fail lockedFail(User u) { return new Fail(E_LOCKED, "PIN locked until " + u.lockUntil); }

    JsonObject keyState(JsonObject r) {
        User u = auth(r);
        JsonObject o = put(ok(), "keyState", locked(u) ? "PIN_LOCKED" : u.pin == null ? "NOT_ACTIVE" : "NORMAL");
        return u.lockUntil != 0 ? put(o, "lockTime", u.lockUntil) : o;
    }

    JsonObject login(JsonObject r) {
        User u = member(r);
        Device d = device(u, deviceKey(r.get("deviceInfo")));
        if (d == null) throw new Fail(E_DEVICE, "this device is not registered for the user");
        return put(ok(), "token", token(u, d), "handwriteImg", u.seal == null ? "" : u.seal);
    }

    JsonObject reactive(JsonObject r) {
        User u = member(r);
        u.keys.clear();
        u.pin = null;
        u.fails = 0;
        u.lockUntil = 0;
        return put(ok(), "msspId", u.id);
    }

    User member(JsonObject r) {
        App a = app(r);
        User u = users.get(s(r, "msspId"));
        if (u == null || !u.app.equals(a.id)) throw new Fail(E_USER, "no such user in this app");
        return u;
    }

    // ---- signing

    JsonObject addSign(JsonObject r) {
        User u = auth(r);
        Job j = newJob(u, s(r, "signAlgo"), s(r, "signType"), r.get("signDataList"), null);
        cert(u, j.alg, j.usage);
        return job(j);
    }

    /** msspId: a job id, or the user's id for the first open admin job, else a challenge. */
    JsonObject signInit(JsonObject r) {
        User u = auth(r);
        String id = s(r, "msspId");
        Job j = jobs.get(id);
        if (j == null && id != null && !id.isEmpty() && !id.equals(u.id)) throw new Fail(E_JOB, "no sign job " + id);
        if (j == null) for (Job x : jobs.values()) if (j == null && x.biz && !x.done && x.user.equals(u.id)) j = x;
        if (j != null && (!j.user.equals(u.id) || j.done)) throw new Fail(E_JOB, "sign job " + id + " is not open for this user");
        return job(j != null ? j : challenge(u));
    }

    Job challenge(User u) {
        JsonObject pick = null;
        for (JsonObject e : entries(u, "COORDINATION"))
            if (pick == null || !u.certs.containsKey(s(pick, "id")) && u.certs.containsKey(s(e, "id"))) pick = e;
        if (pick == null) throw new Fail(E_NOCERT, "the app policy has no COORDINATION entry");
        JsonArray a = new JsonArray();
        a.add(json("data", Ca.b64(bytes(32))));
        return newJob(u, s(pick, "algorithm"), s(pick, "usage"), a, null);
    }

    Job newJob(User u, String signAlgo, String usage, JsonElement items, String doc) {
        Job j = new Job();
        j.id = "JOB" + hex(8);
        j.user = u.id;
        j.alg = alg(signAlgo);
        j.usage = "AUTH".equalsIgnoreCase(usage) ? "AUTH" : "SIGN";
        j.doc = doc;
        int n = 0;
        for (JsonElement e : items.getAsJsonArray()) {
            JsonObject it = e.getAsJsonObject();
            Ca.b64d(need(it, "data"));
            j.items.add(json("dataId", s(it, "dataId") != null ? s(it, "dataId") : "D" + ++n, "data", s(it, "data"), "extInfo", it.get("extInfo")));
        }
        if (j.items.size() == 0) throw new Fail(E_PARAM, "a sign job needs items");
        jobs.put(j.id, j);
        return j;
    }

    static String alg(String s) {
        String a = s == null ? "" : s.toUpperCase();
        if (a.contains("SM2") || a.contains("SM3")) return "SM2";
        if (a.contains("RSA")) return "RSA";
        throw new Fail(E_PARAM, "unknown algorithm " + s);
    }

    /** The job's algorithm (RSA, SM2) is what the device signs by. */
    static String sigAlg(String alg) {
        return "SM2".equals(alg) ? "SM3withSM2" : "SHA256withRSA";
    }

    JsonObject job(Job j) {
        return put(ok(), "signDataJobId", j.id, "algorithm", j.alg, "usage", j.usage, "userId", j.user, "signDataList", j.items.deepCopy());
    }

    JsonObject signFinish(JsonObject r) {
        User u = auth(r);
        Job j = jobs.get(s(r, "signDataJobId"));
        if (j == null || !j.user.equals(u.id) || j.done) throw new Fail(E_JOB, "no open sign job " + s(r, "signDataJobId") + " for this user");
        if (locked(u)) throw lockedFail(u);
        String cert = cert(u, j.alg, j.usage), first = null;
        JsonArray sent = r.has("signDataList") ? r.getAsJsonArray("signDataList") : new JsonArray(), out = new JsonArray();
        for (JsonElement e : j.items) {
            JsonObject it = e.getAsJsonObject();
            String id = s(it, "dataId"), sig = null;
            for (JsonElement g : sent) if (id.equalsIgnoreCase(s(g.getAsJsonObject(), "dataId"))) sig = s(g.getAsJsonObject(), "signResult");
            if (sig == null || !Ca.verify(cert, sigAlg(j.alg), Ca.b64d(s(it, "data")), sig))
                throw new Fail(E_SIG, "the signature of item " + id + " does not verify with the user's " + j.alg + " " + j.usage + " certificate");
            out.add(json("dataId", id, "signResult", sig, "signCert", cert, "extInfo", it.get("extInfo")));
            if (first == null) first = sig;
        }
        j.done = true;
        if (j.doc != null) docs.get(j.doc).signature = first;
        return put(ok(), "signDataJobId", j.id, "signDataList", out);
    }

    JsonObject signDocInit(JsonObject r) {
        User u = auth(r);
        Doc d = doc(u, s(r, "docuId"));
        String cert = cert(u, d.alg, "SIGN"), img = s(r, "docuImage");
        if (img != null && !img.isEmpty()) d.seal = img;
        JsonArray items = new JsonArray();
        items.add(json("dataId", d.id, "data", Ca.b64(sha256(d.content))));
        return put(job(newJob(u, d.alg, "SIGN", items, d.id)), "cert", cert, "docuId", d.id);
    }

    /** data: the Base64 signature over the document's SHA-256 (the data of its sign-init item). */
    JsonObject signDocFinish(JsonObject r) {
        User u = auth(r);
        Doc d = doc(u, s(r, "docId"));
        if (locked(u)) throw lockedFail(u);
        String cert = cert(u, d.alg, "SIGN"), b64 = need(r, "data");
        if (!Ca.verify(cert, sigAlg(d.alg), sha256(d.content), b64))
            throw new Fail(E_SIG, "the signature does not verify over document " + d.id + " with the user's " + d.alg + " SIGN certificate");
        d.signature = b64;
        return put(ok(), "docId", d.id, "signResult", b64, "signCert", cert);
    }

    JsonObject record(JsonObject r) {
        User u = auth(r);
        String cert = s(r, "cert");
        if (!u.id.equals(s(r, "msspId"))) throw new Fail(E_PARAM, "msspId is not the token's user");
        if (cert == null || !u.issued.contains(cert)) throw new Fail(E_NOCERT, "the certificate was not issued to this user");
        JsonArray recs = r.getAsJsonArray("records");
        if (recs.size() == 0) throw new Fail(E_PARAM, "no records");
        // the request names one certificate (its first file's); each record verifies with one issued to the user
        for (JsonElement e : recs) {
            if (u.issued.stream().noneMatch(c -> Ca.verifyHash(c, need(e.getAsJsonObject(), "signData"), need(e.getAsJsonObject(), "signature"))))
                throw new Fail(E_SIG, "an offline signature does not verify");
            if (!u.recorded.add(need(e.getAsJsonObject(), "signature"))) throw new Fail(E_PARAM, "an offline signature is already recorded");
        }
        return ok();
    }

    // ---- seals, documents, devices

    JsonObject sealList(JsonObject r) {
        User u = auth(r);
        if (u.org == null) throw new Fail(E_SEAL, "not an enterprise user");
        JsonArray a = new JsonArray();
        for (Seal s : seals.values()) if (u.org.equals(s.org)) a.add(json("sealId", s.id, "sealName", s.name));
        return put(ok(), "enterpriseName", u.org, "total", a.size(), "sealList", a);
    }

    JsonObject sealImage(JsonObject r) {
        User u = auth(r);
        Seal s = seals.get(s(r, "imageId"));
        if (s == null || !s.org.equals(u.org)) throw new Fail(E_SEAL, "no such seal of the user's enterprise");
        return put(ok(), "sealImage", s.image);
    }

    JsonObject deviceList(JsonObject r) {
        User u = auth(r);
        JsonArray a = new JsonArray();
        for (Device d : u.devices) a.add(json("deviceName", d.name, "id", d.id, "mobile", u.mobile, "imei", d.key));
        return put(ok(), "devices", a);
    }

    JsonObject removeDevice(JsonObject r) {
        User u = auth(r);
        String id = s(r, "deviceId");
        if (!u.devices.removeIf(d -> d.id.equals(id))) throw new Fail(E_DEVICE, "no device " + id + " of this user");
        tokens.values().removeIf(t -> t[1].equals(id));
        return ok();
    }

    JsonObject signLocation(JsonObject r) {
        User u = auth(r);
        Doc d = doc(u, s(r, "docuId"));
        return put(ok(), "docuStatus", d.signature == null ? "UNSIGNED" : "SIGNED", "docuUrl", d.url, "sealLocation", d.location,
                "docuSealImage", d.seal != null ? d.seal : u.seal != null ? u.seal : "");
    }

    Doc doc(User u, String id) {
        Doc d = docs.get(id);
        if (d == null || d.user != null && !d.user.equals(u.id)) throw new Fail(E_DOC, "no document " + id + " for this user");
        return d;
    }

    // ---- admin

    JsonObject adminApp(JsonObject r) {
        App a = new App();
        a.id = or(s(r, "appId"), "APP" + hex(4));
        a.name = or(s(r, "name"), a.id);
        a.policy = obj(r, "policy");
        if (a.policy == null) {
            JsonArray e = new JsonArray();
            for (String x : new String[]{"CO_RSA_SIGN COORDINATION RSA", "CO_SM2_SIGN COORDINATION SM2", "SC_RSA_SIGN SOFT_CERT RSA", "SC_SM2_SIGN SOFT_CERT SM2"}) {
                String[] k = x.split(" ");
                e.add(json("id", k[0], "kind", k[1], "usage", "SIGN", "algorithm", k[2], "seed", hex(16)));
            }
            a.policy = json("certEntries", e);
        }
        a.config = or(s(r, "config"), json("appId", a.id, "appName", a.name).toString());
        apps.put(a.id, a);
        return put(ok(), "appId", a.id, "appPolicy", a.policy.toString(), "config", a.config);
    }

    JsonObject adminUser(JsonObject r) {
        String acct = s(r, "account");
        User u = newUser(app(r).id, acct != null ? "ENA_" : "USR_", acct != null ? or(s(r, "name"), acct) : need(r, "name"),
                s(r, "mobile"), s(r, "cardNumber"), s(r, "orgName"), acct);
        u.authCode = or(s(r, "authCode"), String.valueOf(100000 + rnd.nextInt(900000)));
        return put(ok(), "msspId", u.id, "authCode", u.authCode);
    }

    JsonObject adminCode(JsonObject r) {
        App a = app(r);
        String type = or(s(r, "activeType"), "ActivePersonal"), org = s(r, "orgName");
        User u = s(r, "msspId") != null ? user(s(r, "msspId")) : null;
        for (User x : users.values()) if (u == null && x.app.equals(a.id) && x.card != null && x.card.equalsIgnoreCase(s(r, "cardNumber"))) u = x;
        if (u == null) u = newUser(a.id, "USR_", need(r, "name"), s(r, "mobile"), need(r, "cardNumber"), null, null);
        if (enterprise(type)) u.org = or(org, u.org);
        if (enterprise(type) && u.org == null) throw new Fail(E_PARAM, "an enterprise code needs orgName");
        Code c = newCode(a.id, type, u);
        return put(ok(), "authCode", c.id, "activeCode", codeJson(c), "msspId", u.id);
    }

    JsonObject adminJob(JsonObject r) {
        Job j = newJob(user(need(r, "msspId")), s(r, "algorithm"), s(r, "usage"), r.get("items"), null);
        j.biz = true;
        return job(j);
    }

    JsonObject adminDoc(JsonObject r) {
        Doc d = new Doc();
        d.id = "DOC" + hex(6);
        d.user = s(r, "msspId") != null ? user(s(r, "msspId")).id : null;
        d.content = Ca.b64d(need(r, "content"));
        d.alg = alg(or(s(r, "algorithm"), "RSA"));
        d.location = or(s(r, "sealLocation"), "1,100,100");
        d.url = s(r, "url");
        docs.put(d.id, d);
        return put(ok(), "docuId", d.id, "docuUrl", d.url, "docuHash", Ca.b64(sha256(d.content)));
    }

    JsonObject adminSeal(JsonObject r) {
        String img = image(r, "image");
        if (s(r, "orgName") == null) {
            user(need(r, "msspId")).seal = img;
            return ok();
        }
        Seal s = new Seal();
        s.id = "SEAL" + hex(6);
        s.org = s(r, "orgName");
        s.name = need(r, "sealName");
        s.image = img;
        seals.put(s.id, s);
        return put(ok(), "sealId", s.id);
    }

    // ---- state helpers

    App app(JsonObject r) {
        App a = apps.get(s(r, "appId"));
        if (a == null) throw new Fail(E_PARAM, "unknown appId " + s(r, "appId"));
        return a;
    }

    User user(String id) {
        User u = users.get(id);
        if (u == null) throw new Fail(E_USER, "no user " + id);
        return u;
    }

    User auth(JsonObject r) {
        String[] se = tokens.get(s(r, "token"));
        if (se == null) throw new Fail(E_TOKEN, "invalid token");
        return users.get(se[0]);
    }

    User byCard(String app, String name, String card) {
        for (User u : users.values())
            if (u.app.equals(app) && u.card != null && u.card.equalsIgnoreCase(card) && Objects.equals(u.name, name)) return u;
        return null;
    }

    User newUser(String app, String prefix, String name, String mobile, String card, String org, String account) {
        User u = new User();
        u.id = prefix + String.format("%012d", (rnd.nextLong() & Long.MAX_VALUE) % 1_000_000_000_000L);
        u.app = app;
        u.name = name;
        u.mobile = or(mobile, "");
        u.card = card;
        u.org = org;
        u.account = account;
        users.put(u.id, u);
        return u;
    }

    Code newCode(String app, String type, User u) {
        Code c = new Code();
        c.id = "AC" + hex(5).toUpperCase();
        c.app = app;
        c.type = type;
        c.user = u.id;
        codes.put(c.id, c);
        return c;
    }

    static String codeJson(Code c) { return json("activeType", c.type, "authCode", c.id).toString(); }

    static boolean enterprise(String type) {
        return "ActiveEnterprise".equalsIgnoreCase(type) || "ActiveEnterpriseOperator".equalsIgnoreCase(type);
    }

    /** By the code's JSON ({"activeType", "authCode"}) in hex of UTF-8, as the tasks send it. */
    Code code(String ac) {
        try {
            return codes.get(s(JsonParser.parseString(new String(Hex.decode(ac), StandardCharsets.UTF_8)).getAsJsonObject(), "authCode"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    List<JsonObject> entries(User u, String kind) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : apps.get(u.app).policy.getAsJsonArray("certEntries"))
            if (kind == null || kind.equalsIgnoreCase(s(e.getAsJsonObject(), "kind"))) l.add(e.getAsJsonObject());
        return l;
    }

    JsonObject entry(User u, String id) {
        for (JsonObject e : entries(u, null)) if (id.equals(s(e, "id"))) return e;
        return null;
    }

    String cert(User u, String alg, String usage) {
        for (JsonObject e : entries(u, "COORDINATION"))
            if (alg.equalsIgnoreCase(s(e, "algorithm")) && usage.equalsIgnoreCase(s(e, "usage")) && u.certs.containsKey(s(e, "id")))
                return u.certs.get(s(e, "id"));
        throw new Fail(E_NOCERT, "no " + alg + " " + usage + " certificate issued to " + u.id);
    }

    String bind(User u, JsonElement info) {
        String key = deviceKey(info);
        Device d = device(u, key);
        if (d == null) {
            u.devices.add(d = new Device());
            d.id = "DEV" + hex(4);
            d.key = key;
            d.name = s(info.getAsJsonObject(), "deviceName");
        }
        return token(u, d);
    }

    static Device device(User u, String key) {
        for (Device d : u.devices) if (d.key.equals(key)) return d;
        return null;
    }

    /** The imei of the device info (CommonUtil.getDeviceInfo: the device id with the SIGNET_SDK mark). */
    static String deviceKey(JsonElement info) {
        return need(info != null && info.isJsonObject() ? info.getAsJsonObject() : null, "imei");
    }

    String token(User u, Device d) {
        String t = hex(16);
        tokens.put(t, new String[]{u.id, d.id});
        return t;
    }

    static String image(JsonObject r, String k) {
        Ca.b64d(need(r, k));
        return s(r, k);
    }

    byte[] bytes(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    String hex(int n) { return new BigInteger(1, bytes(n)).toString(16); }

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON helpers

    /** A JSON object of key/value pairs; null values are left out. */
    public static JsonObject json(Object... kv) { return put(new JsonObject(), kv); }

    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.add(k, new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String or(String a, String b) { return a != null ? a : b; }

    static String need(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null || v.isEmpty()) throw new Fail(E_PARAM, k + " is missing");
        return v;
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonObject ok() { return json("errCode", "0", "errMsg", "success"); }

    static JsonObject err(Fail f) { return json("errCode", f.code, "errMsg", f.getMessage()); }
}
