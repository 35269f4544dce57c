package stub.service;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's web service (http://host/service/ptaservice.svc/web/Operation?query) and
 * for its GCM push sender, for the tests and the start command. It serves the data of data.json
 * (read from {@link #data} on every call, so a test may change it), keeps devices, temporary users,
 * registration ids, cryptography tokens, votes and messages in memory, and holds each GCM push per
 * registration id until {@link #takePushes} hands it to the host. Images are read from the data
 * file's folder + "/images" and sent as Base64 JSON strings.
 * <p>
 * Usage: {@code PtaServiceStub s = new PtaServiceStub(dataFile); s.start(port); ... s.stop();}
 */
public class PtaServiceStub {

    public static final String PREFIX = "/service/ptaservice.svc/web/";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** The loaded data.json; the handlers read it on every call. */
    public final JsonObject data;
    /** Recorded votes: {userId, tempUserId, supplierId, voteCode, date}. */
    public final List<JsonObject> votes = new ArrayList<>();
    /** Recorded messages, each as the app's Message JSON (all strings). */
    public final List<JsonObject> messages = new ArrayList<>();
    /** tempUserId -> {"name", "email", "deviceId"}. */
    public final Map<String, JsonObject> tempUsers = new LinkedHashMap<>();

    private final Path imagesDir;
    private final Map<String, String> deviceTempUser = new HashMap<>();
    private final Map<String, String> deviceRegId = new HashMap<>();
    private final Map<Integer, String> userRegId = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // "u:<userId>" or "t:<tempUserId>" -> token
    private final Map<String, List<String>> pushes = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public PtaServiceStub(Path dataFile) throws IOException {
        this.data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        this.imagesDir = dataFile.toAbsolutePath().getParent().resolve("images").normalize();
    }

    /** Starts serving on 127.0.0.1:port. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pta-service-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null)
            s.stop(0);
        if (executor != null)
            executor.shutdownNow();
    }

    /** Returns and removes the GCM pushes held for that registration id (each the push's "data" extra). */
    public synchronized List<String> takePushes(String regId) {
        List<String> list = regId == null ? null : pushes.remove(regId);
        return list == null ? new ArrayList<>() : list;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            JsonElement answer = null;
            int status = 200;
            try {
                if (path.startsWith(PREFIX))
                    answer = dispatch(path.substring(PREFIX.length()), query(ex.getRequestURI().getRawQuery()));
                if (answer == null) {
                    status = 404;
                    answer = result(false, "Operação desconhecida");
                }
            } catch (RuntimeException e) {
                status = 500;
                answer = result(false, "Erro interno: " + e);
            }
            byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    /** Query values URL-decoded (UTF-8); a value that is not valid URL encoding is kept raw. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (!part.isEmpty())
                q.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The parameter's value, trimmed; missing or "null" gives "". */
    private static String p(Map<String, String> q, String name) {
        String v = q.getOrDefault(name, "").trim();
        return v.equals("null") ? "" : v;
    }

    /** A user id as text: "", "0", "null" or anything not a positive number gives "". */
    private static String userId(String v) {
        return toInt(v) > 0 ? String.valueOf(toInt(v)) : "";
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private synchronized JsonElement dispatch(String op, Map<String, String> q) {
        switch (op) {
            case "GetLastRootUpdates": return getLastRootUpdates(q);
            case "GetAllGroups": return getAllGroups();
            case "GetAllStates": return pick("states", x -> true, "id", "name", "acronym");
            case "GetCitiesByState": return pick("cities", x -> num(x, "stateId") == toInt(p(q, "stateId")), "id", "stateId", "name");
            case "GetDistrictsByCity": return getDistricts(toInt(p(q, "cityId")), false);
            case "GetSubdistricts": return getDistricts(toInt(p(q, "districtId")), true);
            case "SetGcmRegId": return setGcmRegId(q);
            case "GetCryptographyToken": return getCryptographyToken(q);
            case "SecureOperation": return secureOperation(q);
            case "SetTempUserDetails": return setTempUserDetails(q);
            case "GetSuppliers": return getSuppliers(q);
            case "GetSupplierThumbnail": return new JsonPrimitive(imageBase64(supplierThumbnail(supplier(toInt(p(q, "supplierId"))))));
            case "GetSupplierImage": return getSupplierImage(q);
            case "GetUserThumbnail": return new JsonPrimitive(imageBase64(userThumbnail(toInt(p(q, "userId")))));
            case "SetSupplierReputation": return setSupplierReputation(q);
            case "NewMessage": return newMessage(q);
            case "NewMessageToMany": return newMessageToMany(q);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ data helpers

    private List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement e = data.get(name);
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray())
                if (x.isJsonObject())
                    out.add(x.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        return toInt(str(o, key));
    }

    private static boolean bool(JsonObject o, String key) {
        return str(o, key).equals("true");
    }

    private JsonObject byId(String listName, int id) {
        for (JsonObject o : list(listName))
            if (id > 0 && num(o, "id") == id)
                return o;
        return null;
    }

    private JsonObject supplier(int id) {
        return byId("suppliers", id);
    }

    private JsonObject account(int id) {
        return byId("accounts", id);
    }

    /** A JSON object from key/value pairs (values: String, Number, Boolean, JsonElement or null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject result(boolean success, String error) {
        return obj("Success", success, "ErrorMessage", error);
    }

    /** Copies the named fields of each element of a data list that passes the filter ("id", "...Id" as numbers). */
    private JsonArray pick(String listName, Predicate<JsonObject> filter, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonObject x : list(listName)) {
            if (!filter.test(x))
                continue;
            JsonObject o = new JsonObject();
            for (String k : keys)
                o.add(k, k.equals("id") || k.endsWith("Id") ? new JsonPrimitive(num(x, k)) : new JsonPrimitive(str(x, k)));
            out.add(o);
        }
        return out;
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    // ------------------------------------------------------------------ root data

    private JsonElement getLastRootUpdates(Map<String, String> q) {
        String deviceId = p(q, "deviceId");
        String tempUserId = deviceTempUser.computeIfAbsent(deviceId, d -> UUID.randomUUID().toString());
        tempUsers.computeIfAbsent(tempUserId, t -> obj("name", "", "email", "", "deviceId", deviceId));
        JsonElement lu = data.get("lastUpdates");
        JsonObject dates = lu != null && lu.isJsonObject() ? lu.getAsJsonObject() : new JsonObject();
        return obj("tempUserId", tempUserId,
                "currentGcmRegId", deviceRegId.getOrDefault(deviceId, ""),
                "states", list("states").isEmpty() ? "" : str(dates, "states"),
                "groups", list("groups").isEmpty() ? "" : str(dates, "groups"));
    }

    private JsonElement getAllGroups() {
        List<JsonObject> groups = list("groups");
        JsonArray out = new JsonArray();
        for (JsonObject g : groups) {
            int id = num(g, "id");
            int level = 0; // 0 for a root, 1 for its children, ...
            for (JsonObject p = g; p != null && num(p, "parentId") > 0 && level < groups.size(); level++) {
                int parent = num(p, "parentId");
                p = groups.stream().filter(x -> num(x, "id") == parent).findFirst().orElse(null);
            }
            out.add(obj("id", id, "parentId", num(g, "parentId"), "levelIndex", level, "name", str(g, "name"),
                    "hasChildren", groups.stream().anyMatch(c -> num(c, "parentId") == id)));
        }
        return out;
    }

    /** A city's top districts, or a district's children. */
    private JsonElement getDistricts(int id, boolean children) {
        List<JsonObject> all = list("districts");
        JsonArray out = new JsonArray();
        for (JsonObject d : all) {
            int parent = num(d, "parentId"), did = num(d, "id");
            if (children ? parent == id && id > 0 : parent == 0 && num(d, "cityId") == id)
                out.add(obj("id", did, "cityId", num(d, "cityId"), "name", str(d, "name"), "parentId", parent == 0 ? null : parent,
                        "hasChildren", all.stream().anyMatch(c -> num(c, "parentId") == did)));
        }
        return out;
    }

    // ------------------------------------------------------------------ devices, GCM, tokens

    private JsonElement setGcmRegId(Map<String, String> q) {
        String regId = p(q, "gcmRegId");
        int user = toInt(p(q, "userId"));
        if (regId.isEmpty()) {
            deviceRegId.remove(p(q, "deviceId"));
        } else {
            deviceRegId.put(p(q, "deviceId"), regId);
            if (user > 0)
                userRegId.put(user, regId);
        }
        return result(true, "");
    }

    private String tempUserRegId(String tempUserId) {
        JsonObject t = tempUsers.get(tempUserId);
        return t == null ? null : deviceRegId.get(str(t, "deviceId"));
    }

    private void push(String regId, String action, String parameters) {
        if (regId != null && !regId.isEmpty())
            pushes.computeIfAbsent(regId, k -> new ArrayList<>()).add(gson.toJson(obj("action", action, "parameters", parameters)));
    }

    private String newToken() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++)
            sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return sb.toString();
    }

    private JsonElement getCryptographyToken(Map<String, String> q) {
        int user = Math.max(0, toInt(p(q, "userId")));
        String tempUserId = p(q, "tempUserId");
        String token = newToken(), regId;
        if (user > 0) {
            if (account(user) == null)
                return result(false, "Usuário desconhecido");
            tokens.put("u:" + user, token);
            regId = userRegId.getOrDefault(user, tempUserRegId(tempUserId));
        } else {
            if (!tempUsers.containsKey(tempUserId))
                return result(false, "Usuário temporário desconhecido");
            tokens.put("t:" + tempUserId, token);
            regId = tempUserRegId(tempUserId);
        }
        push(regId, "CryptographyToken", gson.toJson(obj("token", token, "userId", user, "tempUserId", tempUserId)));
        return result(true, "");
    }

    /** Encrypts as the app's AndroidSystemUtil does: AES/CBC/ISO10126Padding, key = token bytes, IV = its first 16, Base64. */
    public static String encrypt(String plainText, String token) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, token, plainText.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String base64, String token) throws GeneralSecurityException {
        byte[] in = Base64.getMimeDecoder().decode(base64.replace(' ', '+')); // '+' sent unencoded arrives as ' '
        return new String(cipher(Cipher.DECRYPT_MODE, token, in), StandardCharsets.UTF_8);
    }

    private static byte[] cipher(int mode, String token, byte[] in) throws GeneralSecurityException {
        byte[] key = token.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/ISO10126Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return c.doFinal(in);
    }

    private static JsonObject secureResult(String error, int code, String extra) {
        return obj("Success", code == 0, "ErrorMessage", error, "ResponseCode", code, "ResponseExtra", extra);
    }

    private JsonElement secureOperation(Map<String, String> q) {
        if (!p(q, "action").equals("Login"))
            return secureResult("Operação desconhecida", 4, "");
        String tempUserId = p(q, "tempUserId");
        String token = tokens.get("t:" + tempUserId);
        if (!tempUsers.containsKey(tempUserId) || token == null)
            return secureResult("Chave de segurança não encontrada, reinicie o aplicativo", 2, "");
        String email, password;
        try { // lenient JSON: { email: '...', password: '...' }
            JsonObject params = JsonParser.parseString(decrypt(p(q, "encryptedParameters"), token)).getAsJsonObject();
            email = str(params, "email").trim();
            password = str(params, "password");
        } catch (Exception e) {
            return secureResult("Falha ao ler os dados de login", 3, "");
        }
        JsonObject acc = null;
        for (JsonObject a : list("accounts"))
            if (!email.isEmpty() && str(a, "email").equalsIgnoreCase(email) && str(a, "password").equals(password))
                acc = a;
        if (acc == null)
            return secureResult("Email ou senha inválidos", 1, "");
        int id = num(acc, "id");
        String userToken = newToken();
        tokens.put("u:" + id, userToken);
        String regId = tempUserRegId(tempUserId);
        JsonObject sup = supplier(num(acc, "supplierId"));
        JsonObject details = obj("GcmRegId", regId == null ? "" : regId, "CryptographyToken", userToken,
                "Email", str(acc, "email"), "Id", id, "Name", str(acc, "name"), "SupplierName", str(sup, "title"));
        try {
            return secureResult("", 0, encrypt(gson.toJson(details), token));
        } catch (GeneralSecurityException e) {
            return secureResult("Falha na criptografia", 5, "");
        }
    }

    private JsonElement setTempUserDetails(Map<String, String> q) {
        JsonObject t = tempUsers.get(p(q, "tempUserId"));
        if (t == null)
            return result(false, "Usuário temporário desconhecido");
        t.addProperty("name", p(q, "tempUserName"));
        t.addProperty("email", p(q, "tempUserEmail"));
        return result(true, "");
    }

    // ------------------------------------------------------------------ suppliers and images

    private JsonElement getSuppliers(Map<String, String> q) {
        Set<Integer> groups = null; // null: any group
        if (!p(q, "groupId").isEmpty()) {
            groups = new HashSet<>();
            if (toInt(p(q, "groupId")) > 0)
                groups.add(toInt(p(q, "groupId")));
            List<JsonObject> all = list("groups");
            for (boolean grew = true; grew; ) {
                grew = false;
                for (JsonObject g : all)
                    grew |= groups.contains(num(g, "parentId")) && groups.add(num(g, "id"));
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : list("suppliers")) {
            boolean ok = groups == null || groups.contains(num(s, "groupId"));
            for (String key : new String[] {"stateId", "cityId", "districtId", "subdistrictId"})
                ok &= p(q, key).isEmpty() || toInt(p(q, key)) == num(s, key);
            if (ok)
                found.add(s);
        }
        int page = Math.max(1, toInt(p(q, "_page")));
        int size = toInt(p(q, "_pageSize")) > 0 ? toInt(p(q, "_pageSize")) : 20;
        JsonArray suppliers = new JsonArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++)
            suppliers.add(supplierJson(found.get(i)));
        return obj("success", true, "errorMessage", "", "page", page, "pageSize", size,
                "totalItems", found.size(), "suppliers", suppliers);
    }

    private JsonObject supplierJson(JsonObject s) {
        JsonObject o = s.deepCopy();
        int id = num(s, "id"), owner = num(s, "userId");
        for (JsonObject a : list("accounts"))
            if (id > 0 && num(a, "supplierId") == id)
                owner = num(a, "id");
        o.addProperty("id", id);
        o.addProperty("userId", owner);
        for (String key : new String[] {"title", "description", "address"})
            o.addProperty(key, str(s, key));
        o.addProperty("delivery", bool(s, "delivery"));
        o.addProperty("isPublicUtility", bool(s, "isPublicUtility"));
        for (String key : new String[] {"phones", "images"})
            if (s.get(key) == null || !s.get(key).isJsonArray())
                o.add(key, new JsonArray());
        o.addProperty("userImageName", userImageName(s));
        return o;
    }

    /** The supplier's own userImageName, else its owning account's thumbnail, else "". */
    private String userImageName(JsonObject s) {
        if (!str(s, "userImageName").isEmpty())
            return str(s, "userImageName");
        for (JsonObject a : list("accounts"))
            if (num(a, "supplierId") == num(s, "id") || num(a, "id") == num(s, "userId"))
                return str(a, "thumbnail");
        return "";
    }

    private static List<JsonObject> images(JsonObject s) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement e = s == null ? null : s.get("images");
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray())
                if (x.isJsonObject())
                    out.add(x.getAsJsonObject());
        return out;
    }

    /** First image's thumbnail, else the user image; null when none. */
    private String supplierThumbnail(JsonObject s) {
        if (s == null)
            return null;
        for (JsonObject i : images(s))
            if (!str(i, "thumbnail").isEmpty())
                return str(i, "thumbnail");
        return userImageName(s);
    }

    /** An account's thumbnail; for a supplier's own user, that supplier's image. */
    private String userThumbnail(int userId) {
        if (account(userId) != null)
            return str(account(userId), "thumbnail");
        for (JsonObject s : list("suppliers"))
            if (userId > 0 && num(s, "userId") == userId)
                return str(s, "userImageName").isEmpty() ? supplierThumbnail(s) : str(s, "userImageName");
        return null;
    }

    /** Only the names of that supplier's images are served. */
    private JsonElement getSupplierImage(Map<String, String> q) {
        String name = p(q, "imageName");
        for (JsonObject i : images(supplier(toInt(p(q, "supplierId")))))
            if (!name.isEmpty() && (name.equals(str(i, "original")) || name.equals(str(i, "reduced")) || name.equals(str(i, "thumbnail"))))
                return new JsonPrimitive(imageBase64(name));
        return new JsonPrimitive("");
    }

    /** The image file's bytes in Base64, "" when there is none. */
    private String imageBase64(String name) {
        if (name == null || name.isEmpty())
            return "";
        Path file = imagesDir.resolve(name).normalize();
        try {
            return file.startsWith(imagesDir) && Files.isRegularFile(file)
                    ? Base64.getEncoder().encodeToString(Files.readAllBytes(file)) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private JsonElement setSupplierReputation(Map<String, String> q) {
        JsonObject s = supplier(toInt(p(q, "supplierId")));
        if (s == null)
            return result(false, "Fornecedor não encontrado");
        votes.add(obj("userId", userId(p(q, "userId")), "tempUserId", p(q, "tempUserId"), "supplierId", num(s, "id"),
                "voteCode", p(q, "voteCode"), "date", now()));
        return result(true, "");
    }

    // ------------------------------------------------------------------ messages

    private String nameOf(String user, String tempUser) {
        return user.isEmpty() ? str(tempUsers.get(tempUser), "name") : str(account(toInt(user)), "name");
    }

    /** Stores the message and pushes it to the recipient's device, if one is known. */
    private void deliver(String fromUser, String fromTemp, String toUser, String toTemp, String text, String id, String date) {
        JsonObject m = obj("id", id, "fromUser", fromUser, "fromTempUser", fromTemp, "toUser", toUser, "toTempUser", toTemp,
                "text", text, "dateCreate", date, "fromName", nameOf(fromUser, fromTemp), "toName", nameOf(toUser, toTemp));
        messages.add(m);
        push(!toUser.isEmpty() ? userRegId.get(toInt(toUser)) : tempUserRegId(toTemp), "NewMessage", gson.toJson(m));
    }

    /** Why a message can't be sent, or null. */
    private static String invalid(String fromUser, String fromTemp, boolean noRecipient, String text) {
        if (fromUser.isEmpty() && fromTemp.isEmpty())
            return "Remetente não informado";
        if (noRecipient)
            return "Destinatário não informado";
        return text.trim().isEmpty() ? "Mensagem vazia" : null;
    }

    private JsonElement newMessage(Map<String, String> q) {
        String fromUser = userId(p(q, "fromUserId")), fromTemp = p(q, "fromTempUserId");
        String toUser = userId(p(q, "toUserId")), toTemp = p(q, "toTempUserId");
        String text = q.getOrDefault("text", ""), id = p(q, "uniqueId"), date = now();
        String error = invalid(fromUser, fromTemp, toUser.isEmpty() && toTemp.isEmpty(), text);
        if (error != null)
            return result(false, error);
        if (id.isEmpty())
            id = UUID.randomUUID().toString();
        deliver(fromUser, fromTemp, toUser, toTemp, text, id, date);
        JsonObject o = result(true, "");
        o.addProperty("NewMessageId", id);
        o.addProperty("NewMessageDateCreate", date);
        return o;
    }

    /** The entries of a comma list that are not blank or "null" ("a,b," gives [a, b]). */
    private static List<String> items(String commaList) {
        List<String> out = new ArrayList<>();
        for (String s : commaList.split(","))
            if (!s.trim().isEmpty() && !s.trim().equals("null"))
                out.add(s.trim());
        return out;
    }

    private JsonElement newMessageToMany(Map<String, String> q) {
        String fromUser = userId(p(q, "fromUserId")), fromTemp = p(q, "fromTempUserId");
        String text = q.getOrDefault("text", ""), date = now();
        List<String> users = items(p(q, "toUserIds")), userIds = items(p(q, "toUserUniqueIds"));
        List<String> temps = items(p(q, "toTempUserIds")), tempIds = items(p(q, "toTempUserUniqueIds"));
        boolean none = temps.isEmpty() && users.stream().allMatch(u -> userId(u).isEmpty());
        String error = invalid(fromUser, fromTemp, none, text);
        if (error != null)
            return result(false, error);
        JsonArray ids = new JsonArray();
        for (int i = 0; i < users.size() + temps.size(); i++) {
            boolean user = i < users.size();
            int k = user ? i : i - users.size();
            List<String> uids = user ? userIds : tempIds;
            String id = k < uids.size() ? uids.get(k) : UUID.randomUUID().toString(); // paired by position
            if (user && userId(users.get(k)).isEmpty())
                continue;
            deliver(fromUser, fromTemp, user ? userId(users.get(k)) : "", user ? "" : temps.get(k), text, id, date);
            ids.add(id);
        }
        JsonObject o = result(true, "");
        o.addProperty("NewMessagesDateCreate", date);
        o.add("NewMessagesIds", ids);
        return o;
    }
}
