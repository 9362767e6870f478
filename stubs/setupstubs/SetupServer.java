// Stand-in for the setup server behind BackendStub's URLs (not available here): a plain HTTP
// server on 127.0.0.1 with in-memory accounts seeded from accounts.txt. Every answer is computed
// from the request and the stored accounts.
package setupstubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupServer {
    public static final String MAIL_HOST = "gmail.com";
    private static final int CAPTCHA_AFTER_FAILURES = 3;

    public static class Account {
        public String username;
        public String password;
        public String state;
        public String firstName;
        public String lastName;
        public String sid;
        int failures;
        String captchaToken;
    }

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Boolean> mDomains = new HashMap<>();
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Map<String, String> mCookies = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    public SetupServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SetupServer.class.getResourceAsStream("accounts.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("account")) {
                    Account a = new Account();
                    a.username = f[1];
                    a.password = f[2];
                    a.state = f[3];
                    a.firstName = f[4];
                    a.lastName = f[5];
                    add(a);
                } else if (f[0].equals("domain")) {
                    mDomains.put(f[1], f[2].equals("weblogin"));
                }
            }
        }
    }

    /** Starts on 127.0.0.1 at a free port; returns "127.0.0.1:port". */
    public synchronized String start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized Account account(String username) {
        return mAccounts.get(username.toLowerCase(Locale.ROOT));
    }

    private void add(Account a) {
        a.sid = token();
        mAccounts.put(a.username.toLowerCase(Locale.ROOT), a);
    }

    private String token() {
        return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String type = "application/json";
        String reply;
        try {
            synchronized (this) {
                if (path.equals("/setup/weblogin/done")) {
                    type = "text/html";
                    reply = "<html><body>Signed in.</body></html>";
                } else if (path.equals("/setup/weblogin")) {
                    type = "text/html";
                    Map<String, String> form = form(exchange.getRequestURI().getRawQuery() + "&" + body);
                    String domain = form.getOrDefault("domain", "");
                    if (!Boolean.TRUE.equals(mDomains.get(domain))) {
                        code = 404;
                        reply = "<html><body>Unknown domain.</body></html>";
                    } else {
                        String cookie = webLogin(domain, form.get("username"), form.get("password"));
                        if (cookie != null) {
                            exchange.getResponseHeaders().add("Set-Cookie", "HID=" + cookie + "; Path=/");
                            exchange.getResponseHeaders().add("Location", "/setup/weblogin/done");
                            code = 302;
                        }
                        reply = "<html><body><form method=\"post\" action=\"/setup/weblogin\">"
                                + "<input type=\"hidden\" name=\"domain\" value=\"" + domain + "\">"
                                + "User <input name=\"username\"> Password <input name=\"password\""
                                + " type=\"password\"><input type=\"submit\"></form></body></html>";
                    }
                } else if (path.endsWith(".html")) {
                    type = "text/html";
                    reply = "<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1)
                            + "</h1><p>The terms and policies of this service.</p></body></html>";
                } else {
                    JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
                    JSONObject answer;
                    switch (path) {
                        case "/setup/checkavail": answer = checkAvail(request); break;
                        case "/setup/ratepw": answer = ratePassword(request); break;
                        case "/setup/create": answer = create(request); break;
                        case "/setup/checkdomain": answer = checkDomain(request); break;
                        case "/setup/login": answer = login(request); break;
                        default:
                            code = 404;
                            answer = status("BAD_REQUEST");
                    }
                    reply = answer.toString();
                }
            }
        } catch (JSONException e) {
            reply = "{\"status\":\"BAD_REQUEST\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static String userOnly(String username) {
        int at = username.indexOf('@');
        return at < 0 ? username : username.substring(0, at);
    }

    private boolean taken(String name) {
        return mAccounts.containsKey(name.toLowerCase(Locale.ROOT) + "@" + MAIL_HOST);
    }

    /** The Detail name for a badly formed name, or null. */
    private static String badForm(String name) {
        if (name.length() < 6) return "TOO_SMALL";
        if (name.length() > 30) return "TOO_BIG";
        if (name.matches("[0-9]+")) return "NUMBERS_ONLY";
        if (!name.matches("[A-Za-z0-9.]+")) return "ILLEGAL_CHARS";
        if (name.startsWith(".")) return "SEPARATOR_FIRST";
        if (name.endsWith(".")) return "SEPARATOR_LAST";
        if (name.contains("..")) return "CONSECUTIVE_SEPARATORS";
        return null;
    }

    private JSONArray suggestions(String name, String first, String last) {
        String f = first.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String l = last.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]", "");
        List<String> candidates = new ArrayList<>();
        candidates.add(f + "." + l);
        candidates.add(f + l);
        candidates.add(l + "." + f);
        for (int n = 1; candidates.size() < 12; n++) {
            candidates.add(base + n);
            candidates.add(f + "." + l + n);
        }
        JSONArray result = new JSONArray();
        for (String c : candidates) {
            if (result.length() < 3 && badForm(c) == null && !taken(c)) {
                result.put(c + "@" + MAIL_HOST);
            }
        }
        return result;
    }

    private JSONObject checkAvail(JSONObject r) throws JSONException {
        String name = userOnly(r.optString("username"));
        String detail = badForm(name);
        if (detail == null && taken(name)) {
            detail = "ADDRESS_NOT_AVAILABLE";
        }
        if (detail == null) {
            return status("SUCCESS");
        }
        return status("USERNAME_UNAVAILABLE").put("detail", detail).put("suggestions",
                suggestions(name, r.optString("firstName"), r.optString("lastName")));
    }

    private JSONObject ratePassword(JSONObject r) throws JSONException {
        String password = r.optString("password");
        int kinds = 0;
        for (String kind : new String[] { ".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^A-Za-z0-9].*" }) {
            if (password.matches(kind)) kinds++;
        }
        int strength = kinds - 1 + (password.length() >= 12 ? 1 : 0);
        String lower = password.toLowerCase(Locale.ROOT);
        for (String part : new String[] { userOnly(r.optString("username")), r.optString("firstName"),
                r.optString("lastName") }) {
            if (part.length() >= 3 && lower.contains(part.toLowerCase(Locale.ROOT))) {
                strength--;
                break;
            }
        }
        return status("SUCCESS").put("strength", Math.max(0, Math.min(3, strength)));
    }

    /** A CAPTCHA reply with a fresh code drawn as a PNG. */
    private JSONObject captcha() throws JSONException {
        String code = Long.toString(mRandom.nextInt(900000) + 100000L, 36).substring(0, 4);
        String token = token();
        mCaptchas.put(token, code);
        BufferedImage image = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 60);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
        g.drawString(code, 20, 42);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return status("CAPTCHA").put("captchaData", Base64.getEncoder().encodeToString(png.toByteArray()))
                .put("captchaMime", "image/png").put("captchaToken", token);
    }

    /** The code shown in a captcha, for a test to answer it as a person reading the image would. */
    public synchronized String captchaAnswer(String token) {
        return mCaptchas.get(token);
    }

    private boolean captchaSolved(JSONObject r) {
        String answer = mCaptchas.get(r.optString("captchaToken"));
        if (answer != null && answer.equalsIgnoreCase(r.optString("captchaAnswer"))) {
            mCaptchas.remove(r.optString("captchaToken"));
            return true;
        }
        return false;
    }

    private JSONObject create(JSONObject r) throws JSONException {
        if (!captchaSolved(r)) {
            return captcha();
        }
        String username = r.optString("username");
        String name = userOnly(username);
        Account existing = account(username);
        if (existing != null && existing.state.equals("deleted") && existing.sid.equals(r.optString("SID"))) {
            existing.state = "active";
            return status("SUCCESS");
        }
        if (!r.optString("SID").isEmpty() && !sessionExists(r.optString("SID"))) {
            return status("NOT_LOGGED_IN");
        }
        if (badForm(name) != null || taken(name)) {
            return status("USERNAME_UNAVAILABLE");
        }
        if (r.optString("password").length() < 8) {
            return status("BAD_PASSWORD");
        }
        Account a = new Account();
        a.username = name + "@" + MAIL_HOST;
        a.password = r.optString("password");
        a.state = "active";
        a.firstName = r.optString("firstName");
        a.lastName = r.optString("lastName");
        add(a);
        return status("SUCCESS");
    }

    /** An SID names the signed-in session of an account. */
    private boolean sessionExists(String sid) {
        for (Account a : mAccounts.values()) {
            if (a.sid.equals(sid)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject checkDomain(JSONObject r) throws JSONException {
        Boolean webLogin = mDomains.get(r.optString("domain").toLowerCase(Locale.ROOT));
        if (webLogin == null) {
            return status("BAD_REQUEST").put("detail", "nodomain");
        }
        return status("SUCCESS").put("webLogin", webLogin.booleanValue());
    }

    private String webLogin(String domain, String user, String password) {
        Account a = user == null ? null : account(user + "@" + domain);
        if (a == null || !a.password.equals(password)) {
            return null;
        }
        String cookie = token();
        mCookies.put(cookie, a.username);
        return cookie;
    }

    private JSONObject success(Account a) throws JSONException {
        return status("SUCCESS").put("username", a.username).put("SID", a.sid)
                .put("firstName", a.firstName).put("lastName", a.lastName).put("flags", 0);
    }

    private JSONObject login(JSONObject r) throws JSONException {
        if ((r.optInt("flags") & 8) != 0) {
            String username = mCookies.remove(r.optString("SID"));
            return username == null ? status("LOGIN_FAIL").put("detail", "BadAuthentication")
                    : success(account(username));
        }
        Account a = account(r.optString("username"));
        if (a == null) {
            return status("BAD_USERNAME");
        }
        if (a.captchaToken != null) {
            if (!captchaSolved(r)) {
                JSONObject reply = captcha();
                a.captchaToken = reply.getString("captchaToken");
                return reply;
            }
            a.captchaToken = null;
        }
        if (!a.password.equals(r.optString("password"))) {
            if (++a.failures >= CAPTCHA_AFTER_FAILURES) {
                a.failures = 0;
                JSONObject reply = captcha();
                a.captchaToken = reply.getString("captchaToken");
                return reply;
            }
            return status("LOGIN_FAIL").put("detail", "BadAuthentication");
        }
        a.failures = 0;
        if (a.state.startsWith("missingapps:")) {
            return status("MISSING_APPS").put("apps", new JSONArray(a.state.substring(12).split(",")))
                    .put("firstName", a.firstName).put("lastName", a.lastName);
        }
        switch (a.state) {
            case "unverified":
                return status("LOGIN_FAIL").put("detail", "NotVerified");
            case "disabled":
                return status("ACCOUNT_DISABLED");
            case "nogmail":
                return status("NO_GMAIL").put("SID", a.sid).put("firstName", a.firstName)
                        .put("lastName", a.lastName)
                        .put("suggestions", suggestions(userOnly(a.username), a.firstName, a.lastName));
            case "deleted":
                return status("DELETED_GMAIL").put("SID", a.sid).put("username", a.username);
            default:
                return success(a);
        }
    }
}
