/*
 * Exercises BackendStub's login, account creation, name availability, password rating and domain
 * checks against a local HTTP server and a fake login service. The server records each request
 * body in request and answers with whatever reply holds. FakeGls records the LoginData it is given
 * and fills in a programmed status, JSON and captcha. Every test shares one data map across its
 * calls, so later assertions also check what earlier replies left behind or removed.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Message;

import com.android.setupwizard.BackendStub.Status;
import com.google.android.googleapps.IGoogleLoginService;
import com.google.android.googleapps.LoginData;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BackendStub's requests and its handling of each reply, against a server that answers as told. */
@RunWith(RobolectricTestRunner.class)
public class BackendStubTest {
    private HttpServer server;
    private String reply;
    private String request;
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Built with null and given the fake login service in setUp. Calling setGls(null) in a test
     * makes the later calls in that test run with no login service.
     */
    private final BackendStub backend = new BackendStub(null);
    private final HashMap<String, Object> data = new HashMap<>();

    /** A login service that answers with the given status and JSON. */
    private static class FakeGls extends IGoogleLoginService.Stub {
        LoginData.Status status;
        String json;
        byte[] captcha;
        LoginData seen;

        /**
         * Records the request and writes the programmed answer into it. A captcha token is set
         * only when captcha bytes are.
         */
        public void tryNewAccount(LoginData d) {
            seen = d;
            d.mStatus = status;
            d.mJsonString = json;
            d.mCaptchaData = captcha;
            d.mCaptchaToken = captcha == null ? null : "token";
        }
        public void saveNewAccount(LoginData d) {}
        public void deleteOneAccount(String u) {}
        public void deleteAllAccounts() {}
        public int waitForAndroidId() { return 0; }
    }

    private final FakeGls gls = new FakeGls();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. That port is read back and published through
        // the setupwizard.server property, which points the backend at this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // Every request gets status 200 with the reply text, so each test sets reply before
            // the call that reads it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("setupwizard.server", "127.0.0.1:" + server.getAddress().getPort());
        backend.setGls(gls);
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    /**
     * Encodes a real 4x4 PNG in Base64, so captcha fields hold data that decodes into a Bitmap.
     */
    private static String png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Programs the fake service and logs in with a fresh LoginData but the shared data map.
     */
    private LoginData.Status login(LoginData.Status status, String json) {
        gls.status = status;
        gls.json = json;
        return backend.loginSync(data, new LoginData());
    }

    @Test
    public void loginCopiesTheFieldsOfEachStatus() {
        data.put("username", "a@gmail.com");
        assertEquals(LoginData.Status.SUCCESS, login(LoginData.Status.SUCCESS,
                "{\"username\":\"a@gmail.com\",\"SID\":\"s1\",\"firstName\":\"A\",\"flags\":3,\"apps\":[\"x\"]}"));
        assertEquals("s1", data.get("SID"));
        // Numeric JSON values come back as strings: flags 3 is stored as "3". apps is not copied
        // on SUCCESS.
        assertEquals("3", data.get("flags"));
        assertNull(data.get("apps"));

        login(LoginData.Status.MISSING_APPS, "{\"apps\":[\"cl\",\"mail\"],\"lastName\":\"B\"}");
        assertArrayEquals(new String[] { "cl", "mail" }, (String[]) data.get("apps"));
        assertEquals("B", data.get("lastName"));

        login(LoginData.Status.NO_GMAIL, "{\"SID\":\"s2\",\"suggestions\":[\"x@gmail.com\"]}");
        assertEquals("s2", data.get("SID"));
        assertArrayEquals(new String[] { "x@gmail.com" }, (String[]) data.get("suggestions"));

        assertEquals(LoginData.Status.DELETED_GMAIL,
                login(LoginData.Status.DELETED_GMAIL, "{\"username\":\"old@gmail.com\"}"));
        // The deleted account's name from the reply goes to old_username, leaving username
        // untouched. Without a username in the reply, the same status becomes SERVER_ERROR.
        assertEquals("old@gmail.com", data.get("old_username"));
        assertEquals("a@gmail.com", data.get("username"));
        assertEquals(LoginData.Status.SERVER_ERROR, login(LoginData.Status.DELETED_GMAIL, "{}"));

        assertEquals(LoginData.Status.LOGIN_FAIL,
                login(LoginData.Status.LOGIN_FAIL, "{\"detail\":\"NotVerified\"}"));
        assertEquals("NotVerified", data.get("detail"));
        // LOGIN_FAIL needs a detail. With none, it is reported as BAD_REQUEST.
        assertEquals(LoginData.Status.BAD_REQUEST, login(LoginData.Status.LOGIN_FAIL, "{}"));

        // The captcha is passed as raw PNG bytes, decoded from the helper's Base64.
        gls.captcha = Base64.getDecoder().decode(png());
        login(LoginData.Status.CAPTCHA, null);
        assertNotNull(data.get("captchaBitmap"));
        assertEquals("token", data.get("captchaToken"));

        backend.setGls(null);
        // With no login service the result is NETWORK_ERROR, whatever status was programmed.
        assertEquals(LoginData.Status.NETWORK_ERROR, login(LoginData.Status.SUCCESS, "{}"));
    }

