/*
 * A stand-in for the platform's SDK server, a sign-in and billing service that cannot be had.
 * It runs on the JDK's own HTTP server and answers the paths the SDK POSTs to (init, login, reg,
 * gdt, logout, get, edit, bind, fcm, pay, gamelog, activity, tower and the api report log) from
 * what each request sends, keeping everything in the public fields below for tests to read.
 * - A device is device_id (android_id when empty); any path but init from a device init has not
 *   seen answers -22. init: first=1 or an unseen device gives status 3 and a fresh account
 *   (result.user/pwd), else 1 with a live session cookie, else 2.
 * - Logins (login, reg, gdt, accountmobile) set a session cookie "dysid=..." (Set-Cookie); the
 *   SDK's Cookie header names the session. bind, fcm and pay need one ("请先登录" otherwise).
 * - SMS codes are "sent" by printing them on standard output; tests read them from smsCodes.
 *   Asking again while one is pending answers -44 and the seconds left; the third such ask,
 *   and every ask after it, -100 until get type=checkcaptcha passes.
 * - get type=captcha answers code 1 and result = plain base64 (no "data:" prefix) of a PNG
 *   showing the 4-digit code; tests read the code from captcha.
 * - GET requests (download and portal addresses) get a stand-in file: .apk bytes, a PNG, or HTML.
 * It is a billing stand-in: orders are made unpaid and nothing here sets Order.paid.
 */
package sdkserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class SdkServer {

    public static class Account {
        public String user, pwd, phone = "", realName = "", idCard = "";
        public int uid, fcm;
        /** logins so far; a login reply's new_login_user_num (0 on the first). The phone step
         *  (login type=accountmobile) only hands out the credentials and is not counted. */
        public int logins;

        public Account(String user, String pwd, int uid) {
            this.user = user;
            this.pwd = pwd;
            this.uid = uid;
        }
    }

    public static class Order {
        public String orderid, type, user;
        public int amount;
        public Map<String, String> params;
        public boolean paid;
    }

    /** One request received: path (no leading slash), form fields (query and body; not the JSON body), Cookie header. */
    public static class Request {
        public String path, method, cookie, body;
        public Map<String, String> params;

        public String toString() {
            return path + " " + params + (cookie == null ? "" : " cookie=" + cookie);
        }
    }

    private static final String SDK = "https://sdk.portal.example/";

    /** user -> account */
    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<String, Account>());
    /** session cookie as the SDK sends it ("dysid=...") -> user */
    public final Map<String, String> sessions = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** token -> user */
    public final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** phone -> SMS code last sent (removed once used); smsSentAt: phone -> when */
    public final Map<String, String> smsCodes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public final Map<String, Long> smsSentAt = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    /** smscode asks made while a code was pending (-44), since the last passed captcha; from the third on: -100 */
    public volatile int smsAsks;
    /** seconds a sent code stays pending (-44) */
    public volatile int smsWait;
    /** phones that passed editpwd stup=1 */
    public final Set<String> verifiedPhones = Collections.synchronizedSet(new HashSet<String>());
    /** device ids (device_id, or android_id when it is empty) init has seen or issued */
    public final Set<String> devices = Collections.synchronizedSet(new HashSet<String>());
    /** code of the captcha image last served; null when none */
    public volatile String captcha;
    public final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<String, Order>());
    public final List<Map<String, String>> gameLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** tower: role_id -> role_name, start_at, end_at, server_id, floor (state of roles in the event) */
    public final Map<String, Map<String, String>> tower = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** JSON bodies posted to tianji/report/type/api_report_log */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    // switches a test sets for the replies
    public volatile int needBind, needFcm, isPtb, isSign;
    /** JSON array texts: init's result.xzs and result.events; the activity query's acts */
    public volatile String xzs, events, acts;
    public volatile String kefuQq, kefuTel, kefuGzh;
    /** activity query: url (empty: no activity), web_width, web_height */
    public volatile String activityUrl;
    public volatile int activityWidth, activityHeight;
    /** newest version for get type=upgrade; its file is served under /download/ */
    public volatile int upgradeVersion;

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private int nextUid, nextOrder;

    public SdkServer() {
        reset();
    }

    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        tokens.clear();
        smsCodes.clear();
        smsSentAt.clear();
        smsAsks = 0;
        smsWait = 60;
        verifiedPhones.clear();
        devices.clear();
        captcha = null;
        orders.clear();
        gameLogs.clear();
        tower.clear();
        reports.clear();
        requests.clear();
        needBind = needFcm = isPtb = isSign = 0;
        xzs = "[]";
        events = "[]";
        acts = "[]";
        kefuQq = "800100200";
        kefuTel = "400-000-0000";
        kefuGzh = "dysdk_gzh";
        activityUrl = "";
        activityWidth = activityHeight = 0;
        upgradeVersion = 0;
        nextUid = 10001;
        nextOrder = 1;
    }

    /** Starts on 127.0.0.1 at a free port; returns the port. */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last request to path, or null. */
    public Request last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    /** Makes an account (or gives the existing one). */
    public synchronized Account account(String user, String pwd) {
        Account a = accounts.get(user);
        if (a == null) {
            a = new Account(user, pwd, nextUid++);
            accounts.put(user, a);
        }
        return a;
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.path = ex.getRequestURI().getPath().substring(1);
        r.method = ex.getRequestMethod();
        r.cookie = ex.getRequestHeaders().getFirst("Cookie");
        r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        r.params = form(ex.getRequestURI().getRawQuery());
        if (!r.path.startsWith("tianji/")) {
            r.params.putAll(form(r.body));
        }
        requests.add(r);
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if ("GET".equals(r.method)) {
                if (r.path.endsWith(".apk")) {
                    out = ("stand-in package " + r.path).getBytes(StandardCharsets.UTF_8);
                    type = "application/vnd.android.package-archive";
                } else if (r.path.matches(".*\\.(png|jpg|gif)")) {
                    out = png(image(8, 8, null));
                    type = "image/png";
                } else {
                    out = ("<html><body>" + r.path + "</body></html>").getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                }
            } else {
                out = answer(r, ex.getResponseHeaders()).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized JSONObject answer(Request r, Headers headers) throws JSONException {
        Map<String, String> p = r.params;
        String t = p.containsKey("type") ? p.get("type") : "";
        if (r.path.equals("tianji/report/type/api_report_log")) {
            reports.add(r.body);
            return reply(1, "ok");
        }
        if (r.path.equals("init")) {
            return init(r, p);
        }
        if (!devices.contains(device(p))) {
            return reply(-22, "请重新初始化");
        }
        String user = r.cookie == null ? null : sessions.get(r.cookie);
        Account me = user == null ? null : accounts.get(user);
        switch (r.path) {
            case "login":
                if (t.equals("auto")) {
                    return me == null ? reply(-23, "登录已失效，请重新登录") : login(p, me, headers, false);
                }
                if (t.equals("account")) {
                    Account a = accounts.get(p.get("userAccount"));
                    if (a == null || !a.pwd.equals(p.get("userPassword"))) {
                        return reply(-1, "账号或密码错误");
                    }
                    return login(p, a, headers, false);
                }
                if (t.equals("accountmobile")) {
                    String phone = p.get("userAccount");
                    if (!useSms(phone, p.get("userPassword"))) {
                        return reply(-1, "验证码错误");
                    }
                    Account a = null;
                    for (Account each : accounts.values()) {
                        if (a == null && each.phone.equals(phone)) {
                            a = each;
                        }
                    }
                    if (a == null) {
                        a = account("m" + phone, secret(8));
                        a.phone = phone;
                    }
                    JSONObject reply = login(p, a, headers, true);
                    JSONObject result = reply.getJSONObject("result");
                    for (String key : new String[]{"gid", "tgid", "aid", "tcid"}) {
                        result.put(key, p.get(key.equals("gid") ? "game_id" : key));
                    }
                    return reply.put("result", result.put("cid", p.get("channel_id")));
                }
                return reply(-1, "登录方式错误");
            case "reg": {
                String name = p.get("userAccount"), pwd = p.get("userPassword");
                if (name == null || !name.matches("[A-Za-z0-9_]{4,20}") || pwd == null || pwd.length() < 6 || pwd.length() > 20) {
                    return reply(-1, "账号需4-20位字母数字，密码需6-20位");
                }
                Account a = accounts.get(name);
                if (a != null && (a.logins > 0 || !a.pwd.equals(pwd))) {
                    return reply(-1, "账号已存在");
                }
                return login(p, account(name, pwd), headers, true);
            }
            case "gdt": {
                String openId = p.get("open_id");
                if (openId == null || openId.isEmpty() || p.get("access_token") == null || p.get("access_token").isEmpty()) {
                    return reply(-1, "验证失败");
                }
                return login(p, account("gdt" + p.get("platform") + "_" + openId, secret(8)), headers, false);
            }
            case "logout":
                sessions.remove(r.cookie);
                return reply(1, "退出成功");
            case "get":
                return get(p, t);
            case "edit":
                return edit(p);
            case "activity":
                JSONObject data = new JSONObject().put("acts", acts).put("url", activityUrl)
                        .put("web_width", activityWidth).put("web_height", activityHeight);
                return reply(0, "ok").put("data", data);
            case "tower": {
                Map<String, String> role = tower.get(p.get("role_id"));
                if (role == null) {
                    // an empty role_id while the event holds roles: the event is open, the role not yet known
                    long notIn = "".equals(p.get("role_id")) && !tower.isEmpty() ? -20220402004L : -20220402001L;
                    return reply(t.equals("floor") ? 0 : notIn, "未参与活动")
                            .put("result", t.equals("floor") ? new JSONObject().put("floor", 0).put("role_id", 0) : "未参与活动");
                }
                JSONObject result = new JSONObject().put("role_id", Integer.parseInt(p.get("role_id")));
                for (String key : role.keySet()) {
                    result.put(key, key.equals("role_name") ? role.get(key) : Long.parseLong(role.get(key)));
                }
                if (!result.has("floor")) {
                    result.put("floor", 0);
                }
                return reply(0, "").put("result", result);
            }
            case "gamelog":
                gameLogs.add(p);
                return reply(1, "ok");
        }
        if (me == null) {
            return reply(-1, "请先登录");
        }
        switch (r.path) {
            case "bind":
                if (!useSms(p.get("phoneAccount"), p.get("phoneCode"))) {
                    return reply(-1, "验证码错误");
                }
                me.phone = p.get("phoneAccount");
                return reply(1, "绑定成功");
            case "fcm":
                String name = p.get("realName"), id = p.get("idCard");
                if (name == null || name.length() < 2 || !idCard(id)) {
                    return reply(-1, "姓名或身份证号有误");
                }
                me.realName = name;
                me.idCard = id;
                me.fcm = 1;
                return reply(1, "认证成功").put("result", new JSONObject().put("user_pi", pi(me)));
            case "pay":
                int amount;
                try {
                    amount = Integer.parseInt(p.get("amount"));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0 || !(t.equals("order") || t.equals("ptb"))) {
                    return reply(-1, "订单参数错误");
                }
                Order o = new Order();
                o.orderid = "DY" + System.currentTimeMillis() + (nextOrder++);
                o.type = t;
                o.amount = amount;
                o.user = me.user;
                o.params = p;
                orders.put(o.orderid, o);
                return reply(1, "").put("result", new JSONObject().put("orderid", o.orderid)
                        .put("pay_url", SDK + "pay/index.html?orderid=" + o.orderid + "&amount=" + amount));
        }
        return reply(-1, "未知请求");
    }

    private JSONObject init(Request r, Map<String, String> p) throws JSONException {
        String device = device(p);
        JSONObject result = new JSONObject();
        if ("1".equals(p.get("first")) || !devices.contains(device)) {
            String did = p.get("device_id") == null || p.get("device_id").isEmpty() ? "did" + secret(12) : p.get("device_id");
            devices.add(device);
            devices.add(did);
            Account a = account("dy" + (nextUid + 100000), secret(8));
            result.put("status", 3).put("did", did).put("user", a.user).put("pwd", a.pwd);
        } else {
            result.put("status", sessions.containsKey(r.cookie) ? 1 : 2).put("did", device);
        }
        result.put("cid", intOf(p.get("channel_id"))).put("tcid", intOf(p.get("tcid"))).put("aid", intOf(p.get("aid")));
        result.put("kefu", new JSONObject().put("qq", kefuQq).put("tel", kefuTel).put("gzh", kefuGzh));
        result.put("xzs", new JSONArray(xzs)).put("events", new JSONArray(events));
        result.put("need_bind", needBind).put("need_fcm", needFcm).put("is_ptb", isPtb).put("is_sign", isSign);
        return reply(1, "").put("result", result);
    }

    private JSONObject get(Map<String, String> p, String t) throws JSONException {
        switch (t) {
            case "smscode": {
                String phone = p.get("phoneAccount");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return reply(-1, "手机号格式错误");
                }
                Long at = smsSentAt.get(phone);
                long left = at == null ? 0 : at + smsWait * 1000L - System.currentTimeMillis();
                if (smsAsks > 2 || left > 0 && ++smsAsks > 2) {
                    return reply(-100, "请先输入图形验证码");
                }
                if (left > 0) {
                    return reply(-44, "").put("result", (int) ((left + 999) / 1000));
                }
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(phone, code);
                smsSentAt.put(phone, System.currentTimeMillis());
                System.out.println("[sdk-server] SMS code for " + phone + ": " + code);
                return reply(0, "").put("result", smsWait);
            }
            case "captcha":
                captcha = String.valueOf(1000 + random.nextInt(9000));
                return reply(1, Base64.getEncoder().encodeToString(png(image(4 * 4 * 5, 7 * 4, captcha))));
            case "checkcaptcha":
                if (captcha == null || !captcha.equals(p.get("code"))) {
                    return reply(-1, "图形验证码错误");
                }
                captcha = null;
                smsAsks = 0;
                return reply(1, "验证成功");
            case "upgrade":
                if (upgradeVersion <= intOf(p.get("version"))) {
                    return reply(0, "已是最新版本");
                }
                return reply(1, "").put("result", new JSONObject().put("version", upgradeVersion)
                        .put("download_url", SDK + "download/game_" + upgradeVersion + ".apk"));
            case "payinfo":
                Order o = orders.get(p.get("orderid"));
                if (o == null) {
                    return reply(-1, "订单不存在");
                }
                return reply(1, "").put("result", o.paid ? o.amount : 0);
        }
        return reply(-1, "参数错误");
    }

    private JSONObject edit(Map<String, String> p) throws JSONException {
        String phone = p.get("phoneAccount");
        if (!"editpwd".equals(p.get("type"))) {
            return reply(-1, "参数错误");
        }
        if ("1".equals(p.get("stup"))) {
            if (!useSms(phone, p.get("phonePassword"))) {
                return reply(-1, "验证码错误");
            }
            JSONArray users = new JSONArray();
            for (Account a : accounts.values()) {
                if (a.phone.equals(phone)) {
                    users.put(a.user);
                }
            }
            if (users.length() == 0) {
                return reply(-1, "该手机号未绑定账号");
            }
            verifiedPhones.add(phone);
            return reply(1, "").put("result", new JSONObject().put("status", 1).put("users", users));
        }
        Account a = accounts.get(p.get("userAccount"));
        String pwd = p.get("userPassword");
        if (!verifiedPhones.contains(phone) || a == null || !a.phone.equals(phone)) {
            return reply(-1, "请按顺序操作");
        }
        if (pwd == null || pwd.length() < 6 || pwd.length() > 20) {
            return reply(-1, "密码需6-20位");
        }
        a.pwd = pwd;
        verifiedPhones.remove(phone);
        return reply(1, "修改成功");
    }

    /** A login reply for a: a new session (Set-Cookie) and token; credentials adds result.user/pwd. */
    private JSONObject login(Map<String, String> p, Account a, Headers headers, boolean credentials) throws JSONException {
        String sid = secret(16);
        sessions.put("dysid=" + sid, a.user);
        headers.add("Set-Cookie", "dysid=" + sid + "; Path=/; HttpOnly");
        String token = secret(32);
        tokens.put(token, a.user);
        long time = System.currentTimeMillis() / 1000;
        JSONObject result = new JSONObject().put("url", SDK + "user/index.html?uid=" + a.uid).put("new_login_user_num", "accountmobile".equals(p.get("type")) ? a.logins : a.logins++);
        if (credentials) {
            result.put("user", a.user).put("pwd", a.pwd);
        }
        return reply(1, "").put("result", result)
                .put("userInfo", new JSONObject().put("uid", a.uid).put("uname", a.user).put("gid", intOf(p.get("game_id")))
                        .put("bind_phone", a.phone).put("fcm", a.fcm).put("user_pi", a.fcm == 1 ? pi(a) : ""))
                .put("tokenInfo", new JSONObject().put("token", token).put("time", time).put("uid", a.uid)
                        .put("out_time", time + 7 * 86400));
    }

    private boolean useSms(String phone, String code) {
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    /** 18 characters, 17 digits then a digit or X, with the national check character. */
    private static boolean idCard(String id) {
        if (id == null || !id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static String pi(Account a) {
        return "pi" + Integer.toHexString((a.realName + a.idCard).hashCode());
    }

    private static String device(Map<String, String> p) {
        String id = p.get("device_id");
        return id == null || id.isEmpty() ? "android:" + p.get("android_id") : id;
    }

    private static JSONObject reply(long code, String result) throws JSONException {
        return new JSONObject().put("code", code).put("result", result);
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String secret(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) {
            b.append(Integer.toHexString(random.nextInt(16)));
        }
        return b.toString();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // digits 0-9 in a 3x5 pixel font, one row of three bits per octal digit
    private static final int[] FONT = {075557, 022222, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717};

    /** A white image with the digits of text drawn black (4 px a font pixel), or a plain grey one. */
    private static BufferedImage image(int w, int h, String text) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, text == null ? 0x808080 : 0xffffff);
            }
        }
        for (int i = 0; text != null && i < text.length(); i++) {
            int glyph = FONT[text.charAt(i) - '0'];
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((glyph >> ((4 - row) * 3 + (2 - col)) & 1) != 0) {
                        for (int k = 0; k < 16; k++) {
                            img.setRGB(4 + i * 20 + col * 4 + k % 4, 4 + row * 4 + k / 4, 0);
                        }
                    }
                }
            }
        }
        return img;
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
