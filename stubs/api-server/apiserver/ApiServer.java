// Stand-in for the app's HTTP API server (api, live and pay domains, upload and file host): in memory, seeded from stubs/api-server/seed.json.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    static final String SEED = "stubs/api-server/seed.json";
    static final String FILES_DIR = "stubs/api-server/files";

    static final int ERR_PARAM = -12;
    static final int ERR_NOT_LOGIN = -11;
    static final int ERR_PHONE_REGISTERED = -201;
    static final int ERR_PHONE_UNKNOWN = -202;
    static final int ERR_CODE = -203;
    static final int ERR_PASSWORD = -204;
    static final int ERR_NAME_TAKEN = -205;
    static final int ERR_NAME_EMPTY = -206;
    static final int ERR_SNS_UNKNOWN = -214;
    static final int ERR_SNS_REGISTERED = -215;
    static final int ERR_UPLOAD_TOKEN = -301;
    static final int ERR_NOT_FOUND = -404;

    final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    final Random mRandom = new Random();
    final List<Route> mRoutes = new ArrayList<>();
    HttpServer mServer;
    ExecutorService mExecutor;

    final Map<Long, JsonObject> mUsers = new LinkedHashMap<>();
    final Map<String, Long> mPhones = new HashMap<>();
    final Map<Long, String> mPasswords = new HashMap<>();
    final Map<String, Long> mSnsAccounts = new HashMap<>();
    final Map<String, Long> mTokens = new HashMap<>();
    final Map<String, String> mCodes = new HashMap<>();
    final Map<String, JsonObject> mUploadTokens = new HashMap<>();
    final Map<String, byte[]> mFiles = new HashMap<>();
    final Map<Long, Set<Long>> mFollows = new HashMap<>();
    final Set<Long> mRecommendCleared = new HashSet<>();
    final List<Long> mRecommend = new ArrayList<>();
    final Map<String, String> mPages = new HashMap<>();
    final Map<Long, JsonObject> mVideos = new LinkedHashMap<>();
    /** Running lives by their anchor's user id. */
    final Map<Long, JsonObject> mStreams = new LinkedHashMap<>();
    final Map<String, JsonObject> mMusics = new LinkedHashMap<>();
    final Map<Long, Set<Long>> mVotes = new HashMap<>();
    JsonObject mConfig = new JsonObject();
    /** Diamonds by user id: gifts and game bets take from it (seed: a user's "balance"). */
    final Map<Long, Long> mBalances = new HashMap<>();
    /** The sign-in services (WeChat, QQ, Weibo, the open platform): tokens for the apps tests play. */
    public SnsApi sns;
    /** The families: they put a member's family into the user. */
    FamilyApi family;
    /** Feedback, version check and the app's pages; the staff's side for the tests. */
    public SettingsApi settings;
    /** Real-name verification: reviews of submitted ID photos. */
    public AuthApi auth;
    /** Push ids bound to users: where the push clouds, played by tests, deliver. */
    public PushApi push;
    /** Live rooms: audiences, own lives, the rooms' message service. */
    public LiveApi live;
    /** The live rooms' games: rounds, bets, history. */
    public GameApi game;
    /** Gift ranks and experience: gifts sent in rooms count there. */
    RankApi rank;
    /** Messages: comments, replies, rewards and family applications become messages there. */
    MessageApi message;
    long mNextId = 1;

    interface Handler {
        JsonObject handle(Req req) throws ApiError;
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(Pattern.quote(template).replace("%s", "\\E([^/]+)\\Q"));
            this.handler = handler;
        }
    }

    /** One request: its path arguments (the %s parts), query and form params, uploaded files. */
    class Req {
        final HttpExchange exchange;
        final List<String> args = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req(HttpExchange exchange) {
            this.exchange = exchange;
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        String require(String name) throws ApiError {
            String value = param(name);
            if (value.isEmpty()) {
                throw new ApiError(ERR_PARAM, "缺少参数 " + name);
            }
            return value;
        }

        long arg(int index) throws ApiError {
            try {
                return Long.parseLong(args.get(index));
            } catch (NumberFormatException e) {
                throw new ApiError(ERR_PARAM, "参数错误");
            }
        }

        Long userId() {
            String token = exchange.getRequestHeaders().getFirst("qbtoken");
            return token == null ? null : mTokens.get(token);
        }

        long requireUser() throws ApiError {
            Long uid = userId();
            if (uid == null || !mUsers.containsKey(uid)) {
                boolean sent = exchange.getRequestHeaders().getFirst("qbtoken") != null;
                throw new ApiError(ERR_NOT_LOGIN, sent ? "登录已失效，请重新登录" : "请先登录");
            }
            return uid;
        }
    }

    ApiServer() {
        route("GET", "/v1/config", this::config);
        route("POST", "/v1/user/signin", this::snsSignin);
        route("GET", "/v1/user/signup", this::checkName);
        route("POST", "/v1/user/signup", this::snsSignup);
        route("*", "/v1/user/mobile/code", this::sendCode);
        route("POST", "/v1/user/mobile/signin", this::mobileSignin);
        route("POST", "/v1/user/mobile/signup", this::mobileSignup);
        route("POST", "/v1/user/mobile/password", this::resetPassword);
        route("POST", "/v1/user/mobile/complete", this::infoComplete);
        route("POST", "/v1/user/logout", this::logout);
        route("POST", "/v1/user/edit", this::editUser);
        route("POST", "/v1/user/avatar/token", this::avatarToken);
        route("POST", "/v1/upload", this::upload);
        route("GET", "/v1/user/recommend", this::recommendList);
        route("POST", "/v1/user/follow/batch", this::batchFollow);
        sns = new SnsApi(this);
        family = new FamilyApi(this);
        new UserApi(this);
        new CommentApi(this);
        new VideoApi(this);
        new MusicApi(this);
        message = new MessageApi(this);
        new ShareApi(this);
        auth = new AuthApi(this);
        new PublishApi(this);
        rank = new RankApi(this);
        new LiveWidgetApi(this);
        new HomeApi(this);
        push = new PushApi(this);
        live = new LiveApi(this);
        game = new GameApi(this);
        settings = new SettingsApi(this);
        new GiftApi(this);
    }

    void route(String method, String template, Handler handler) {
        mRoutes.add(new Route(method, template, handler));
    }

    public static ApiServer start(int port) {
        ApiServer server = new ApiServer();
        try {
            server.load(Paths.get(SEED));
            server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("api server can not start: " + e, e);
        }
        server.mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.createContext("/", server::serve);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        game.mClock.shutdownNow();
    }

    /** The last verification code sent to a phone, as the SMS would show it. */
    public synchronized String getVerifyCode(String phone) {
        return mCodes.get(phone);
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("api server on " + server.getUrl());
        Thread.currentThread().join();
    }

    // ---- seed ----

    void load(Path seed) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (root.has("config")) {
            mConfig = root.getAsJsonObject("config");
        }
        for (JsonElement e : array(root, "users")) {
            JsonObject user = e.getAsJsonObject().deepCopy();
            long id = user.get("id").getAsLong();
            JsonElement phone = user.remove("phone");
            JsonElement password = user.remove("password");
            JsonElement sns = user.remove("sns");
            JsonElement balance = user.remove("balance");
            if (balance != null) {
                mBalances.put(id, balance.getAsLong());
            }
            if (phone != null) {
                mPhones.put(phone.getAsString(), id);
                mPasswords.put(id, md5(password == null ? "" : password.getAsString()));
            }
            if (sns != null) {
                for (Map.Entry<String, JsonElement> account : sns.getAsJsonObject().entrySet()) {
                    mSnsAccounts.put(account.getValue().getAsString(), id);
                }
            }
            addUser(id, user);
        }
        for (JsonElement e : array(root, "follows")) {
            JsonArray pair = e.getAsJsonArray();
            follows(pair.get(0).getAsLong()).add(pair.get(1).getAsLong());
        }
        for (JsonElement e : array(root, "recommend")) {
            mRecommend.add(e.getAsLong());
        }
        for (JsonElement e : array(root, "musics")) {
            JsonObject music = e.getAsJsonObject();
            mMusics.put(music.get("id").getAsString(), music);
        }
        for (JsonElement e : array(root, "videos")) {
            JsonObject video = e.getAsJsonObject();
            mVideos.put(video.get("id").getAsLong(), video);
        }
        if (root.has("pages")) {
            for (Map.Entry<String, JsonElement> page : root.getAsJsonObject("pages").entrySet()) {
                mPages.put(page.getKey(), page.getValue().getAsString());
            }
        }
    }

    /** A seed file's root object; an empty one when there is no such file. */
    static JsonObject readSeed(Path seed) {
        if (!Files.isRegularFile(seed)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + seed + ": " + e, e);
        }
    }

    static JsonArray array(JsonObject root, String name) {
        return root.has(name) ? root.getAsJsonArray(name) : new JsonArray();
    }

    // ---- handlers ----

    JsonObject config(Req req) {
        JsonObject out = ok();
        out.add("config", mConfig.deepCopy());
        return out;
    }

    JsonObject snsSignin(Req req) throws ApiError {
        req.require("token");
        Long uid = mSnsAccounts.get(req.require("openid"));
        if (uid == null) {
            throw new ApiError(ERR_SNS_UNKNOWN, "该账号尚未注册");
        }
        return session(uid, isNew(uid));
    }

    JsonObject checkName(Req req) throws ApiError {
        checkName(decode(req.param("login")), null);
        return ok();
    }

    JsonObject snsSignup(Req req) throws ApiError {
        req.require("token");
        String openid = req.require("openid");
        if (mSnsAccounts.containsKey(openid)) {
            throw new ApiError(ERR_SNS_REGISTERED, "该账号已注册，请直接登录");
        }
        String name = req.param("login");
        checkName(name, null);
        long uid = createUser(name);
        mSnsAccounts.put(openid, uid);
        String avatar = req.param("avatar");
        if ("bit".equals(req.param("avatar_type")) && !avatar.isEmpty()) {
            setAvatar(uid, base64(avatar));
        } else if ("url".equals(req.param("avatar_type")) && !avatar.isEmpty()) {
            mUsers.get(uid).addProperty("headurl", avatar);
        }
        return session(uid, false);
    }

    JsonObject sendCode(Req req) throws ApiError {
        String phone = phone(req);
        boolean registered = mPhones.containsKey(phone);
        if ("retrieve".equals(req.param("source"))) {
            if (!registered) {
                throw new ApiError(ERR_PHONE_UNKNOWN, "该手机号尚未注册");
            }
        } else if (registered) {
            throw new ApiError(ERR_PHONE_REGISTERED, "该手机号已注册");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone, code);
        System.out.println("[api-server] verify code for " + phone + ": " + code);
        return ok();
    }

    JsonObject mobileSignin(Req req) throws ApiError {
        String phone = phone(req);
        Long uid = mPhones.get(phone);
        if (uid == null) {
            throw new ApiError(ERR_PHONE_UNKNOWN, "该手机号尚未注册");
        }
        if (!mPasswords.get(uid).equalsIgnoreCase(req.require("password"))) {
            throw new ApiError(ERR_PASSWORD, "手机号或密码错误");
        }
        return session(uid, isNew(uid));
    }

    JsonObject mobileSignup(Req req) throws ApiError {
        String phone = phone(req);
        if (mPhones.containsKey(phone)) {
            throw new ApiError(ERR_PHONE_REGISTERED, "该手机号已注册");
        }
        String password = req.require("password");
        checkCode(phone, req.param("ident_code"));
        long uid = createUser("");
        mPhones.put(phone, uid);
        mPasswords.put(uid, password);
        return session(uid, false);
    }

    JsonObject resetPassword(Req req) throws ApiError {
        String phone = phone(req);
        Long uid = mPhones.get(phone);
        if (uid == null) {
            throw new ApiError(ERR_PHONE_UNKNOWN, "该手机号尚未注册");
        }
        String password = req.require("password");
        checkCode(phone, req.param("ident_code"));
        mPasswords.put(uid, password);
        mTokens.values().removeIf(uid::equals);
        return session(uid, false);
    }

    JsonObject infoComplete(Req req) throws ApiError {
        Long uid = mTokens.get(req.param("token"));
        if (uid == null) {
            uid = req.requireUser();
        }
        String name = req.param("login");
        checkName(name, uid);
        mUsers.get(uid).addProperty("name", name);
        String avatar = req.param("avatar");
        if (!avatar.isEmpty()) {
            setAvatar(uid, base64(avatar));
        }
        return session(uid, false);
    }

    JsonObject logout(Req req) {
        String token = req.exchange.getRequestHeaders().getFirst("qbtoken");
        if (token != null) {
            mTokens.remove(token);
        }
        return ok();
    }

    JsonObject editUser(Req req) throws ApiError {
        long uid = req.requireUser();
        JsonObject user = mUsers.get(uid);
        if (req.params.containsKey("name")) {
            String name = req.param("name");
            checkName(name, uid);
            user.addProperty("name", name);
        }
        if (req.params.containsKey("intro")) {
            user.addProperty("intro", req.param("intro"));
        }
        JsonObject out = ok();
        out.add("user", user(uid, uid));
        return out;
    }

    JsonObject avatarToken(Req req) throws ApiError {
        long uid = req.requireUser();
        return uploadToken("avatar", uid, "avatar/" + uid + "_" + System.currentTimeMillis() + ".jpg");
    }

    JsonObject upload(Req req) throws ApiError {
        JsonObject grant = mUploadTokens.remove(req.param("token"));
        byte[] data = req.files.get("file");
        if (grant == null) {
            throw new ApiError(ERR_UPLOAD_TOKEN, "上传凭证无效");
        }
        if (data == null || data.length == 0) {
            throw new ApiError(ERR_PARAM, "缺少文件");
        }
        String key = grant.get("key").getAsString();
        String path = "/files/" + key;
        long uid = grant.get("uid").getAsLong();
        if ("realname".equals(grant.get("kind").getAsString())) {
            auth.submit(uid, path, req);
        }
        mFiles.put(path, data);
        if ("avatar".equals(grant.get("kind").getAsString()) && mUsers.containsKey(uid)) {
            mUsers.get(uid).addProperty("headurl", path);
        }
        JsonObject out = ok();
        out.addProperty("key", key);
        out.addProperty("url", path);
        return out;
    }

    JsonObject recommendList(Req req) throws ApiError {
        long uid = req.requireUser();
        JsonArray list = new JsonArray();
        if (!mRecommendCleared.contains(uid)) {
            for (long id : mRecommend) {
                if (id != uid && mUsers.containsKey(id) && !follows(uid).contains(id)) {
                    JsonObject user = mUsers.get(id);
                    JsonObject item = new JsonObject();
                    item.addProperty("source_id", user.get("origin_id").getAsLong());
                    item.addProperty("source", user.get("origin").getAsLong());
                    item.add("name", user.get("name"));
                    item.add("headurl", user.get("headurl"));
                    item.addProperty("isFollwed", true);
                    list.add(item);
                }
            }
        }
        JsonObject out = ok();
        out.add("recom", list);
        return out;
    }

    JsonObject batchFollow(Req req) throws ApiError {
        long uid = req.requireUser();
        int count = 0;
        JsonArray list;
        try {
            list = JsonParser.parseString(req.param("followlist").isEmpty() ? "[]" : req.param("followlist")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiError(ERR_PARAM, "参数错误");
        }
        for (JsonElement e : list) {
            JsonArray pair = e.getAsJsonArray();
            Long target = findByOrigin(pair.get(1).getAsLong(), pair.get(0).getAsLong());
            if (target != null && target != uid && follows(uid).add(target)) {
                count++;
            }
        }
        if ("1".equals(req.param("clear"))) {
            mRecommendCleared.add(uid);
        }
        JsonObject out = ok();
        out.addProperty("count", count);
        return out;
    }

    // ---- state helpers ----

    void addUser(long id, JsonObject user) {
        setDefault(user, "platform_id", id);
        setDefault(user, "origin", 2);
        setDefault(user, "origin_id", id);
        setDefault(user, "nick_id", id);
        setDefault(user, "name", "");
        setDefault(user, "headurl", "");
        setDefault(user, "intro", "");
        setDefault(user, "gender", "");
        setDefault(user, "level", 1);
        setDefault(user, "like_count", 0);
        setDefault(user, "pic_count", 0);
        setDefault(user, "coupon_receive", 0);
        setDefault(user, "coupon_send", 0);
        setDefault(user, "manual", 0);
        setDefault(user, "code", 1);
        mUsers.put(id, user);
        mNextId = Math.max(mNextId, id + 1);
    }

    static void setDefault(JsonObject user, String name, Object value) {
        if (!user.has(name)) {
            user.add(name, value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(value.toString()));
        }
    }

    long createUser(String name) {
        long id = mNextId;
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("name", name);
        addUser(id, user);
        return id;
    }

    JsonObject user(long uid, Long viewer) {
        JsonObject user = mUsers.get(uid).deepCopy();
        family.addFamilyInfo(uid, user);
        user.addProperty("follow_count", follows(uid).size());
        user.addProperty("followed_count", followers(uid));
        user.addProperty("is_follow", viewer != null && follows(viewer).contains(uid));
        return user;
    }

    /** A video as the app reads it: its author, its song and the viewer's vote filled in. */
    JsonObject video(long id, Long viewer) {
        JsonObject stored = mVideos.get(id);
        JsonObject video = stored.deepCopy();
        video.remove("song");
        video.add("author", user(stored.get("author").getAsLong(), viewer));
        if (stored.has("song")) {
            video.add("song_data", mMusics.get(stored.get("song").getAsString()).deepCopy());
        }
        video.addProperty("voted", viewer != null && mVotes.computeIfAbsent(id, k -> new HashSet<>()).contains(viewer));
        video.add("share", ShareApi.share(this, stored));
        VideoApi.complete(video);
        return video;
    }

    JsonArray videos(List<Long> ids, Long viewer) {
        JsonArray out = new JsonArray();
        for (long id : ids) {
            out.add(video(id, viewer));
        }
        return out;
    }

    Set<Long> follows(long uid) {
        return mFollows.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    int followers(long uid) {
        return fans(uid).size();
    }

    /** The users who follow this one. */
    List<Long> fans(long uid) {
        List<Long> fans = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> entry : mFollows.entrySet()) {
            if (entry.getValue().contains(uid)) {
                fans.add(entry.getKey());
            }
        }
        return fans;
    }

    Long findByOrigin(long origin, long originId) {
        for (Map.Entry<Long, JsonObject> entry : mUsers.entrySet()) {
            JsonObject user = entry.getValue();
            if (user.get("origin").getAsLong() == origin && user.get("origin_id").getAsLong() == originId) {
                return entry.getKey();
            }
        }
        return null;
    }

    synchronized long balance(long uid) {
        return mBalances.getOrDefault(uid, 0L);
    }

    /** Takes amount from the user's diamonds; false, taking nothing, when they are short. */
    synchronized boolean debit(long uid, long amount) {
        long balance = balance(uid);
        if (amount < 0 || balance < amount) {
            return false;
        }
        mBalances.put(uid, balance - amount);
        return true;
    }

    synchronized void credit(long uid, long amount) {
        mBalances.put(uid, balance(uid) + amount);
    }

    boolean isNew(long uid) {
        return follows(uid).isEmpty() && !mRecommendCleared.contains(uid);
    }

    JsonObject session(long uid, boolean isNew) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, uid);
        JsonObject out = ok();
        out.add("user", user(uid, uid));
        out.addProperty("token", token);
        out.addProperty("usersig", "sig_" + md5(token).substring(0, 16));
        out.addProperty("isnew", isNew);
        return out;
    }

    JsonObject uploadToken(String kind, long uid, String key) {
        String token = "up_" + UUID.randomUUID().toString().replace("-", "");
        JsonObject grant = new JsonObject();
        grant.addProperty("kind", kind);
        grant.addProperty("uid", uid);
        grant.addProperty("key", key);
        mUploadTokens.put(token, grant);
        JsonObject out = ok();
        out.addProperty("token", token);
        out.addProperty("key", key);
        return out;
    }

    void setAvatar(long uid, byte[] data) {
        String path = "/files/avatar/" + uid + "_" + System.currentTimeMillis() + ".jpg";
        mFiles.put(path, data);
        mUsers.get(uid).addProperty("headurl", path);
    }

    void checkName(String name, Long self) throws ApiError {
        if (name.trim().isEmpty()) {
            throw new ApiError(ERR_NAME_EMPTY, "昵称不能为空");
        }
        for (Map.Entry<Long, JsonObject> entry : mUsers.entrySet()) {
            if (!entry.getKey().equals(self) && name.equals(entry.getValue().get("name").getAsString())) {
                throw new ApiError(ERR_NAME_TAKEN, "该昵称已被使用");
            }
        }
    }

    void checkCode(String phone, String code) throws ApiError {
        if (code.isEmpty() || !code.equals(mCodes.get(phone))) {
            throw new ApiError(ERR_CODE, "验证码错误");
        }
        mCodes.remove(phone);
    }

    static String phone(Req req) throws ApiError {
        String phone = req.param("phone_number");
        if (!phone.matches("\\d{11}")) {
            throw new ApiError(ERR_PARAM, "手机号格式不正确");
        }
        return phone;
    }

    static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("err", 0);
        return out;
    }

    static byte[] base64(String data) throws ApiError {
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new ApiError(ERR_PARAM, "头像数据错误");
        }
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return value;
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- http ----

    void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(exchange, path);
            } else if (path.startsWith("/static/")) {
                String page;
                synchronized (this) {
                    page = mPages.get(path.substring("/static/".length()));
                }
                send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8",
                        (page == null ? "<html><body>404</body></html>" : page).getBytes(StandardCharsets.UTF_8));
            } else {
                serveApi(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    void serveApi(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        Req req = new Req(exchange);
        Handler handler = null;
        for (Route route : mRoutes) {
            Matcher m = route.pattern.matcher(path);
            if (m.matches() && ("*".equals(route.method) || route.method.equals(method))) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    req.args.add(m.group(i));
                }
                handler = route.handler;
                break;
            }
        }
        JsonObject out;
        int status = 200;
        if (handler == null) {
            status = 404;
            out = error(ERR_NOT_FOUND, "接口不存在: " + method + " " + path);
        } else {
            readParams(exchange, req);
            try {
                synchronized (this) {
                    out = handler.handle(req);
                }
            } catch (ApiError e) {
                out = error(e.code, e.getMessage());
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        send(exchange, status, "application/json; charset=utf-8",
                mGson.toJson(absolute(out, base)).getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject error(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("err", code);
        out.addProperty("err_msg", message);
        return out;
    }

    /** Paths under /files/ in the data become full urls on the host the client called. */
    static JsonElement absolute(JsonElement e, String base) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                out.add(entry.getKey(), absolute(entry.getValue(), base));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                out.add(absolute(item, base));
            }
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(base + e.getAsString());
        }
        return e;
    }

    void serveFile(HttpExchange exchange, String path) throws IOException {
        byte[] data;
        synchronized (this) {
            data = mFiles.get(path);
        }
        if (data == null) {
            Path root = Paths.get(FILES_DIR).toAbsolutePath().normalize();
            Path file = root.resolve(path.substring("/files/".length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                data = Files.readAllBytes(file);
            }
        }
        if (data == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, contentType(path), data);
        }
    }

    static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (p.endsWith(".webp")) {
            return "image/webp";
        } else if (p.endsWith(".gif")) {
            return "image/gif";
        } else if (p.endsWith(".mp4")) {
            return "video/mp4";
        } else if (p.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    static void readParams(HttpExchange exchange, Req req) throws IOException {
        parseForm(exchange.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1), req);
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        }
    }

    static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Pattern filename = Pattern.compile("filename=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + blank.length;
            int dataEnd = Math.max(dataStart, next - 2);
            Matcher n = name.matcher(head);
            if (n.find()) {
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                if (filename.matcher(head).find()) {
                    req.files.put(n.group(1), data);
                } else {
                    req.params.put(n.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