    @Test
    public void enterpriseLoginSendsTheDomainOrTheWebLoginCookie() {
        data.put("username", "jo");
        data.put("enterprise", "true");
        data.put("enterpriseDomain", "corp.example");
        login(LoginData.Status.ACCOUNT_DISABLED, "{}");
        assertEquals("jo@corp.example", gls.seen.mUsername);
        assertEquals(0, gls.seen.mFlags & 8);

        // Once a SAMLCookie is present, the bare name is sent, the cookie travels in mSid and bit
        // 8 is set.
        data.put("SAMLCookie", "cookie");
        login(LoginData.Status.SUCCESS, "{}");
        assertEquals("jo", gls.seen.mUsername);
        assertEquals("cookie", gls.seen.mSid);
        assertEquals(8, gls.seen.mFlags & 8);
    }

    @Test
    public void createSendsOnlyFilledKeysOnceVersionedAndHandlesItsReplies() throws Exception {
        data.put("username", "n@gmail.com");
        data.put("password", "pw");
        data.put("secondaryEmail", "");
        reply = "{\"status\":\"CAPTCHA\",\"captchaData\":\"" + png() + "\",\"captchaToken\":\"t1\"}";
        Message message = Message.obtain();
        assertEquals(Status.CAPTCHA, backend.createAccountSync(cr, data, message));
        JSONObject sent = new JSONObject(request);
        assertEquals("3", sent.getString("version"));
        // Splitting with limit -1 keeps trailing pieces, so the number of pieces minus one counts
        // the occurrences of "version" in the raw body. Exactly one is expected.
        assertEquals(1, request.split("\"version\"", -1).length - 1);
        assertEquals("en_US", sent.getString("locale"));
        assertTrue(sent.has("operatorCountry") && sent.has("simCountry"));
        assertFalse(sent.has("secondaryEmail"));
        assertEquals("t1", data.get("captchaToken"));
        assertTrue(data.get("captchaBitmap") instanceof Bitmap);

        reply = "{\"status\":\"BAD_REQUEST\",\"detail\":\"Bad\"}";
        assertEquals(Status.BAD_REQUEST, backend.createAccountSync(cr, data, message));
        assertEquals("Bad", data.get("detail"));

        // A SUCCESS reply leads to a login through the fake service, whose LoginData is placed in
        // the message's data. A failed login after creation turns into SERVER_ERROR.
        reply = "{\"status\":\"SUCCESS\"}";
        gls.status = LoginData.Status.SUCCESS;
        gls.json = "{}";
        assertEquals(Status.SUCCESS, backend.createAccountSync(cr, data, message));
        assertNotNull(message.getData().getParcelable("loginData"));
        gls.status = LoginData.Status.LOGIN_FAIL;
        gls.json = "{\"detail\":\"x\"}";
        assertEquals(Status.SERVER_ERROR, backend.createAccountSync(cr, data, message));
        backend.setGls(null);
        assertEquals(Status.NETWORK_ERROR, backend.createAccountSync(cr, data, message));

        // A reply that is not JSON is reported as BAD_REQUEST.
        reply = "not json";
        assertEquals(Status.BAD_REQUEST, backend.createAccountSync(cr, data, message));
    }

