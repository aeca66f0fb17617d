// Stand-in for the app's backend server: a small in-memory HTTP server on loopback answering the app's API paths.
package stubs.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Answers the paths the app's net/ tasks call with the {"status":{...},"data":...} envelope, plus the two
 * WeChat OAuth paths (plain JSON), object-storage PUT/GET, generated images and a few HTML pages. All state
 * lives in this instance; every request is handled under the instance lock.
 */
public class BackendServer {
    private static final long DAY = 86_400_000L;
    private static final String OSS_HOST = "https://oss.shop.example/oss";
    private static final String IMG_HOST = "https://img.shop.example";

    /** A failed reply: errorCode and errorDesc of the envelope. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        ApiError(String code, String desc) { super(desc); this.code = code; }
    }

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    /** A seeded shop (Gson fills it from seed.json); a shop with an event takes part in red packets. */
    static final class Shop {
        String id, name, areaId, industryId, address, intro, phone, perCapita, openDay = "1,2,3,4,5,6,7", hours = "09:00-22:00";
        double lat, lon;
        boolean recommend, boutique, closed;
        Event event;
    }

    static final class Event { String name; int total, taken; }

    private static final class User {
        String id, phone, nickName, portrait, spreadCode, invitedBy, tradePwdHash, openId, unionId, lastCoord;
        Double latitude, longitude;
        long points;
        final List<String> favourites = new ArrayList<>(); // shop ids, newest first
    }

    private static final class Packet { String id, userId, shopId, status; BigDecimal amount; long start, end, created; }

    private static final class Order {
        String id, userId, shopId, status, payType, packetId;
        BigDecimal total, discount = BigDecimal.ZERO, integralPrice = BigDecimal.ZERO, payPrice;
        long integralUsed, created;
    }

    private static final class Flow { String id, userId, typeMark, mark, sourceId; long amount, created; }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final KeyPair rsa;
    private final long eventStart, eventEnd;
    private final Map<String, String[]> industries = new LinkedHashMap<>(); // id -> {name, parent}
    private final Map<String, String> areaParent = new HashMap<>();
    private final Map<String, Shop> shops = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>(); // phone|type -> code
    private final Map<String, String> lastSms = new HashMap<>(); // phone -> code
    private final List<Packet> packets = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Flow> flows = new ArrayList<>();
    private final Map<String, String[]> wxTokens = new HashMap<>(); // access_token -> {openid, unionid}
    private final Map<String, Reply> files = new HashMap<>();
    private int seq = 1000;
    private HttpServer http;
    private ExecutorService pool;

