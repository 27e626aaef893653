/*
 * Stands in for the tracker vendor's REST backend and its OSS file host, which can't be had here.
 * It keeps real state in memory: accounts (phone or email with a password, or a third-party
 * token), the captcha codes it issues (printed, and readable through GET admin/captcha?account=
 * <countryCode>-<phone>), access tokens checked on every signed-in call, each user's profile,
 * nuts, shares, groups, members with their devices and locations, found reports and sync uploads,
 * and the product catalogue, firmware and app version it holds (changeable through POST
 * admin/product and admin/appVersion). A user joins a group on a web page outside the app (the
 * owner's QR code leads there); here POST admin/groupMember {groupCode, userCode} does it. Upload
 * tokens name this server as the OSS endpoint, and PUT/GET under /oss/ store and serve the files.
 * Every answer is the app's envelope: "ret" 0 on success, otherwise one of the codes
 * HandleErrorHelper maps, with a "message".
 * In-process: BackendServer.start(0) takes a free port; from a shell: main [port] (8080).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves every request on one HttpServer context, and handle splits it three ways. help-center
 * GETs are read from disk, and oss/ paths other than oss/token store or serve files. All other
 * paths go through route while holding the object's lock, and route's JSON result comes back with
 * HTTP 200 even on failure. route first answers calls that need no sign-in, then
 * account/login/<provider>. For everything else it resolves the Authorization header (a leading
 * "Basic " is dropped) to a uuid through tokens, so a token from register or login must come
 * first. A thrown Fail becomes its ret code and message; any other RuntimeException gives ret 500.
 * Nuts are stored by tagId but found by articleUuid or tagId, and shares, found reports and group
 * views are read from these same maps.
 */
public class BackendServer {
    private static final String LOSING = "LOSING";
    private static final String NORMAL = "NORMAL";

