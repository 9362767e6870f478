/*
 * Exercises the rules beneath the background tasks with hand-made inputs instead of full screen
 * flows. Replies are posted into a CheckAvailTask's handler the way its worker thread would post
 * them, while the task is kept from binding the login service. Other tests drive
 * EnterpriseLoginActivity's modes through mUserData, a NetworkMonitor through sticky broadcasts
 * and checkin events, CancelableCallbackThread with a latch, and HttpHelper and MsisdnTokenFetcher
 * against unreachable addresses or a local HttpServer.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Checkin;

import com.google.android.googleapps.IGoogleLoginService;
import com.google.android.net.GoogleHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.client.params.ClientPNames;
import org.json.JSONStringer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import setupstubs.CheckinEventsProvider;

/** The rules under the tasks: reply routing and retries, enterprise modes, network monitor, HTTP. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public final Host host = new Host();

    /** A check task whose own request never runs; replies are handed to it as a thread would. */
    private CheckAvailTask quietTask() {
        // bindService for the login action then fails, so the task gets no service to run its own
        // request with; it is still launched through Host.task with a username.
        shadowOf(host.app).declareActionUnbindable("com.google.android.googleapps.GoogleLoginService");
        return Host.task(CheckAvailTask.class, "username", "x@gmail.com");
    }

    private static void reply(BackgroundTask task, String status) {
        // Puts the status in the message's data bundle, sends it to the task's handler and
        // advances the looper three seconds, so short delayed retries or starts come due.
        Message message = ((BackgroundTask) task).mHandler.obtainMessage(6);
        message.getData().putString("STATUS", status);
        message.sendToTarget();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void repliesAreRoutedByStatus() {
        // Each status must start the named screen. A fresh task per case keeps one case's starts
        // out of the next, and the assertion message names the failing status.
        String[][] cases = {
            { "SUCCESS", ChoosePasswordActivity.class.getName() },
            { "USERNAME_UNAVAILABLE", SuggestUsernameActivity.class.getName() },
            { "BAD_USERNAME", ShowErrorActivity.class.getName() },
            { "SERVER_ERROR", ShowErrorActivity.class.getName() },
            { "CAPTCHA", CaptchaActivity.class.getName() },
        };
        for (String[] c : cases) {
            CheckAvailTask task = quietTask();
            reply(task, c[0]);
            Intent next = shadowOf(task).getNextStartedActivity();
            assertEquals(c[0], c[1], next.getComponent().getClassName());
            // The error screens also carry their text: the bad-username text goes in "message" and
            // the server-error text in "title".
            if (c[0].equals("BAD_USERNAME")) {
                assertEquals(task.getString(R.string.error_bad_username), next.getStringExtra("message"));
            } else if (c[0].equals("SERVER_ERROR")) {
                assertEquals(task.getString(R.string.server_error), next.getStringExtra("title"));
            }
        }
    }

    @Test
    public void ioErrorsRetryFiveTimesThenGiveUpAndTheCountStartsAgain() {
        CheckAvailTask task = quietTask();
        // Five NETWORK_ERROR replies start nothing because each one is retried; a sixth I/O
        // failure, here SOCKET_TIMEOUT, gives up with the network-unreliable screen, so both
        // statuses count toward one limit. A new task starts its count again.
        for (int i = 0; i < 5; i++) {
            reply(task, "NETWORK_ERROR");
            assertNull(shadowOf(task).getNextStartedActivity());
        }
        reply(task, "SOCKET_TIMEOUT");
        assertEquals(task.getString(R.string.network_unreliable),
                shadowOf(task).getNextStartedActivity().getStringExtra("title"));
        CheckAvailTask again = quietTask();
        reply(again, "NETWORK_ERROR");
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void enterpriseModeAndItsNameRules() {
        EnterpriseLoginActivity login = Host.launch(EnterpriseLoginActivity.class, new Intent());
        // With nothing in mUserData the mode is unknown and the name field takes a domain, shown
        // without a password field; "corp.example" passes and "corp" fails. Normalizing trims and
        // lowercases, so " Corp.Example" becomes "corp.example".
        login.determineMode();
        assertEquals(EnterpriseLoginActivity.Mode.EntepriseUnknown, login.mode);
        EnterpriseLoginActivity.LoginBehavior domain = login.behavior();
        assertFalse(domain.shouldShowPasswordField());
        assertTrue(domain.isValidNameField("corp.example"));
        assertFalse(domain.isValidNameField("corp"));
        assertEquals(login.getString(R.string.field_invalid_domain), domain.getNameFieldErrorMessage("corp"));
        assertEquals("corp.example", domain.normalizeNameField(" Corp.Example"));

        BaseActivity.mUserData.put("enterpriseDomain", "corp.example");
        login.determineMode();
        assertEquals(EnterpriseLoginActivity.Mode.EnterpriseNonSAML, login.mode);
        EnterpriseLoginActivity.LoginBehavior user = login.behavior();
        assertTrue(user.shouldShowPasswordField());
        assertEquals("Enter your user name at corp.example", user.getNameFieldLabel());
        assertTrue(user.isValidNameField("jo"));
        assertFalse(user.isValidNameField("jo@other.example"));
        assertEquals(login.getString(R.string.field_invalid_user_domain),
                user.getNameFieldErrorMessage("jo@other.example"));
        assertEquals(login.getString(R.string.field_invalid_user), user.getNameFieldErrorMessage("j o"));
        assertEquals("jo", user.normalizeNameField("jo@corp.example"));

        // A SAML start URL switches to the web login view, and the name field then accepts
        // nothing.
        BaseActivity.mUserData.put("SAMLStartUrl", "http://127.0.0.1/setup/weblogin");
        login.determineMode();
        assertEquals(EnterpriseLoginActivity.Mode.EnterpriseSAML, login.mode);
        assertTrue(login.behavior().showWebLoginView());
        assertFalse(login.behavior().isValidNameField("jo"));

        // Clearing the domain returns to the unknown mode, and determineMode also removes the
        // stored SAML start URL.
        BaseActivity.mUserData.put("enterpriseDomain", null);
        login.determineMode();
        assertEquals(EnterpriseLoginActivity.Mode.EntepriseUnknown, login.mode);
        assertNull(BaseActivity.mUserData.get("SAMLStartUrl"));
    }

    @Test
    public void networkMonitorReportsOncePerChangeAndArmsTheCheckinRetry() {
        // Registers the checkin stub provider again for this test's events.
        Robolectric.setupContentProvider(CheckinEventsProvider.class, "android.server.checkin");
        List<String> reports = new ArrayList<>();
        NetworkMonitor monitor = new NetworkMonitor(host.app, new NetworkMonitor.Callback() {
            public void onNetworkConnected(IGoogleLoginService service) {
                reports.add("connected");
            }

            public void onNetworkDisconnected() {
                reports.add("disconnected");
            }
        });
        // Setting the service while already connected reports nothing; reports only come on later
        // broadcasts.
        monitor.setGls(host.loginService);
        Host.idle();
        assertTrue(monitor.isNetworkConnected());
        assertTrue(reports.isEmpty());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        Checkin.logEvent(host.app.getContentResolver(), Checkin.Events.Tag.CHECKIN_FAILURE, null);
        Checkin.logEvent(host.app.getContentResolver(), Checkin.Events.Tag.CHECKIN_FAILURE, null);
        Host.idle();
        // Two failures arm the retry alarm at the newest event's date plus 30000 ms plus 5000 ms
        // per failure; with a newest date D that is D + 40000.
        assertEquals(lastDate() + 30000 + 2 * 5000, alarms.getNextScheduledAlarm().triggerAtTime);

        Checkin.logEvent(host.app.getContentResolver(), Checkin.Events.Tag.CHECKIN_SUCCESS, null);
        Host.idle();
        // A logged success cancels the pending retry alarm.
        assertNull(alarms.getNextScheduledAlarm());
        monitor.setGls(host.loginService);
        // Of the broadcasts true, false, false only two reports arrive, because the repeated false
        // is no change.
        host.setNetwork(true);
        host.setNetwork(false);
        host.setNetwork(false);
        assertEquals(List.of("connected", "disconnected"), reports);
        monitor.close();
    }

    /**
     * Sorting by date and taking the last row gives the newest event's date, the base the alarm
     * time is computed from.
     */
    private long lastDate() {
        android.database.Cursor c = host.app.getContentResolver().query(Checkin.Events.CONTENT_URI,
                new String[] { "date" }, null, null, "date");
        c.moveToLast();
        long date = c.getLong(0);
        c.close();
        return date;
    }

    @Test
    public void cancelledThreadSendsNoMessage() throws Exception {
        List<Integer> received = new ArrayList<>();
        // Records each delivered message's what value, so the test can see which thread reported.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        };
        // Both threads block on the latch, so the cancel lands before either one could finish.
        // After the release and the joins, the idle delivers what they posted: only the kept
        // thread's 2.
        CountDownLatch release = new CountDownLatch(1);
        Runnable work = () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        CancelableCallbackThread cancelled = CancelableCallbackThread.startThread(work, handler.obtainMessage(1));
        CancelableCallbackThread kept = CancelableCallbackThread.startThread(work, handler.obtainMessage(2));
        cancelled.cancel();
        release.countDown();
        cancelled.join();
        kept.join();
        Host.idle();
        assertEquals(List.of(2), received);
    }

    @Test
    public void httpHelperMapsUnreachableServersToItsOwnException() throws Exception {
        // Nothing normally listens on loopback port 1, and a name under the reserved .invalid
        // domain never resolves. Both request kinds must then fail with HttpHelperException rather
        // than a raw I/O exception.
        HttpHelper helper = HttpHelper.getInstance(host.app.getContentResolver());
        for (String server : new String[] { "127.0.0.1:1", "no-such-host.invalid:80" }) {
            System.setProperty("setupwizard.server", server);
            try {
                helper.requestJson("https://android.clients.google.com/setup/ratepw",
                        new JSONStringer().object().endObject());
                fail(server);
            } catch (HttpHelperException expected) {
            }
            try {
                helper.requestUrl("https://android.clients.google.com/setup/weblogin");
                fail(server);
            } catch (HttpHelperException expected) {
            }
        }
    }

    @Test
    public void msisdnTokenIsFetchedOnlyWhenAskedAndChecked() throws Exception {
        // A pooled connection must be obtained within 5 seconds, so a connection left unreleased
        // makes a later request fail instead of hang.
        GoogleHttpClient client = new GoogleHttpClient(null, "test", false);
        client.getParams().setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, 5000);
        MsisdnTokenFetcher fetcher = new MsisdnTokenFetcher(host.app.getContentResolver(), client);
        // Without the use_msisdn_token setting the fetcher returns null.
        assertNull(fetcher.getToken("register"));

        // The setting lives in a static map of the shared test provider and is cleared in finally,
        // so it cannot reach other tests.
        BaseActivityTest.GservicesProvider.VALUES.put("use_msisdn_token", "true");
        Robolectric.setupContentProvider(BaseActivityTest.GservicesProvider.class,
                "com.google.android.gsf.gservices");
        // Port 0 lets the system pick a free port. The handler answers with the current code and
        // body; a length of 0 makes HttpServer send the body chunked, so bodies starting with
        // "chunked" arrive without a Content-Length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] answer = new String[1];
        int[] code = new int[1];
        server.createContext("/msisdn", exchange -> {
            byte[] body = answer[0].getBytes();
            exchange.sendResponseHeaders(code[0], answer[0].startsWith("chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("setupwizard.server", "127.0.0.1:" + server.getAddress().getPort());
        try {
            answer[0] = "token-bytes";
            code[0] = 200;
            assertEquals("token-bytes", new String(fetcher.getToken("register")));
            // Two oversized bodies are refused with IOException "Token too long": 101 characters
            // with a length header, and 105 chunked characters without one.
            for (String tooLong : new String[] { "x".repeat(101), "chunked".repeat(15) }) {
                answer[0] = tooLong;
                try {
                    fetcher.getToken("register");
                    fail();
                } catch (IOException expected) {
                    assertEquals("Token too long", expected.getMessage());
                }
            }
            answer[0] = "chunked-token"; // no length given; the refused tokens freed their connections
            assertEquals("chunked-token", new String(fetcher.getToken("register")));
            // A 500 status raises HttpException instead of returning the body.
            answer[0] = "no";
            code[0] = 500;
            try {
                fetcher.getToken("register");
                fail();
            } catch (HttpException expected) {
            }
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
            BaseActivityTest.GservicesProvider.VALUES.clear();
        }
    }
}