    private BackendServer() throws Exception {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not on the classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024, random);
        rsa = gen.generateKeyPair();
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        eventStart = today - 10 * DAY;
        eventEnd = today + 20 * DAY - 1;
        for (JsonElement e : seed.getAsJsonArray("industries")) {
            JsonArray a = e.getAsJsonArray();
            industries.put(a.get(0).getAsString(), new String[]{a.get(1).getAsString(), a.get(2).getAsString()});
        }
        for (Map.Entry<String, JsonElement> city : seed.getAsJsonObject("districts").entrySet())
            for (JsonElement d : city.getValue().getAsJsonArray())
                areaParent.put(d.getAsJsonArray().get(0).getAsString(), city.getKey());
        for (JsonElement e : seed.getAsJsonArray("shops")) {
            Shop s = gson.fromJson(e, Shop.class);
            shops.put(s.id, s);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            createUser(o.get("phone").getAsString(), null).nickName = o.get("nickName").getAsString();
        }
    }

    // ---------------------------------------------------------------- public API

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer();
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.http.setExecutor(s.pool = Executors.newCachedThreadPool());
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The last SMS code issued to this phone (any type), or null. */
    public synchronized String smsCode(String phone) { return lastSms.get(phone); }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening on " + s.url());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req(ex);
            synchronized (this) { r = route(q); }
        } catch (ApiError e) {
            r = fail(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = fail("500", "服务器内部错误");
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
        ex.close();
    }

    /** Links to this stand-in's own images, uploads and pages point at its loopback address. */
    private Reply json(int code, Object body) {
        String text = gson.toJson(body).replaceAll("https://(img|oss|h5)\\.shop\\.example|https://wx\\.img\\.example", url());
        return new Reply(code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply ok(Object data, Object... extra) {
        Map<String, Object> env = map("status", map("succeed", "1"));
        if (data != null) env.put("data", data);
        for (int i = 0; i < extra.length; i += 2) env.put((String) extra[i], extra[i + 1]);
        return json(200, env);
    }

    private Reply fail(String code, String desc) {
        return json("404".equals(code) ? 404 : 200, map("status", map("succeed", "0", "errorCode", code, "errorDesc", desc)));
    }

    private static ApiError err(String code, String desc) { return new ApiError(code, desc); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif;padding:12px\"><h3>" + esc(title)
                + "</h3>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Req q) {
        String p = q.path;
        // Any PUT under /oss/ is stored by its path, with its content type, without checking a
        // signature or the keys from ossSts, which are random and never kept; an object store
        // verifies the signature of a signed request.
        if (q.method.equals("PUT") && p.startsWith("/oss/")) {
            String type = q.contentType == null ? "application/octet-stream" : q.contentType;
            files.put(p, new Reply(200, type, q.body));
            return new Reply(200, "text/plain", new byte[0]);
        }
        if (q.method.equals("GET") && files.containsKey(p)) return files.get(p);
        String lower = p.toLowerCase();
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return new Reply(200, "image/png", Png.make(p, 160, 120));
        if (p.startsWith("/h5/") && p.endsWith(".html")) return page(p.substring(4, p.length() - 5));
        switch (p) {
            case "/main/getpacket/index.html": return packetPage(q);
            case "/sns/oauth2/access_token": return wxAccessToken(q);
            case "/sns/userinfo": return wxUserInfo(q);
            case "/front/app/getSetting": return ok(seed.get("settings"));
            case "/front/app/getIconsByType": return icons(q);
            case "/front/area/list": return areas(q);
            case "/front/industry/list": return categories(q);
            case "/front/hot/list": return ok(seed.get("hot"));
            case "/front/common/public_key": return publicKey();
            case "/front/common/oss/sts": return ossSts(q);
            case "/front/sysConfigKey/integralConfig": return ok(seed.get("integralConfig"));
            case "/front/sysConfigKey/transferIntegral/Config": return ok(seed.get("transferConfig"));
            case "/front/smsUser/sendSms": return sendSms(q);
            case "/front/smsUser/validateSMS": consumeSms(q.need("phoneNumber"), q.need("smsTypeEnum"), q.need("smsCode")); return ok(null);
            case "/front/consumerUser/isConsumerBe": return ok(byPhone(q.need("phoneNumber")) != null);
            case "/front/consumerUser/loginOrRegister": return loginOrRegister(q);
            case "/front/consumerUser/queryUser": return ok(userInfo(user(q)));
            case "/front/consumerUser/consumerExit": tokens.remove(String.valueOf(q.header("userToken"))); return ok(null);
            case "/front/consumerUser/updatePhoneNumber": return updatePhone(q);
            case "/front/consumerUser/updateResultEntity": return updateProfile(q);
            case "/front/consumerUser/updateTradePassword": return updateTradePassword(q);
            case "/front/consumerUser/validateTradePassword": return validateTradePassword(q);
            case "/front/consumerUser/transfer/integral/checkToUser": return checkToUser(q);
            case "/front/thirdPartyUser/wxchatAPPAuthorize": return wxAuthorize(q);
            case "/front/thirdPartyUser/relieveWxBinding": return wxUnbind(q);
            case "/front/userTermial/termiReport": return termiReport(q);
            case "/front/shop/list/index": return shopIndex(q);
            case "/front/shop/list": return shopList(q);
            case "/front/shop/detail": return shopDetail(q);
            case "/front/shopconllection/add": return favourite(q, true);
            case "/front/shopconllection/cancel": return favourite(q, false);
            case "/front/shopconllection/list": return favouriteList(q);
            case "/front/redPacketU/listRedPacketEvent": return packetNews();
            case "/front/redPacketU/by/shopid": return shopEvent(q);
            case "/front/redPacketU/receiveRecord": return q.str("current") == null ? usablePackets(q) : packetList(q);
            case "/front/ordersU/generate": return generateOrder(q);
            case "/front/ordersU/list": return orderList(q);
            case "/front/ordersU/queryById": return ok(orderJson(order(user(q), q.need("id"))));
            case "/front/ordersU/useIntegral": return useIntegral(q);
            case "/front/ordersU/sign": return sign(q);
            case "/front/wallet/queryInfo": return walletInfo(q);
            case "/front/wallet/walletFlow": return walletFlow(q);
            case "/front/wallet/transferIntegral": return transfer(q);
            default: return fail("404", "接口不存在");
        }
    }

    // ---------------------------------------------------------------- helpers

    private String nextId(String prefix) { return prefix + (++seq); }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    private static String hex(String algo, String text) {
        try {
            byte[] d = MessageDigest.getInstance(algo).digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    private static <T> List<T> page(List<T> all, int current, int size) {
        int from = Math.max(0, (current - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private User byId(String id) { return users.stream().filter(u -> u.id.equals(id)).findFirst().orElseThrow(); }

    private User byPhone(String phone) { return users.stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null); }

    private User userOrNull(Req q) {
        String token = q.header("userToken");
        return token == null ? null : tokens.get(token);
    }

    private User user(Req q) {
        User u = userOrNull(q);
        if (u == null) throw err("401", "请先登录");
        return u;
    }

    private String issueToken(User u) {
        String token = randomHex(16);
        tokens.put(token, u);
        return token;
    }

    private Shop shop(String id) {
        Shop s = id == null ? null : shops.get(id);
        if (s == null) throw err("3001", "商家不存在");
        return s;
    }

    private String phoneMask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private void addFlow(User u, long amount, String typeMark, String mark, String sourceId, long when) {
        Flow f = new Flow();
        f.id = nextId("F"); f.userId = u.id; f.amount = amount; f.created = when;
        f.typeMark = typeMark; f.mark = mark; f.sourceId = sourceId;
        flows.add(f);
        u.points += amount;
    }

    /** A new user with the welcome wallet of the seed: points plus a few red packets. */
    private User createUser(String phone, String invitedBy) {
        User u = new User();
        u.id = String.valueOf(10001 + users.size()); u.phone = phone; u.invitedBy = invitedBy;
        u.nickName = "用户" + phone.substring(phone.length() - 4);
        u.portrait = IMG_HOST + "/avatar/" + u.id + ".png";
        do u.spreadCode = randomHex(4).toUpperCase(); while (users.stream().anyMatch(o -> o.spreadCode.equals(u.spreadCode)));
        users.add(u);
        long now = System.currentTimeMillis();
        JsonObject welcome = seed.getAsJsonObject("welcome");
        addFlow(u, welcome.get("points").getAsLong(), "新人奖励", "注册赠送积分", null, now);
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (JsonElement e : welcome.getAsJsonArray("packets")) {
            JsonArray a = e.getAsJsonArray();
            Packet p = new Packet();
            p.id = nextId("RP"); p.userId = u.id; p.created = now;
            p.shopId = a.get(0).getAsString(); p.amount = a.get(1).getAsBigDecimal(); p.status = a.get(4).getAsString();
            p.start = today + a.get(2).getAsLong() * DAY;
            p.end = today + (a.get(3).getAsLong() + 1) * DAY - 1;
            packets.add(p);
            Event ev = shops.get(p.shopId).event;
            if (ev != null && ev.taken < ev.total) ev.taken++;
        }
        return u;
    }

    private static String dateStatus(Packet p, long now) { return now < p.start ? "NOTBEGIN" : now > p.end ? "END" : "ALIVE"; }

    private boolean usable(Packet p) {
        return "RECEIVE".equals(p.status) && "ALIVE".equals(dateStatus(p, System.currentTimeMillis()));
    }

    private String decrypt(String base64) {
        if (base64 == null) throw err("1004", "请输入交易密码");
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw err("1004", "交易密码解密失败");
        }
    }

    private String pwdHash(User u, String pwd) { return hex("SHA-256", u.id + ":" + pwd); }

    private void checkTradePassword(User u, String encrypted) {
        if (u.tradePwdHash == null) throw err("1002", "请先设置交易密码");
        if (!u.tradePwdHash.equals(pwdHash(u, decrypt(encrypted)))) throw err("1003", "交易密码错误");
    }

    // ---------------------------------------------------------------- pages and catalogues

    private Reply page(String name) {
        JsonArray pg = seed.getAsJsonObject("pages").getAsJsonArray(name);
        if (pg == null) return new Reply(404, "text/plain; charset=utf-8", "页面不存在".getBytes(StandardCharsets.UTF_8));
        return html(pg.get(0).getAsString(), "<p>" + esc(pg.get(1).getAsString()) + "</p>");
    }

    private Reply packetPage(Req q) {
        User u = q.str("token") == null ? null : tokens.get(q.str("token"));
        if (u == null) return html("我的红包", "<p>请先登录</p>");
        Shop s = shops.get(q.str("shopId"));
        if (s == null) return html("我的红包", "<p>商家不存在</p>");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder b = new StringBuilder("<p>" + esc(s.name) + "</p>");
        List<Packet> mine = packets.stream().filter(p -> p.userId.equals(u.id) && p.shopId.equals(s.id) && usable(p))
                .collect(Collectors.toList());
        if (mine.isEmpty()) b.append("<p>暂无可用红包</p>");
        for (Packet p : mine)
            b.append("<div style=\"border:1px solid #f33;border-radius:6px;margin:8px 0;padding:8px\"><b>￥").append(money(p.amount))
                    .append("</b> 有效期至").append(df.format(new Date(p.end)))
                    .append(" <button onclick=\"window.android.handleUsePacket('").append(p.id).append("','").append(money(p.amount))
                    .append("')\">立即使用</button></div>");
        b.append("<button onclick=\"window.android.gotopay()\">直接买单</button>");
        return html("我的红包", b.toString());
    }

    private Reply icons(Req q) {
        String type = q.need("iconType");
        List<Object> out = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("icons")) {
            JsonArray a = e.getAsJsonArray();
            if (!a.get(1).getAsString().equals(type)) continue;
            String id = a.get(0).getAsString();
            out.add(map("id", id, "title", a.get(2).getAsString(), "img_url", IMG_HOST + "/icon/" + id + ".png",
                    "jump_type", a.get(3).getAsString(), "content", a.get(4).getAsString()));
        }
        return ok(out);
    }

    private Reply areas(Req q) {
        String parent = q.str("parent");
        JsonArray list = parent == null ? seed.getAsJsonArray("cities") : seed.getAsJsonObject("districts").getAsJsonArray(parent);
        List<Object> out = new ArrayList<>();
        if (list != null)
            for (JsonElement e : list) {
                JsonArray a = e.getAsJsonArray();
                out.add(map("id", a.get(0).getAsString(), "name", a.get(1).getAsString(), "parent", parent == null ? "0" : parent,
                        "lat", a.get(2).getAsDouble(), "lon", a.get(3).getAsDouble()));
            }
        return ok(out);
    }

    private Reply categories(Req q) {
        String pId = q.str("pId") == null ? "0" : q.str("pId");
        List<Object> out = new ArrayList<>();
        industries.forEach((id, v) -> {
            if (v[1].equals(pId)) out.add(map("id", id, "name", v[0]));
        });
        return ok(out);
    }

    private Reply publicKey() {
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        Base64.Encoder b64 = Base64.getEncoder();
        return ok(map("modulus", b64.encodeToString(pub.getModulus().toByteArray()),
                "exponent", b64.encodeToString(pub.getPublicExponent().toByteArray())));
    }

    private Reply ossSts(Req q) {
        String jwt = q.header("jwt");
        if (userOrNull(q) == null && (jwt == null || !jwt.startsWith("android_"))) throw err("401", "请先登录");
        return ok(map("endpoint", "https://oss.shop.example", "bucket", "user-images", "host", OSS_HOST,
                "accessKeyId", "STS." + randomHex(8), "accessKeySecret", randomHex(16), "securityToken", randomHex(24)));
    }

    // ---------------------------------------------------------------- SMS and account

    private static final List<String> SMS_TYPES = List.of("LOGIN_REGISTER", "TRADE_PASSWORD", "NOW_PHONENUMBER", "NEW_PHONENUMBER");

    private static void checkPhone(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) throw err("1001", "手机号格式错误");
    }

    private Reply sendSms(Req q) {
        String phone = q.str("phoneNumber"), type = q.str("smsTypeEnum");
        checkPhone(phone);
        if (!SMS_TYPES.contains(type)) throw err("1001", "短信类型错误");
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone + "|" + type, code);
        lastSms.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + " (" + type + "): " + code);
        return ok(null);
    }

    private void consumeSms(String phone, String type, String code) {
        String key = phone + "|" + type;
        if (code == null || !code.equals(smsCodes.get(key))) throw err("1005", "验证码错误");
        smsCodes.remove(key);
    }

    private Reply loginOrRegister(Req q) {
        String phone = q.str("phoneNumber"), openId = q.str("openId"), unionId = q.str("unionId");
        checkPhone(phone);
        consumeSms(phone, "LOGIN_REGISTER", q.str("smsCode"));
        User u = byPhone(phone);
        if (openId != null) {
            User owner = users.stream().filter(o -> openId.equals(o.openId)).findFirst().orElse(null);
            if (owner != null && owner != u) throw err("7003", "该微信已绑定其他账号");
            if (u != null && u.openId != null && !u.openId.equals(openId)) throw err("7003", "该手机号已绑定其他微信");
        }
        if (u == null) u = createUser(phone, q.str("spreadCode"));
        if (openId != null) { u.openId = openId; u.unionId = unionId; }
        return ok(map("id", u.id, "userToken", issueToken(u)));
    }

    private Map<String, Object> userInfo(User u) {
        long usable = packets.stream().filter(p -> p.userId.equals(u.id) && usable(p)).count();
        return map("userId", u.id, "id", u.id, "nickName", u.nickName, "mobilePhone", u.phone, "portrait", u.portrait,
                "spreadCode", u.spreadCode, "isSettingJYpwd", u.tradePwdHash != null ? "1" : "0",
                "isBDweixin", u.openId != null ? "1" : "0", "jifenAmount", String.valueOf(u.points),
                "hongbaoAmount", String.valueOf(usable), "shoucangAmount", String.valueOf(u.favourites.size()));
    }

    private Reply updatePhone(Req q) {
        User u = user(q);
        String phone = q.str("phoneNumber");
        checkPhone(phone);
        User other = byPhone(phone);
        if (other != null && other != u) throw err("1006", "该手机号已被其他账号使用");
        consumeSms(phone, "NEW_PHONENUMBER", q.str("smsCode"));
        u.phone = phone;
        return ok(null);
    }

    private Reply updateProfile(Req q) {
        User u = user(q);
        if (q.str("userName") != null) u.nickName = q.str("userName");
        if (q.str("userPortrait") != null) u.portrait = q.str("userPortrait");
        return ok(null);
    }

    private Reply updateTradePassword(Req q) {
        User u = user(q);
        String pwd = decrypt(q.str("tradePassword"));
        if (!pwd.matches("\\d{6}")) throw err("1007", "交易密码须为6位数字");
        u.tradePwdHash = pwdHash(u, pwd);
        return ok(null);
    }

    private Reply validateTradePassword(Req q) {
        User u = userOrNull(q);
        if (u == null) u = byPhone(String.valueOf(q.str("phoneNumber")));
        if (u == null) throw err("2001", "用户不存在");
        String pwd = decrypt(q.str("tradePassword"));
        return ok(u.tradePwdHash != null && u.tradePwdHash.equals(pwdHash(u, pwd)));
    }

    private Reply checkToUser(Req q) {
        User u = user(q);
        User to = byPhone(String.valueOf(q.str("toMobilePhone")));
        if (to == null) throw err("2001", "用户不存在");
        if (to == u) throw err("2002", "不能转赠给自己");
        return ok(map("toUserId", to.id, "toName", to.nickName));
    }

    private Reply termiReport(Req q) {
        User u = user(q);
        u.lastCoord = q.str("lastCoord");
        if (q.dbl("latitude") != null) u.latitude = q.dbl("latitude");
        if (q.dbl("longitude") != null) u.longitude = q.dbl("longitude");
        return ok(null);
    }

    // ---------------------------------------------------------------- WeChat

    private Reply wxAccessToken(Req q) {
        // Only code is read, not appid, secret or grant_type. One code can be exchanged again and
        // again, always for the same openid and unionid taken from its hash, whereas WeChat lets a
        // code be used once.
        String code = q.str("code");
        if (code == null) return json(200, map("errcode", 40029, "errmsg", "invalid code"));
        String h = hex("SHA-256", "wx-code:" + code);
        String openid = "o" + h.substring(0, 27), unionid = "u" + h.substring(27, 54);
        String token = randomHex(24);
        // Tokens stay valid for the life of this instance, whereas WeChat's lapse after expires_in
        // seconds; the refresh_token is kept nowhere, so nothing here accepts it.
        wxTokens.put(token, new String[]{openid, unionid});
        // expires_in is the string "7200" here, where WeChat sends a number.
        return json(200, map("access_token", token, "expires_in", "7200", "refresh_token", randomHex(24), "openid", openid,
                "scope", "snsapi_userinfo", "unionid", unionid));
    }

    private Reply wxUserInfo(Req q) {
        String[] id = q.str("access_token") == null ? null : wxTokens.get(q.str("access_token"));
        if (id == null || !id[0].equals(q.str("openid")))
            return json(200, map("errcode", 40014, "errmsg", "invalid access_token"));
        // Apart from the ids and a nickname ending in the openid's last four characters, the
        // profile is fixed. Here sex is the string "1", where WeChat sends a number, and WeChat's
        // privilege list is absent.
        return json(200, map("openid", id[0], "unionid", id[1], "nickname", "微信用户" + id[0].substring(id[0].length() - 4),
                "headimgurl", "https://wx.img.example/head/" + id[0] + ".png", "sex", "1", "province", "四川", "city", "成都",
                "country", "中国"));
    }

    private Reply wxAuthorize(Req q) {
        String openId = q.need("openId");
        User owner = users.stream().filter(o -> openId.equals(o.openId)).findFirst().orElse(null);
        if (q.isTrue("loginState")) {
            User u = user(q);
            if (owner != null && owner != u) throw err("7003", "该微信已绑定其他账号");
            u.openId = openId;
            u.unionId = q.str("unionId");
            return ok(null);
        }
        if (owner == null) throw err("7002", "请绑定手机号");
        return ok(map("userToken", issueToken(owner), "random", randomHex(8)));
    }

    private Reply wxUnbind(Req q) {
        User u = user(q);
        if (u.openId == null) throw err("7004", "尚未绑定微信");
        u.openId = u.unionId = null;
        return ok(null);
    }

    // ---------------------------------------------------------------- shops

    private static double distance(Shop s, Double lat, Double lon) {
        if (lat == null || lon == null) return 0;
        double dLat = Math.toRadians(s.lat - lat), dLon = Math.toRadians(s.lon - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 6_371_000 * Math.asin(Math.sqrt(a)));
    }

    private static long timeOfDay(String hhmm) {
        return LocalDate.now().atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private String logo(Shop s) { return IMG_HOST + "/shop/" + s.id + "/logo.png"; }

    private Map<String, Object> shopItem(Shop s, Double lat, Double lon) {
        return map("id", s.id, "name", s.name, "logo", logo(s), "address", s.address, "intro", s.intro,
                "industryName", industries.get(s.industryId)[0], "perCapita", s.perCapita, "instance", distance(s, lat, lon),
                "isBoutiqueEnabled", s.boutique, "isRedPacketEnabled", s.event != null, "isOpen", !s.closed);
    }

    /** The shops passing the filter, nearest first when lat/lon are known. */
    private List<Shop> nearest(Predicate<Shop> keep, Double lat, Double lon) {
        List<Shop> list = shops.values().stream().filter(keep).collect(Collectors.toList());
        if (lat != null && lon != null) list.sort(Comparator.comparingDouble(s -> distance(s, lat, lon)));
        return list;
    }

    private Reply shopIndex(Req q) {
        Double lat = q.dbl("lat"), lon = q.dbl("lon"), range = q.dbl("range");
        return ok(nearest(s -> s.recommend && (range == null || distance(s, lat, lon) <= range), lat, lon).stream()
                .map(s -> shopItem(s, lat, lon)).collect(Collectors.toList()));
    }

    private Reply shopList(Req q) {
        String name = q.str("name"), area = q.str("areaId"), industry = q.str("industryId");
        Predicate<Shop> keep = s -> (name == null || s.name.contains(name) || industries.get(s.industryId)[0].contains(name))
                && (!q.isTrue("recommendEnabled") || s.recommend)
                && (area == null || area.equals(s.areaId) || area.equals(areaParent.get(s.areaId)))
                && (industry == null || industry.equals(s.industryId) || industry.equals(industries.get(s.industryId)[1]))
                && (!q.isTrue("boutiqueEnabled") || s.boutique)
                && (!q.isTrue("redPacketEnabled") || s.event != null);
        Double lat = q.dbl("lat"), lon = q.dbl("lon");
        List<Shop> list = nearest(keep, lat, lon);
        if (q.str("current") != null) list = page(list, q.integer("current", 1), q.integer("size", 10));
        return ok(list.stream().map(s -> shopItem(s, lat, lon)).collect(Collectors.toList()));
    }

    private Reply shopDetail(Req q) {
        Shop s = shop(q.str("id"));
        User u = userOrNull(q);
        String[] hours = s.hours.split("-");
        List<String> imgs = List.of(1, 2, 3).stream().map(i -> IMG_HOST + "/shop/" + s.id + "/" + i + ".jpg").collect(Collectors.toList());
        return ok(map("id", s.id, "name", s.name, "logo", logo(s), "address", s.address, "intro", s.intro, "phone", s.phone,
                "perCapita", s.perCapita, "openDay", s.openDay, "openTimeStart", timeOfDay(hours[0]),
                "openTimeEnd", timeOfDay(hours[1]), "instance", distance(s, q.dbl("lat"), q.dbl("lon")), "shopImgs", imgs,
                "isBoutiqueEnabled", s.boutique, "isRedPacketEnabled", s.event != null, "isOpen", !s.closed,
                "isCollection", u != null && u.favourites.contains(s.id)));
    }

    private Reply favourite(Req q, boolean add) {
        User u = user(q);
        Shop s = shop(q.str("shopId"));
        u.favourites.remove(s.id);
        if (add) u.favourites.add(0, s.id);
        return ok(null);
    }

    private Reply favouriteList(Req q) {
        User u = user(q);
        int current = q.integer("current", 1), size = q.integer("size", 10);
        if (q.str("page") != null) { // {"page": "{\"current\":n,\"size\":m}"}
            try {
                JsonObject pg = JsonParser.parseString(q.str("page")).getAsJsonObject();
                if (pg.has("current")) current = pg.get("current").getAsInt();
                if (pg.has("size")) size = pg.get("size").getAsInt();
            } catch (RuntimeException e) {
                throw err("400", "分页参数错误");
            }
        }
        List<Object> out = page(u.favourites, current, size).stream()
                .map(id -> shopItem(shops.get(id), u.latitude, u.longitude)).collect(Collectors.toList());
        return ok(out);
    }

    // ---------------------------------------------------------------- red packets

    private Reply packetNews() {
        List<Object> out = new ArrayList<>();
        for (int i = packets.size() - 1; i >= Math.max(0, packets.size() - 10); i--) { // the newest ten
            Packet p = packets.get(i);
            out.add(map("msg", phoneMask(byId(p.userId).phone) + " 领取了" + shops.get(p.shopId).name + "的" + money(p.amount) + "元红包"));
        }
        for (Shop s : shops.values())
            if (s.event != null && s.event.taken < s.event.total)
                out.add(map("msg", s.name + "正在发放「" + s.event.name + "」，剩余" + (s.event.total - s.event.taken) + "个"));
        return ok(out);
    }

    private Reply shopEvent(Req q) {
        Shop s = shop(q.str("shopId"));
        if (s.event == null) throw err("6001", "该商家暂无红包活动");
        BigDecimal pct = BigDecimal.valueOf(s.event.taken).divide(BigDecimal.valueOf(s.event.total), 2, RoundingMode.HALF_UP);
        return ok(map("id", "E" + s.id, "name", s.event.name, "getDateStart", eventStart, "getDateEnd", eventEnd,
                "usagePercent", pct.toPlainString()));
    }

    private List<Packet> myPackets(User u, Req q) {
        long now = System.currentTimeMillis();
        String status = q.str("status"), dateStatus = q.str("dateStatus"), shopId = q.str("shopId");
        List<Packet> list = packets.stream().filter(p -> p.userId.equals(u.id)
                && (status == null || status.equals(p.status))
                && (dateStatus == null || dateStatus.equals(dateStatus(p, now)))
                && (shopId == null || shopId.equals(p.shopId))).collect(Collectors.toList());
        list.sort(Comparator.comparingLong((Packet p) -> p.end).reversed());
        return list;
    }

    private Reply packetList(Req q) {
        User u = user(q);
        long now = System.currentTimeMillis();
        List<Object> out = page(myPackets(u, q), q.integer("current", 1), q.integer("size", 10)).stream()
                .map(p -> map("id", p.id, "shopId", p.shopId, "shopName", shops.get(p.shopId).name, "amount", money(p.amount),
                        "validDate", p.end, "status", p.status, "dateStatus", dateStatus(p, now)))
                .collect(Collectors.toList());
        return ok(out);
    }

    private Reply usablePackets(Req q) {
        User u = user(q);
        List<Object> out = myPackets(u, q).stream().filter(this::usable)
                .map(p -> map("id", p.id, "shopName", shops.get(p.shopId).name, "amount", p.amount.doubleValue(), "validDate", p.end))
                .collect(Collectors.toList());
        return ok(out, "page", map("total", out.size()));
    }

    // ---------------------------------------------------------------- orders

    private Order order(User u, String id) {
        return orders.stream().filter(o -> o.id.equals(id) && o.userId.equals(u.id)).findFirst()
                .orElseThrow(() -> err("4001", "订单不存在"));
    }

    private static long produce(Order o) { return o.payPrice.setScale(0, RoundingMode.DOWN).longValue(); }

    /** Marks an order paid and credits the points it earns. */
    private void complete(Order o, String payType) {
        o.status = "COMPLETE";
        o.payType = payType;
        long earned = produce(o);
        if (earned > 0) addFlow(byId(o.userId), earned, "消费奖励", shops.get(o.shopId).name, o.id, System.currentTimeMillis());
    }

    private Map<String, Object> orderJson(Order o) {
        Shop s = shops.get(o.shopId);
        return map("id", o.id, "shopId", s.id, "shopName", s.name, "shopLogo", logo(s), "status", o.status, "payType", o.payType,
                "totalPrice", money(o.total), "discountPrice", money(o.discount), "integralPrice", money(o.integralPrice),
                "integralUseAmount", String.valueOf(o.integralUsed), "payPrice", money(o.payPrice),
                "integralProduce", String.valueOf(produce(o)), "createDate", o.created, "boutiqueEnabled", s.boutique);
    }

    private Reply generateOrder(Req q) {
        User u = user(q);
        BigDecimal amount = q.dec("amount");
        if (amount == null || amount.signum() <= 0 || amount.scale() > 2 || amount.compareTo(BigDecimal.valueOf(1_000_000)) > 0)
            throw err("4002", "请输入正确的金额");
        Shop s = shop(q.str("shopId"));
        Order o = new Order();
        String packetId = q.str("redPacketItemId");
        if (packetId != null) {
            Packet p = packets.stream().filter(x -> x.id.equals(packetId) && x.userId.equals(u.id)).findFirst().orElse(null);
            if (p == null || !p.shopId.equals(s.id) || !usable(p)) throw err("4003", "红包不可用");
            p.status = "USE";
            o.packetId = p.id;
            o.discount = p.amount.min(amount);
        }
        o.created = System.currentTimeMillis();
        o.id = String.valueOf(o.created) + (++seq); o.userId = u.id; o.shopId = s.id; o.status = "INIT";
        o.total = amount; o.payPrice = amount.subtract(o.discount);
        orders.add(o);
        if (o.payPrice.signum() == 0) complete(o, "OTHER");
        return ok(map("id", o.id, "totalPrice", money(o.total), "payPrice", money(o.payPrice), "integralProduce",
                String.valueOf(produce(o))));
    }

    private Reply orderList(Req q) {
        User u = user(q);
        String status = q.str("status");
        int current = q.integer("current", 1), size = q.integer("size", 10);
        List<Order> mine = orders.stream().filter(o -> o.userId.equals(u.id) && (status == null || status.equals(o.status)))
                .collect(Collectors.toList());
        Collections.reverse(mine); // newest first
        List<Object> out = page(mine, current, size).stream().map(this::orderJson).collect(Collectors.toList());
        return ok(out, "page", map("current", current, "size", size, "total", mine.size(),
                "pages", size <= 0 ? 0 : (mine.size() + size - 1) / size));
    }

    private Reply useIntegral(Req q) {
        User u = user(q);
        Order o = order(u, q.need("ordersId"));
        if (!"INIT".equals(o.status)) throw err("4004", "订单状态不可支付");
        checkTradePassword(u, q.str("passwd"));
        JsonObject cfg = seed.getAsJsonObject("integralConfig");
        long ratio = cfg.get("cashToIntegralRatio").getAsLong(), min = cfg.get("integralUseMinAmount").getAsLong();
        BigDecimal asked = q.dec("integral");
        if (asked == null || asked.signum() <= 0 || asked.stripTrailingZeros().scale() > 0) throw err("1008", "积分数量错误");
        long points = asked.longValueExact();
        if (points < min) throw err("1009", "最低使用" + min + "积分");
        points = Math.min(points, o.payPrice.multiply(BigDecimal.valueOf(ratio)).setScale(0, RoundingMode.UP).longValue());
        if (points > u.points) throw err("1010", "积分余额不足");
        BigDecimal cash = BigDecimal.valueOf(points).divide(BigDecimal.valueOf(ratio), 2, RoundingMode.DOWN).min(o.payPrice);
        o.integralUsed += points;
        o.integralPrice = o.integralPrice.add(cash);
        o.payPrice = o.payPrice.subtract(cash);
        addFlow(u, -points, "积分抵扣", shops.get(o.shopId).name, o.id, System.currentTimeMillis());
        if (o.payPrice.signum() == 0) complete(o, "INTEGRAL");
        return ok(map("payPrice", o.payPrice.doubleValue(), "integralPrice", money(cash), "integralProduce",
                String.valueOf(produce(o)), "status", o.status));
    }

    private Reply sign(Req q) {
        User u = user(q);
        Order o = order(u, q.need("orderId"));
        if (!"INIT".equals(o.status)) throw err("4004", "订单状态不可支付");
        String payType = q.need("payType");
        if ("WECHAT".equals(payType)) {
            Map<String, Object> p = map("appid", "wx0000000000000000", "partnerid", "1900000001",
                    "prepayid", "wx" + randomHex(14), "package", "Sign=WXPay", "noncestr", randomHex(16),
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            String plain = new TreeMap<>(p).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining("&")) + "&key=stand-in-merchant-key";
            p.put("sign", hex("MD5", plain).toUpperCase());
            return ok(p);
        }
        if (!"ALIPAY".equals(payType)) throw err("4005", "不支持的支付方式");
        String biz = gson.toJson(map("out_trade_no", o.id, "total_amount", money(o.payPrice), "subject", shops.get(o.shopId).name));
        Map<String, Object> p = new TreeMap<>(map("app_id", "2000000000000001", "biz_content", biz, "charset", "utf-8",
                "method", "trade.app.pay", "sign_type", "RSA2", "version", "1.0",
                "timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        String plain = p.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(rsa.getPrivate());
            sig.update(plain.getBytes(StandardCharsets.UTF_8));
            p.put("sign", Base64.getEncoder().encodeToString(sig.sign()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ok(p.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode((String) e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&")));
    }

    // ---------------------------------------------------------------- points

    private Reply walletInfo(Req q) {
        User u = user(q);
        return ok(map("id", "W" + u.id, "amount", String.valueOf(u.points), "freezeAmount", "0"));
    }

    private Reply walletFlow(Req q) {
        User u = user(q);
        int sign = q.integer("plusOrMinus", 0);
        List<Flow> mine = flows.stream().filter(f -> f.userId.equals(u.id) && (sign == 0 || Long.signum(f.amount) == Integer.signum(sign)))
                .collect(Collectors.toList());
        Collections.reverse(mine); // flows are appended in time order
        List<Object> out = page(mine, q.integer("current", 1), q.integer("size", 10)).stream()
                .map(f -> map("id", f.id, "amount", String.valueOf(f.amount), "typeMark", f.typeMark, "mark", f.mark,
                        "sourceId", f.sourceId, "createDate", f.created))
                .collect(Collectors.toList());
        return ok(out);
    }

    private Reply transfer(Req q) {
        User u = user(q);
        checkTradePassword(u, q.str("passwd"));
        User to = byPhone(String.valueOf(q.str("receivePhone")));
        if (to == null) throw err("2001", "用户不存在");
        if (to == u) throw err("2002", "不能转赠给自己");
        BigDecimal asked = q.dec("amount");
        if (asked == null || asked.signum() <= 0 || asked.stripTrailingZeros().scale() > 0) throw err("2003", "转赠数量须为正整数");
        long amount = asked.longValueExact();
        JsonObject cfg = seed.getAsJsonObject("transferConfig");
        long max = cfg.get("integralTxMax_per").getAsLong(), min = cfg.get("integralTxMin_per").getAsLong();
        if (amount < min || amount > max) throw err("2004", "单次转赠数量须在" + min + "到" + max + "之间");
        long fee = Math.max(cfg.get("integralTxFeeMin_per").getAsLong(),
                cfg.get("integralTxFeeRatio_per").getAsBigDecimal().multiply(BigDecimal.valueOf(amount)).setScale(0, RoundingMode.UP).longValue());
        if (amount + fee > u.points) throw err("1010", "积分余额不足");
        long now = System.currentTimeMillis();
        String mark = q.str("mark");
        addFlow(u, -(amount + fee), "转赠", "转赠给" + phoneMask(to.phone) + "（含服务费" + fee + "）" + (mark == null ? "" : " " + mark), to.id, now);
        addFlow(to, amount, "收到转赠", "来自" + phoneMask(u.phone) + (mark == null ? "" : " " + mark), u.id, now);
        return ok(null);
    }
}