    private final HttpServer http;
    private final String baseUrl;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JsonObject> users = new HashMap<>();        // uuid -> user, as getUser answers it
    private final Map<String, String> logins = new HashMap<>();           // account key -> uuid
    private final Map<String, String> passwords = new HashMap<>();        // uuid -> password
    private final Map<String, String> tokens = new HashMap<>();           // access token -> uuid
    private final Map<String, String> captchas = new HashMap<>();         // account key -> last code
    private final Map<String, Integer> captchaCounts = new HashMap<>();
    private final Map<String, JsonObject> nuts = new LinkedHashMap<>();   // tagId -> nut, with ownerUuid
    private final Map<String, JsonObject> shares = new LinkedHashMap<>(); // id -> {id, articleUuid, userUuid}
    private final Map<String, JsonObject> groups = new LinkedHashMap<>(); // code -> group
    private final Map<String, List<String>> groupMembers = new HashMap<>();
    private final Map<String, JsonObject> memberDevices = new HashMap<>();      // user uuid -> device
    private final Map<String, List<JsonObject>> locations = new HashMap<>();    // user uuid -> newest first
    private final List<JsonObject> foundReports = new ArrayList<>();             // newest first
    private final List<JsonObject> syncUploads = new ArrayList<>();
    private final Set<String> ossTokens = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();             // object key -> bytes
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private int catalogueVersion = 1;
    private JsonObject appVersion;

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening on " + server.url());
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        putProduct(json("{id:1,name:'Nut 3',firmware:{version:'12',url:'" + baseUrl + "oss/firmware/nut3_12.zip'}}"));
        putProduct(json("{id:2,name:'Nut Mini',firmware:{version:'7',url:'" + baseUrl + "oss/firmware/mini_7.zip'}}"));
        appVersion = json("{versionName:'3.1.0',versionCode:310,forceUpdate:false,noticeEnable:true,appType:'Release',"
                + "description:'Bug fixes',downloadUrl:'" + baseUrl + "oss/apk/nutapp-3.1.0.apk'}");
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address to give the app, ending in "/". */
    public String url() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith("help-center/") && method.equals("GET")) {
            handleHelp(ex, path);
            return;
        }
        if (path.startsWith("oss/") && !path.equals("oss/token")) {
            handleFile(ex, method, path.substring(4), body);
            return;
        }
        JsonObject answer;
        try {
            synchronized (this) {
                String text = new String(body, StandardCharsets.UTF_8);
                answer = route(method, path, query(ex.getRequestURI().getRawQuery()),
                        text.isEmpty() ? null : JsonParser.parseString(text), ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Fail f) {
            answer = new JsonObject();
            answer.addProperty("ret", f.code);
            answer.addProperty("message", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new JsonObject();
            answer.addProperty("ret", 500);
            answer.addProperty("message", "internal server error");
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject route(String method, String path, Map<String, String> q, JsonElement in, String auth) {
        JsonObject body = in != null && in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
        String[] p = path.split("/");
        switch (method + " " + path) {
            case "POST account/captcha":
            case "POST account/mailCaptcha":
                return sendCaptcha(body, path.endsWith("mailCaptcha"));
            case "GET account/captcha/profile":
                return ok("data", json("{ttsEnable:" + "86".equals(strip(q.get("countryCode"))) + "}"));
            case "POST account/register/mobile":
                return register(phoneKey(body), body);
            case "POST account/register/email":
                return register(emailKey(str(body, "email")), body);
            case "POST account/password/email":
                uuidOf(emailKey(str(body, "email")));
                log("password reset mail to " + str(body, "email"));
                return ok();
            case "POST account/password/reset": {
                String uuid = uuidOf(phoneKey(body));
                useCaptcha(phoneKey(body), str(body, "captcha"));
                passwords.put(uuid, str(body, "password"));
                return ok();
            }
            case "GET app/version":
                return withRet(appVersion);
            case "GET products": {
                boolean newer = parseInt(q.get("lastVersion")) < catalogueVersion;
                JsonObject data = new JsonObject();
                data.add("items", newer ? gson.toJsonTree(products.values()) : new JsonArray());
                return ok("lastVersion", catalogueVersion, "data", data);
            }
            case "GET admin/captcha":
                return ok("data", captchas.get(q.get("account")));
            case "POST admin/product":
                putProduct(body);
                catalogueVersion++;
                return ok();
            case "POST admin/appVersion":
                appVersion = body;
                return ok();
            case "POST admin/groupMember": {
                List<String> members = groupMembers.get(str(body, "groupCode"));
                if (members == null) throw new Fail(410, "no such group");
                if (!users.containsKey(str(body, "userCode"))) throw new Fail(201, "user does not exist");
                if (!members.contains(str(body, "userCode"))) members.add(str(body, "userCode"));
                return ok();
            }
            default:
        }
        if (path.startsWith("account/login/")) {
            return login(path.substring("account/login/".length()), body);
        }
        String me = signedIn(auth);
        JsonObject user = users.get(me);
        switch (method + " " + path) {
            case "GET account/user":
                return ok("user", user);
            case "POST account/user":
                body.entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
                return ok();
            case "POST account/profile":
                user.add("push_type", body.get("pushType"));
                user.add("push_token", body.get("pushToken"));
                return ok();
            case "POST account/bind/email": {
                String key = emailKey(str(body, "email"));
                if (!me.equals(logins.getOrDefault(key, me))) throw new Fail(203, "already registered");
                logins.entrySet().removeIf(e -> e.getKey().startsWith("email:") && me.equals(e.getValue()));
                logins.put(key, me);
                user.add("email", json("{address:'" + str(body, "email") + "',verify_state:0}"));
                log("verification mail to " + str(body, "email"));
                return ok();
            }
            case "POST account/bind/mobile": {
                String key = phoneKey(body);
                if (!me.equals(logins.getOrDefault(key, me))) throw new Fail(203, "already registered");
                useCaptcha(key, str(body, "captcha"));
                logins.entrySet().removeIf(e -> !e.getKey().contains(":") && me.equals(e.getValue()));
                logins.put(key, me);
                user.add("mobile", json("{country_code:'" + strip(str(body, "countryCode")) + "',number:'" + str(body, "phone") + "'}"));
                return ok();
            }
            case "POST account/logout":
                tokens.remove(token(auth));
                return ok();
            case "POST account/delete":
                deleteAccount(me);
                return ok();
            case "GET nuts":
                return listNuts(me);
            case "POST nuts/v2/bind":
            case "POST nuts/v3/update":
                return ok("nut", saveNut(me, body));
            case "POST nuts/delete": {
                JsonObject nut = nuts.get(str(body, "tagId"));
                if (nut == null) throw new Fail(304, "nut already deleted");
                owned(nut, me);
                nuts.remove(str(nut, "tagId"));
                shares.values().removeIf(s -> str(nut, "articleUuid").equals(str(s, "articleUuid")));
                return ok();
            }
            case "POST nuts/losing/create": {
                JsonObject nut = owned(findNut(str(body, "articleUuid")), me);
                if (LOSING.equals(str(nut, "status"))) throw new Fail(305, "nut is already losing");
                nut.addProperty("status", LOSING);
                return ok();
            }
            case "POST nuts/found": {
                JsonArray payload = new JsonArray();
                String deviceId = str(body, "deviceId");
                boolean mine = nuts.values().stream().anyMatch(n -> deviceId.equals(str(n, "deviceId")) && canSee(n, me));
                foundReports.stream().filter(r -> mine && deviceId.equals(str(r, "device_id")))
                        .limit(Math.max(1, body.has("size") ? body.get("size").getAsInt() : 1)).forEach(payload::add);
                JsonObject data = new JsonObject();
                data.add("payload", payload);
                return ok("data", data);
            }
            case "POST firmware/check": {
                JsonObject product = products.get(str(body, "productId"));
                return product == null ? ok() : ok("firmware", product.get("firmware"));
            }
            case "GET shares":
                return ok("shareRecords", shareUsers(owned(findNut(q.get("articleUUID")), me)));
            case "POST shares/invite":
                return invite(me, body);
            case "POST shares/delete":
                return deleteShare(me, str(body, "id"), str(body, "userUuid"));
            case "GET groups": {
                JsonArray list = new JsonArray();
                groups.forEach((code, g) -> { if (groupMembers.get(code).contains(me)) list.add(g); });
                return ok("data", list);
            }
            case "POST groups": {
                String code = UUID.randomUUID().toString();
                JsonObject group = json("{type:'FAMILY',status:'NORMAL'}");
                group.addProperty("code", code);
                group.addProperty("name", str(body, "name"));
                group.addProperty("userCode", me);
                group.addProperty("createTime", now());
                group.addProperty("updateTime", now());
                groups.put(code, group);
                groupMembers.put(code, new ArrayList<>(List.of(me)));
                return ok("data", code);
            }
            case "POST members/device":
                body.addProperty("userCode", me);
                memberDevices.put(me, body);
                return ok();
            case "POST members/locations":
                for (JsonElement e : in.getAsJsonArray()) {
                    e.getAsJsonObject().addProperty("userCode", me);
                    locations.computeIfAbsent(me, k -> new ArrayList<>()).add(0, e.getAsJsonObject());
                }
                return ok();
            case "POST sync":
                for (JsonElement e : in.getAsJsonArray()) {
                    syncUploads.add(e.getAsJsonObject());
                    applySync(me, e.getAsJsonObject());
                }
                return ok();
            case "GET oss/token":
                return ossToken(q.get("category"));
            default:
        }
        if (method.equals("GET") && p.length == 3 && p[0].equals("groups") && p[2].equals("members")) {
            requireMember(p[1], me);
            JsonArray list = new JsonArray();
            for (String uuid : groupMembers.get(p[1])) list.add(member(p[1], uuid, me));
            return ok("data", list);
        }
        if (method.equals("DELETE") && p.length == 4 && p[0].equals("groups") && p[2].equals("members")) {
            requireMember(p[1], me);
            if (!me.equals(p[3]) && !me.equals(str(groups.get(p[1]), "userCode"))) {
                throw new Fail(317, "only the group owner removes others");
            }
            groupMembers.get(p[1]).remove(p[3]);
            return ok();
        }
        if (method.equals("GET") && p.length == 5 && p[0].equals("groups") && p[4].equals("locations")) {
            requireMember(p[1], me);
            List<JsonObject> all = locations.getOrDefault(p[3], List.of());
            int size = Math.max(1, parseInt(q.get("size"))), from = (Math.max(1, parseInt(q.get("page"))) - 1) * size;
            JsonObject data = new JsonObject();
            data.add("records", gson.toJsonTree(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))));
            return ok("data", data);
        }
        throw new Fail(410, "no such call: " + method + " " + path);
    }

    // ---- accounts ----

    private JsonObject sendCaptcha(JsonObject body, boolean byMail) {
        String key = phoneKey(body);
        String scene = str(body, "scene");
        int count = captchaCounts.merge(key, 1, Integer::sum);
        if (count > 5) throw new Fail(210, "too many codes requested");
        if ("NUT_REGISTER_ACCOUNT".equals(scene) && logins.containsKey(key)) throw new Fail(203, "already registered");
        if ("NUT_RESET_PASSWORD".equals(scene)) uuidOf(key);
        String code = String.format("%06d", random.nextInt(1000000));
        captchas.put(key, code);
        log("captcha for " + key + " by " + (byMail ? "mail to " + str(body, "email") : str(body, "noticeType")) + ": " + code);
        return ok("noticeType", str(body, "noticeType"));
    }

    /** key is "<countryCode>-<phone>", "email:<address>" or "<provider>:<token>". */
    private JsonObject register(String key, JsonObject body) {
        if (logins.containsKey(key)) throw new Fail(203, "already registered");
        if (key.startsWith("email:")) {
            log("activation mail to " + str(body, "email"));
        } else if (!key.contains(":")) {
            useCaptcha(key, str(body, "captcha"));
        }
        String uuid = UUID.randomUUID().toString();
        JsonObject user = new JsonObject();
        user.addProperty("uuid", uuid);
        user.addProperty("create_time", now());
        user.addProperty("device_pw_msb", hex(8));
        user.addProperty("device_pw_lsb", hex(8));
        user.addProperty("unread_message_count", 0);
        if (key.startsWith("email:")) {
            user.addProperty("name", str(body, "email"));
            user.add("email", json("{address:'" + str(body, "email") + "',verify_state:0}"));
        } else if (!key.contains(":")) {
            user.addProperty("name", str(body, "phone"));
            user.add("mobile", json("{country_code:'" + str(body, "countryCode") + "',number:'" + str(body, "phone") + "'}"));
        } else {
            user.addProperty("name", key.substring(0, key.indexOf(':')) + " user");
        }
        users.put(uuid, user);
        logins.put(key, uuid);
        passwords.put(uuid, str(body, "password"));
        return ok("access_token", issueToken(uuid));
    }

    private JsonObject login(String provider, JsonObject body) {
        String key;
        if (provider.equals("mobile") || provider.equals("email")) {
            key = provider.equals("mobile") ? phoneKey(body) : emailKey(str(body, "email"));
            if (!String.valueOf(str(body, "password")).equals(passwords.get(uuidOf(key)))) {
                throw new Fail(220, "wrong password");
            }
        } else {
            // A third-party sign-in: its token names the account, which the first sign-in creates.
            key = provider + ":" + str(body, "token");
            if (!logins.containsKey(key)) register(key, body);
        }
        return ok("access_token", issueToken(logins.get(key)));
    }

    private void deleteAccount(String me) {
        users.remove(me);
        passwords.remove(me);
        logins.values().removeIf(me::equals);
        tokens.values().removeIf(me::equals);
        nuts.values().removeIf(n -> me.equals(str(n, "ownerUuid")));
        shares.values().removeIf(s -> me.equals(str(s, "userUuid")) || findNutOrNull(str(s, "articleUuid")) == null);
        groupMembers.values().forEach(m -> m.remove(me));
    }

    private String issueToken(String uuid) {
        String token = hex(16);
        tokens.put(token, uuid);
        users.get(uuid).addProperty("access_token", token);
        return token;
    }

    private String signedIn(String auth) {
        String uuid = tokens.get(token(auth));
        if (uuid == null) throw new Fail(202, "please sign in again");
        return uuid;
    }

    private String uuidOf(String key) {
        String uuid = logins.get(key);
        if (uuid == null) throw new Fail(201, "user does not exist");
        return uuid;
    }

    private void useCaptcha(String key, String captcha) {
        if (captcha == null || !captcha.equals(captchas.get(key))) throw new Fail(205, "wrong captcha");
        captchas.remove(key);
    }

    // ---- nuts and shares ----

    private JsonObject saveNut(String me, JsonObject body) {
        JsonObject nut = nuts.get(str(body, "tagId"));
        if (nut != null) owned(nut, me);
        else nut = new JsonObject();
        String articleUuid = str(nut, "articleUuid") != null ? str(nut, "articleUuid")
                : str(body, "articleUuid") != null ? str(body, "articleUuid") : UUID.randomUUID().toString();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) nut.add(e.getKey(), e.getValue());
        nut.addProperty("articleUuid", articleUuid);
        nut.addProperty("ownerUuid", me);
        if (!nut.has("position")) nut.add("position", new JsonObject());   // no position reported yet
        // The app's state 2 is a nut declared lost; sending any other state ends the loss.
        nut.addProperty("status", "2".equals(str(body, "state")) ? LOSING : NORMAL);
        nuts.put(str(body, "tagId"), nut);
        return nut;
    }

    private JsonObject listNuts(String me) {
        JsonArray own = new JsonArray(), sub = new JsonArray();
        for (JsonObject nut : nuts.values()) {
            if (me.equals(str(nut, "ownerUuid"))) {
                JsonObject copy = nut.deepCopy();
                copy.addProperty("ownType", 1);
                copy.add("articleShares", shareUsers(nut));
                own.add(copy);
            }
        }
        for (JsonObject share : shares.values()) {
            if (me.equals(str(share, "userUuid"))) {
                JsonObject copy = findNutOrNull(str(share, "articleUuid")).deepCopy();
                copy.addProperty("ownType", 2);
                copy.addProperty("shareId", str(share, "id"));
                sub.add(copy);
            }
        }
        return ok("nutsOwn", own, "nutsSub", sub);
    }

    private JsonArray shareUsers(JsonObject nut) {
        JsonArray list = new JsonArray();
        for (JsonObject share : shares.values()) {
            if (str(nut, "articleUuid").equals(str(share, "articleUuid"))) {
                JsonObject user = users.get(str(share, "userUuid"));
                JsonObject info = new JsonObject();
                info.addProperty("userUuid", str(share, "userUuid"));
                info.addProperty("name", str(user, "name"));
                info.addProperty("email", user.has("email") ? str(user.getAsJsonObject("email"), "address") : null);
                info.addProperty("avatar", str(user, "avatar_url"));
                list.add(info);
            }
        }
        return list;
    }

    private JsonObject invite(String me, JsonObject body) {
        JsonObject nut = owned(findNut(str(body, "articleUuid")), me);
        String key = body.has("email") ? emailKey(str(body, "email")) : phoneKey(body);
        String target = uuidOf(key);
        if (target.equals(me)) throw new Fail(317, "the owner can't share with himself");
        for (JsonObject share : shares.values()) {
            if (target.equals(str(share, "userUuid")) && str(nut, "articleUuid").equals(str(share, "articleUuid"))) {
                throw new Fail(322, "already shared");
            }
        }
        JsonObject share = new JsonObject();
        share.addProperty("id", UUID.randomUUID().toString());
        share.addProperty("articleUuid", str(nut, "articleUuid"));
        share.addProperty("userUuid", target);
        shares.put(str(share, "id"), share);
        return ok();
    }

    /** With a user uuid the owner removes that user from nut id; without one a user drops share id. */
    private JsonObject deleteShare(String me, String id, String userUuid) {
        if (userUuid == null || userUuid.isEmpty()) {
            JsonObject share = shares.get(id);
            if (share == null || !me.equals(str(share, "userUuid"))) throw new Fail(318, "share already gone");
            shares.remove(id);
            return ok();
        }
        JsonObject nut = owned(findNut(id), me);
        boolean removed = shares.values().removeIf(s ->
                userUuid.equals(str(s, "userUuid")) && str(nut, "articleUuid").equals(str(s, "articleUuid")));
        if (!removed) throw new Fail(316, "share already cancelled");
        return ok();
    }

    private JsonObject findNut(String id) {
        JsonObject nut = findNutOrNull(id);
        if (nut == null) throw new Fail(304, "nut does not exist");
        return nut;
    }

    private JsonObject findNutOrNull(String id) {
        for (JsonObject nut : nuts.values()) {
            if (id != null && (id.equals(str(nut, "articleUuid")) || id.equals(str(nut, "tagId")))) return nut;
        }
        return null;
    }

    private JsonObject owned(JsonObject nut, String me) {
        if (!me.equals(str(nut, "ownerUuid"))) throw new Fail(317, "only the owner manages this nut");
        return nut;
    }

    private boolean canSee(JsonObject nut, String me) {
        return me.equals(str(nut, "ownerUuid")) || shares.values().stream().anyMatch(s ->
                me.equals(str(s, "userUuid")) && str(nut, "articleUuid").equals(str(s, "articleUuid")));
    }

    /** "found": nuts seen near the sender; "connect": the sender's connected nuts; "member": the phone. */
    private void applySync(String me, JsonObject upload) {
        String type = str(upload, "type");
        for (String id : String.valueOf(str(upload, "deviceIds")).split(",")) {
            if ("found".equals(type)) {
                JsonObject r = json("{type:1}");
                r.addProperty("device_id", id);
                r.add("create_time", upload.get("createTime"));
                r.add("latitude", upload.get("latitude"));
                r.add("longitude", upload.get("longitude"));
                r.add("horizontal_accuracy", upload.get("horizontalAccuracy"));
                r.add("altitude", upload.get("altitude"));
                r.add("vertical_accuracy", upload.get("verticalAccuracy"));
                r.add("location_source", upload.get("locationSource"));
                r.add("user", json("{uuid:'" + me + "'}"));
                foundReports.add(0, r);
            } else if ("connect".equals(type)) {
                for (JsonObject nut : nuts.values()) {
                    if (id.equals(str(nut, "deviceId")) && me.equals(str(nut, "ownerUuid"))) {
                        JsonObject pos = new JsonObject();
                        pos.addProperty("uuid", UUID.randomUUID().toString());
                        pos.addProperty("articleStatus", str(nut, "status"));
                        pos.add("createTime", upload.get("createTime"));
                        pos.add("latitude", upload.get("latitude"));
                        pos.add("longitude", upload.get("longitude"));
                        nut.add("position", pos);
                    }
                }
            } else if ("member".equals(type)) {
                JsonObject loc = upload.deepCopy();
                loc.addProperty("deviceCode", id);
                loc.addProperty("userCode", me);
                locations.computeIfAbsent(me, k -> new ArrayList<>()).add(0, loc);
            }
        }
    }

    // ---- groups ----

    private void requireMember(String code, String me) {
        List<String> members = groupMembers.get(code);
        if (members == null || !members.contains(me)) throw new Fail(317, "not a member of this group");
    }

    /** A member as the asking user sees it: type 1 is the asker's own entry, 2 everyone else's. */
    private JsonObject member(String groupCode, String uuid, String me) {
        JsonObject user = users.get(uuid);
        JsonObject m = new JsonObject();
        m.addProperty("code", groupCode + ":" + uuid);
        m.addProperty("groupCode", groupCode);
        m.addProperty("userCode", uuid);
        m.addProperty("type", uuid.equals(me) ? "1" : "2");
        m.addProperty("name", str(user, "name"));
        m.addProperty("userNickName", str(user, "name"));
        m.addProperty("userAvatar", str(user, "avatar_url"));
        List<JsonObject> history = locations.getOrDefault(uuid, List.of());
        if (!history.isEmpty()) m.add("appLocationVO", history.get(0));
        m.add("appDeviceVO", memberDevices.get(uuid));
        return m;
    }

    // ---- catalogue and OSS ----

    private void putProduct(JsonObject product) {
        products.put(str(product, "id"), product);
    }

    private JsonObject ossToken(String category) {
        JsonObject data = new JsonObject();
        String token = hex(16);
        ossTokens.add(token);
        data.addProperty("token", token);
        data.addProperty("accessKeyId", "STS." + hex(8));
        data.addProperty("accessKeySecret", hex(16));
        data.addProperty("expireTime", now() + 3600);
        data.addProperty("bucket", "oss");
        data.addProperty("endPoint", baseUrl.substring(0, baseUrl.length() - 1));
        data.addProperty("bucketAccessDomain", baseUrl + "oss");
        log("upload token for " + category);
        return ok("data", data);
    }

    /**
     * The help documents the app ships in src/main/assets/help-center (the directory is the system
     * property nutapp.assets, else src/main/assets); their links to the help host point here.
     */
    private void handleHelp(HttpExchange ex, String path) throws IOException {
        java.nio.file.Path file = java.nio.file.Paths.get(System.getProperty("nutapp.assets", "src/main/assets"), path).normalize();
        if (!file.toString().contains("help-center") || !java.nio.file.Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String text = new String(java.nio.file.Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("https://apps.example/", baseUrl);
        send(ex, 200, (path.endsWith(".json") ? "application/json" : "text/markdown") + "; charset=utf-8",
                text.getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange ex, String method, String key, byte[] body) throws IOException {
        byte[] data;
        synchronized (this) {
            // Only the x-oss-security-token header is checked here; real OSS also verifies the
            // request signature, which this stub ignores.
            if (method.equals("PUT") && ossTokens.contains(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
                files.put(key, body);
                ex.getResponseHeaders().add("ETag", "\"" + hex(16) + "\"");
                ex.getResponseHeaders().add("x-oss-request-id", hex(12));
                send(ex, 200, "text/plain", new byte[0]);
                return;
            }
            data = method.equals("GET") ? files.get(key) : null;
        }
        // Errors come back with an empty body, while real OSS answers 403 and 404 with an XML
        // error document.
        int status = data != null ? 200 : method.equals("PUT") ? 403 : 404;
        send(ex, status, "application/octet-stream", data != null ? data : new byte[0]);
    }

    // ---- helpers ----

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private JsonObject ok(Object... pairs) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", 0);
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        return o;
    }

    private JsonObject withRet(JsonObject o) {
        JsonObject copy = o.deepCopy();
        copy.addProperty("ret", 0);
        return copy;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String token(String auth) {
        return auth == null ? null : auth.replaceFirst("^Basic ", "");
    }

    private static String strip(String countryCode) {
        return countryCode == null ? "" : countryCode.replace("+", "");
    }

    private static String phoneKey(JsonObject body) {
        return strip(str(body, "countryCode")) + "-" + str(body, "phone");
    }

    private static String emailKey(String email) {
        return "email:" + String.valueOf(email).toLowerCase();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }
}