    @Test
    public void availabilityCheckKeepsSuggestionsAndDetailOfTheLatestReply() {
        data.put("username", "taken@gmail.com");
        data.put("captchaData", png());
        reply = "{\"status\":\"USERNAME_UNAVAILABLE\",\"detail\":\"TOO_SMALL\",\"suggestions\":[\"a\",\"b\"]}";
        assertEquals(Status.USERNAME_UNAVAILABLE, backend.checkLoginNameSync(cr, data, null));
        assertEquals("TOO_SMALL", data.get("detail"));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) data.get("suggestions"));
        // The captcha left from an earlier reply is decoded again.
        assertTrue(data.get("captchaBitmap") instanceof Bitmap);

        // SUCCESS clears detail even when the reply carries one, but keeps the suggestions from
        // the earlier reply.
        reply = "{\"status\":\"SUCCESS\",\"detail\":\"ignored\"}";
        assertEquals(Status.SUCCESS, backend.checkLoginNameSync(cr, data, null));
        assertNull(data.get("detail"));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) data.get("suggestions"));
    }

    @Test
    public void passwordRatingCopiesStrengthOnlyOnSuccess() {
        data.put("password", "secret");
        reply = "{\"status\":\"SUCCESS\",\"strength\":2}";
        assertEquals(Status.SUCCESS, backend.ratePasswordSync(cr, data, null));
        assertEquals("2", data.get("strength"));
        // Strength is copied only on SUCCESS, so "2" from the first call remains. An unknown
        // status name maps to BAD_REQUEST.
        reply = "{\"status\":\"BAD_REQUEST\",\"strength\":0}";
        assertEquals(Status.BAD_REQUEST, backend.ratePasswordSync(cr, data, null));
        assertEquals("2", data.get("strength"));
        reply = "{\"status\":\"NO_SUCH_STATUS\"}";
        assertEquals(Status.BAD_REQUEST, backend.ratePasswordSync(cr, data, null));
    }

    @Test
    public void domainCheckMapsNoDomainAndSetsTheWebLoginStart() {
        // With no enterpriseDomain in the map, the check returns BAD_REQUEST.
        assertEquals(Status.BAD_REQUEST, backend.checkDomainIsSAMLViaCheckinServer(cr, data, null));
        data.put("enterpriseDomain", "web.example");
        reply = "{\"status\":\"BAD_REQUEST\",\"detail\":\"NoDomain\"}";
        // The server's NoDomain detail on BAD_REQUEST is turned into BAD_USERNAME.
        assertEquals(Status.BAD_USERNAME, backend.checkDomainIsSAMLViaCheckinServer(cr, data, null));
        reply = "{\"status\":\"SUCCESS\",\"webLogin\":true}";
        assertEquals(Status.SUCCESS, backend.checkDomainIsSAMLViaCheckinServer(cr, data, null));
        assertTrue(((String) data.get("SAMLStartUrl")).contains("/setup/weblogin?domain=web.example"));
        // webLogin false removes the start URL set by the previous call. The request body holds
        // only the domain.
        reply = "{\"status\":\"SUCCESS\",\"webLogin\":false}";
        backend.checkDomainIsSAMLViaCheckinServer(cr, data, null);
        assertNull(data.get("SAMLStartUrl"));
        assertEquals("{\"domain\":\"web.example\"}", request);
    }
}
