/*
 * Stands in for the app's API server (the address NetworkApi.BASIC_URL names): a small HTTP server on a
 * free loopback port that serves every NetworkApi call and the web pages WebViewerActivity opens, holding
 * its devices, users, notices and clicks in memory. Answers are HTTP 200 JSON in the shapes of the model
 * classes: code "0" on success, otherwise message = an API message code (msg_respond_NNNNN); a path
 * may be set to answer an HTTP error status instead.
 */
package app.com.ems.host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class ApiServer {

    /** The private half of the key whose public half RSAEncrypt encodes with (PKCS#8 DER, Base64). */
    private static final String PRIVATE_KEY =
            "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBAKr3P/uXTD93dY/loEPFg9tH7XgbNvrgpXk3PlKCY4joSI/y6ztz"
            + "PGOf5hpsEmU6JkVpgxcRCTq+C23rdbm2solbAY+aw8enM2ZbI/3ymsKG5a+KF1jRiRYv7IGlDGKojdS5zow5N0NKp0anW/jr4832"
            + "IUUWBGj7s4sNQjLmFpunAgMBAAECgYBPd/ROvwobKi0EQSlYtzPONsXkIUpSHR/tk0ct1RvtJIOuHa1ICg2VBVtRBtEaKohllWDw"
            + "1ONkYbgwVNV5CLo9qfA1wvf2X0lPk2ghsFkt6BgOdU7Wwr5zVAoVcATP5MWOmNDvejocV2yD36haEJjNNxUe+1tsg3dfjb6kQ7h4"
            + "cQJBANfytTr6jeMgKwsPm87fI8HapidMnln3CHeWe9o8DQST+UWRac84aExFLQnutLgK/pR32Zd8OO06xW7zXeDfgV8CQQDKrMSu"
            + "0O/0ZhFHupb198EljQCvYVIsTCBWocK2qw6GJ/cDzVR5ICMxeFmzGzcz2RjuXG8C6TvoFbwjWklDzKK5AkAYLrLCzwoSlCidzXqq"
            + "OOy9KaoPnpHhCzvkgHKQJsdiatuwQa9yqCNt3xVDFnsgXQLTR3STdTK+xiUT3qb1prHLAkBZb5P7cMfymXfWp0gmkoXxBB/hRJj2"
            + "Y0GB+S/rW+C04r3mN52nNb9R/UHX/5KElrChvrheGH4PFEhJcXYTLSJBAkADF1DiGaK5CP/fgaq1jmmb0cioADAKFikFPbPNB2zG"
            + "F79hDgH04n5pMBzs9UV0ygpn/OZnY+A2gSNvYLBWKAC4";

    public static final int PAGE_SIZE = 10;
    private static final String APP_IDX = "AUNM001";

    private static ApiServer instance;

    private static class User {
        String idx, id, password, gender, birth, height, weight, deviceId;
    }

    private final HttpServer http;
    private final PrivateKey key;
    private final Gson gson = new Gson();
    private final Map<String, User> users = new LinkedHashMap<>();          // by lower-case e-mail
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final List<Map<String, String>> notices = new ArrayList<>();
    private final List<String> clicks = new ArrayList<>();
    private final List<String> passwordMails = new ArrayList<>();
    private final Map<String, Integer> errorStatus = new HashMap<>();    // by path
    private String marketVersion = "1.0";
    private String marketUrl = "";
    private int nextUserIdx = 1;

    /** The one server of this JVM, started on first use. */
    public static synchronized ApiServer instance() throws Exception {
        if (instance == null) instance = new ApiServer();
        return instance;
    }

    private ApiServer() throws Exception {
        key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread so that the server's dispatcher thread (which inherits it) never keeps the JVM up.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- data the tests and the start command set and read ----

    public synchronized void setVersion(String version, String url) {
        marketVersion = version;
        marketUrl = url;
    }

    public synchronized String addNotice(String title, String content) {
        Map<String, String> n = new LinkedHashMap<>();
        n.put("idx", String.valueOf(notices.size() + 1));
        n.put("link", url() + "/notice/" + n.get("idx") + ".html");
        n.put("title", title);
        n.put("content", content);
        n.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        notices.add(n);
        return n.get("idx");
    }

    /** Makes every request to path answer the HTTP status with no body; 0 serves it again. */
    public synchronized void setErrorStatus(String path, int status) {
        if (status == 0) errorStatus.remove(path);
        else errorStatus.put(path, status);
    }

    public synchronized int noticeCount() {
        return notices.size();
    }

    /** Adds an account with a plain password; returns its idx. */
    public synchronized String addUser(String id, String password, String gender, String birth, String height, String weight) {
        User u = new User();
        u.idx = String.valueOf(nextUserIdx++);
        u.id = id;
        u.password = password;
        u.gender = gender;
        u.birth = birth;
        u.height = height;
        u.weight = weight;
        users.put(id.toLowerCase(Locale.ROOT), u);
        return u.idx;
    }

    /** The account's "gender/birth/height/weight", or null when no account uses the e-mail. */
    public synchronized String profile(String id) {
        User u = users.get(id.toLowerCase(Locale.ROOT));
        return u == null ? null : u.gender + "/" + u.birth + "/" + u.height + "/" + u.weight;
    }

    public synchronized boolean hasDevice(String deviceId) {
        return devices.containsKey(deviceId);
    }

    public synchronized List<String> clicks() {
        return new ArrayList<>(clicks);
    }

    public synchronized List<String> passwordMails() {
        return new ArrayList<>(passwordMails);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Integer error;
        synchronized (this) {
            error = errorStatus.get(ex.getRequestURI().getPath());
        }
        if (error != null) {
            ex.sendResponseHeaders(error, -1);
            ex.close();
            return;
        }
        Object answer;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) p.putAll(parse(read(ex.getRequestBody())));
            synchronized (this) {
                answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = fail("11000");
        }
        int status = 200;
        byte[] body;
        if (answer == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else if (answer instanceof String) {
            body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String method, String path, Map<String, String> p) {
        boolean post = "POST".equals(method);
        if (post && path.equals("/api/device")) return device(p);
        if (!post && path.equals("/api/version")) return version();
        if (post && path.equals("/api/users")) return register(p);
        if (post && path.equals("/api/users/me")) return login(p);
        if (post && path.equals("/api/users/update_profile")) return updateProfile(p);
        if (post && path.equals("/api/users/find_password")) return findPassword(p);
        if (!post && path.equals("/api/notice")) return notices(p);
        if (post && path.matches("/api/notifications/[^/]+/click")) {
            clicks.add(path.split("/")[3]);
            return ok(null);
        }
        if (path.startsWith("/api/")) return fail("11002");
        if (!post && path.matches("/(policy|privacy)(_en)?\\.html"))
            return page(path.startsWith("/policy") ? "Terms of Service" : "Privacy Policy",
                    path.startsWith("/policy") ? "These terms govern the use of the EMS app and suit."
                            : "This policy explains which personal data the EMS app keeps and why.");
        if (!post && path.matches("/notice/\\d+\\.html")) {
            int i = Integer.parseInt(path.replaceAll("\\D", "")) - 1;
            if (i < notices.size()) return page(notices.get(i).get("title"), notices.get(i).get("content"));
        }
        return null;
    }

    private Object device(Map<String, String> p) {
        if (empty(p.get("device_id"))) return fail("10013");
        if (empty(p.get("app_idx"))) return fail("10001");
        devices.put(p.get("device_id"), new HashMap<>(p));
        return ok(null);
    }

    private Object version() {
        Map<String, String> item = new LinkedHashMap<>();
        item.put("market_app_ver", marketVersion);
        item.put("market_url", marketUrl);
        item.put("show_update_contents", "Y");
        item.put("show_update_text", "Version " + marketVersion + " is available. Please update the app.");
        return ok(item);
    }

    private Object register(Map<String, String> p) {
        if (!APP_IDX.equals(p.get("app_idx"))) return fail("10002");
        if (empty(p.get("device_id"))) return fail("10003");
        if (empty(p.get("id")) || empty(p.get("password"))) return fail("10001");
        if (!p.get("id").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("10004");
        String password = decrypt(p.get("password"));
        if (password == null) return fail("10005");
        String bad = checkProfile(p, true);
        if (bad != null) return fail(bad);
        if (users.containsKey(p.get("id").toLowerCase(Locale.ROOT))) return fail("10011");
        addUser(p.get("id"), password, p.get("gender"), p.get("birth_date"), p.get("height"), p.get("weight"));
        User u = users.get(p.get("id").toLowerCase(Locale.ROOT));
        u.deviceId = p.get("device_id");
        return ok(item(u));
    }

    private Object login(Map<String, String> p) {
        if (empty(p.get("auth_id"))) return fail("10001");
        User u = users.get(p.get("auth_id").toLowerCase(Locale.ROOT));
        if (u == null) return fail("10016");
        String password;
        if (!empty(p.get("auth_pw"))) {
            password = decrypt(p.get("auth_pw"));
        } else if (!empty(p.get("auth_token"))) {
            // NORMAL login type: the user's idx followed by the encoded password.
            if (!p.get("auth_token").startsWith(u.idx)) return fail("10017");
            password = decrypt(p.get("auth_token").substring(u.idx.length()));
        } else {
            return fail("10001");
        }
        if (password == null) return fail("10005");
        if (!password.equals(u.password)) return fail("10017");
        if (!empty(p.get("device_id"))) u.deviceId = p.get("device_id");
        return ok(item(u));
    }

    private Object updateProfile(Map<String, String> p) {
        if (empty(p.get("auth_id"))) return fail("10001");
        User u = users.get(p.get("auth_id").toLowerCase(Locale.ROOT));
        if (u == null) return fail("10016");
        if (p.containsKey("password")) {
            // Password change: auth_token is the user's idx followed by the encoded current password.
            String token = p.get("auth_token");
            String current = token != null && token.startsWith(u.idx) ? decrypt(token.substring(u.idx.length())) : null;
            if (current == null || !current.equals(u.password)) return fail("10018");
            String next = decrypt(p.get("password"));
            if (next == null) return fail("10019");
            u.password = next;
            return ok(item(u));
        }
        String bad = checkProfile(p, false);
        if (bad != null) return fail(bad);
        if (!empty(p.get("gender"))) u.gender = p.get("gender");
        if (!empty(p.get("birth_date"))) u.birth = p.get("birth_date");
        if (!empty(p.get("height"))) u.height = p.get("height");
        if (!empty(p.get("weight"))) u.weight = p.get("weight");
        return ok(item(u));
    }

    /** The first profile field that is not valid, as its code; empty fields only count when required. */
    private static String checkProfile(Map<String, String> p, boolean required) {
        String g = p.get("gender");
        if ((required || !empty(g)) && !"M".equals(g) && !"F".equals(g)) return "10006";
        String[][] numbers = {{"birth_date", "10007"}, {"height", "10008"}, {"weight", "10009"}};
        for (String[] n : numbers) {
            String v = p.get(n[0]);
            if ((required || !empty(v)) && (v == null || !v.matches("\\d+"))) return n[1];
        }
        return null;
    }

    private Object findPassword(Map<String, String> p) {
        if (empty(p.get("id"))) return fail("10001");
        User u = users.get(p.get("id").toLowerCase(Locale.ROOT));
        if (u == null) return fail("10014");
        passwordMails.add(u.id);
        Map<String, Object> m = ok(null);
        m.put("message", "10025");
        return m;
    }

    private Object notices(Map<String, String> p) {
        String page = p.get("page");
        if (page == null || !page.matches("\\d{1,9}") || Integer.parseInt(page) < 1) return fail("10022");
        List<Map<String, String>> all = new ArrayList<>(notices);
        if ("desc".equals(p.get("order"))) java.util.Collections.reverse(all);
        int from = Math.min(all.size(), (Integer.parseInt(page) - 1) * PAGE_SIZE);
        Map<String, Object> m = ok(new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE))));
        m.put("total", String.valueOf(all.size()));
        m.put("total_pages", String.valueOf(Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE)));
        return m;
    }

    // ---- helpers ----

    private static Map<String, String> item(User u) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("idx", u.idx);
        m.put("id", u.id);
        m.put("weight", u.weight);
        m.put("height", u.height);
        m.put("gender", u.gender);
        m.put("birth_date", u.birth);
        return m;
    }

    private static Map<String, Object> ok(Object item) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "0");
        m.put("message", "");
        if (item != null) m.put("item", item);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "1");
        m.put("message", message);
        return m;
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                + "<body><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Decrypts what RSAEncrypt sends (Base64 of RSA/ECB/PKCS1Padding); null when it cannot be read. */
    private String decrypt(String encoded) {
        if (encoded == null) return null;
        try {
            // Tolerant of line breaks and of a '+' that arrived as a space.
            String b64 = encoded.replaceAll("[\\r\\n\\t]", "").trim().replace(' ', '+').replace('-', '+').replace('_', '/');
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> m = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return m;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
