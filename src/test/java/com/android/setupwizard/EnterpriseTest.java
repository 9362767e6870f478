/*
 * Covers enterprise sign-in, which the account chooser offers only when the enterprise-mode system
 * property is true. The tests walk through domain entry and validation, the domain check task and
 * its result returning to the login screen, password sign-in, and web sign-in through a WebView.
 * askDomain builds the login screen through an ActivityController, so that checkDomain can pause
 * it, hand it the check task's result code and resume it, as happens when an activity started for
 * a result returns. The web tests post the login form over HTTP themselves and call the
 * WebViewClient callbacks by hand, because no page actually renders.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        host.openKeyboard();
        // Every test starts in enterprise mode; the menu test turns the mode off partway through.
        ShadowSystemProperties.override("ro.setupwizard.enterprise_mode", "true");
    }

    /**
     * The sign-in label switches from the domain prompt to a user prompt, so tests read it to tell
     * which step the screen is on.
     */
    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.sign_in_label)).getText().toString();
    }

    /**
     * Creates, starts and resumes the login screen through a controller that is kept for the later
     * pause and resume. It then idles so any work posted during setup has run.
     */
    private ActivityController<EnterpriseLoginActivity> askDomain() {
        ActivityController<EnterpriseLoginActivity> controller =
                Robolectric.buildActivity(EnterpriseLoginActivity.class).setup();
        Host.idle();
        return controller;
    }

    /** Types the domain, runs the domain check and brings the screen back with its result. */
    private void checkDomain(ActivityController<EnterpriseLoginActivity> controller, String domain) {
        EnterpriseLoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.username)).setText(domain);
        login.findViewById(R.id.next_button).performClick();
        ShadowActivity.IntentForResult check = Host.nextStartedForResult(login);
        // The check task is launched by hand from the intent it was requested with, and polled
        // until it finishes by itself, so its result code is final.
        CheckDasherDomainTask task = Host.launch(CheckDasherDomainTask.class, check.intent);
        Host.waitFor(task::isFinishing);
        // Pausing before the result is delivered and resuming afterwards follows the lifecycle of
        // returning from another activity.
        controller.pause();
        shadowOf(login).receiveResult(check.intent, shadowOf(task).getResultCode(), null);
        controller.resume();
    }

    @Test
    public void enterpriseMenuItemOpensDomainEntryOnlyInEnterpriseMode() {
        ChooseAccountActivity choose = Host.launch(ChooseAccountActivity.class, new Intent());
        // The options menu is built by hand on a RoboMenu so the visibility of item Menu.FIRST + 1
        // can be read.
        RoboMenu menu = new RoboMenu(choose);
        choose.onCreateOptionsMenu(menu);
        choose.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(Menu.FIRST + 1).isVisible());
        // A stale domain is planted to show that choosing the item clears it before the domain
        // screen opens.
        BaseActivity.mUserData.put("enterpriseDomain", "old.example");
        choose.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
        assertNull(BaseActivity.mUserData.get("enterpriseDomain"));
        EnterpriseLoginActivity login = Host.follow(choose, EnterpriseLoginActivity.class);
        assertEquals(login.getString(R.string.enter_domain_name), label(login));

        EditText name = (EditText) login.findViewById(R.id.username);
        // corp on its own is rejected: Next stays off, and losing focus sets the invalid-domain
        // error. corp.example is then accepted.
        name.setText("corp");
        assertFalse(login.findViewById(R.id.next_button).isEnabled());
        name.requestFocus();
        name.clearFocus();
        assertEquals(login.getString(R.string.field_invalid_domain), name.getError().toString());
        name.setText("corp.example");
        assertTrue(login.findViewById(R.id.next_button).isEnabled());

        // With the property set back to false, a newly launched chooser hides the same item.
        ShadowSystemProperties.override("ro.setupwizard.enterprise_mode", "false");
        ChooseAccountActivity plain = Host.launch(ChooseAccountActivity.class, new Intent());
        RoboMenu plainMenu = new RoboMenu(plain);
        plain.onCreateOptionsMenu(plainMenu);
        plain.onPrepareOptionsMenu(plainMenu);
        assertFalse(plainMenu.findItem(Menu.FIRST + 1).isVisible());
    }

    /** Checks corp.example, then types the user name and password at it and taps Next. */
    private LoginActivityTask signInAtCorp(String username) {
        // mUserData is marked as enterprise before the login screen is built.
        BaseActivity.mUserData.put("enterprise", "true");
        ActivityController<EnterpriseLoginActivity> controller = askDomain();
        checkDomain(controller, "corp.example");
        EnterpriseLoginActivity login = controller.get();
        // After a successful check, the same screen switches from the domain prompt to a user
        // prompt that names the domain.
        assertEquals("Enter your user name at corp.example", label(login));
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText("secret123");
        login.findViewById(R.id.next_button).performClick();
        return Host.follow(login, LoginActivityTask.class);
    }

    @Test
    public void passwordDomainAsksForUserAndSignsIn() {
        // jo signs in, and the full user name is stored with the checked domain appended.
        assertEquals(CloseAndLaunchActivity.class.getName(),
                Host.nextStarted(signInAtCorp("jo")).getComponent().getClassName());
        assertEquals("jo@corp.example", BaseActivity.mUserData.get("username"));
    }

    @Test
    public void missingAppsNameTheEnterpriseDomain() {
        // For pat, the login task ends on an error that lists the apps that are off and names the
        // domain.
        assertEquals("Calendar, Mail are not turned on for corp.example.",
                Host.errorMessage(signInAtCorp("pat")));
    }

    @Test
    public void unknownDomainShowsErrorAndAsksForTheDomainAgain() {
        // This test drives the check inline instead of through checkDomain, so the task's error
        // can be read before its result is handed back to the screen.
        ActivityController<EnterpriseLoginActivity> controller = askDomain();
        EnterpriseLoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.username)).setText("nobody.example");
        login.findViewById(R.id.next_button).performClick();
        ShadowActivity.IntentForResult check = Host.nextStartedForResult(login);
        CheckDasherDomainTask task = Host.launch(CheckDasherDomainTask.class, check.intent);
        // An unknown domain makes the task show the unmanaged-domain error. Once its result code
        // is delivered, the screen goes back to the domain prompt.
        assertEquals(task.getString(R.string.enterprise_unmanaged_domain), Host.errorMessage(task));
        controller.pause();
        shadowOf(login).receiveResult(check.intent, shadowOf(task).getResultCode(), null);
        controller.resume();
        assertEquals(login.getString(R.string.enter_domain_name), label(login));
    }

    /** Posts the form without following the redirect; gives the location and the cookie. */
    private static String[] post(String url, String form) throws Exception {
        // Redirects are not followed, so the reply's own Location header can be read.
        // getResponseCode sends the request before the headers are read, and either header is null
        // if the server did not send it.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return new String[] { c.getHeaderField("Location"), c.getHeaderField("Set-Cookie") };
    }

    @Test
    public void webLoginDomainSignsInWithTheCompletionCookie() throws Exception {
        BaseActivity.mUserData.put("enterprise", "true");
        ActivityController<EnterpriseLoginActivity> controller = askDomain();
        checkDomain(controller, "web.example");
        EnterpriseLoginActivity login = controller.get();
        WebView web = (WebView) login.findViewById(R.id.webview);
        // The last URL the WebView loaded is the web login start page, with the checked domain as
        // a query parameter.
        String start = shadowOf(web).getLastLoadedUrl();
        assertEquals("web.example", Uri.parse(start).getQueryParameter("domain"));

        // The page's form, posted as the browser would, and the renderer reaching its redirect.
        String[] reply = post(start.substring(0, start.indexOf('?')),
                "domain=web.example&username=kim&password=secret123");
        String done = Uri.parse(start).buildUpon().path(reply[0]).clearQuery().build().toString();
        // The Set-Cookie value is stored for the completion URL. Reporting that page as finished
        // is what makes the screen pick up the cookie as SAMLCookie.
        CookieManager.getInstance().setCookie(done, reply[1]);
        shadowOf(web).getWebViewClient().onPageFinished(web, done);
        assertTrue(BaseActivity.mUserData.get("SAMLCookie") != null);
        LoginActivityTask task = Host.follow(login, LoginActivityTask.class);
        assertEquals(CloseAndLaunchActivity.class.getName(),
                Host.nextStarted(task).getComponent().getClassName());
        assertEquals("kim@web.example", BaseActivity.mUserData.get("username"));
    }

    @Test
    public void webLoginErrorsNameTheDomainAndClearIt() {
        // Runs once with an HTTP 500 on the main frame and once with a redirect loop. Each pass
        // uses a new screen pre-filled with the domain and start URL, so no domain check is
        // needed.
        for (boolean http : new boolean[] { true, false }) {
            BaseActivity.mUserData.put("enterpriseDomain", "web.example");
            BaseActivity.mUserData.put("SAMLStartUrl", "http://127.0.0.1/setup/weblogin?domain=web.example");
            EnterpriseLoginActivity login = askDomain().get();
            WebView web = (WebView) login.findViewById(R.id.webview);
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (http) {
                // The failed request is for the main frame; the error message reports its status
                // code and URL.
                client.onReceivedHttpError(web, new WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse("http://127.0.0.1/x"); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return null; }
                }, new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
            } else {
                // Eleven overriding loads of the same URL are enough to reach the redirect error.
                for (int i = 0; i < 11; i++) {
                    client.shouldOverrideUrlLoading(web, "http://127.0.0.1/loop");
                }
            }
            String message = Host.errorMessage(login);
            assertEquals(http ? "Signing in at web.example failed: error 500 at http://127.0.0.1/x"
                    : "Signing in at web.example failed: too many redirects.", message);
            // Each failure clears the stored domain, which is why every pass of the loop plants it
            // again.
            assertNull(BaseActivity.mUserData.get("enterpriseDomain"));
        }
    }

    @Test
    public void testActivityInEnterpriseModeGoesToTheDomainCheck() {
        // SetupWizardActivity is disabled before the test-mode screen is launched.
        host.app.getPackageManager().setComponentEnabledSetting(new ComponentName(host.app,
                SetupWizardActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        SetupWizardTestActivity test = Host.launch(SetupWizardTestActivity.class,
                new Intent().putExtra("testMode", "enterpriseLogin"));
        // In enterpriseLogin test mode, the test activity asks for an account with the
        // ChooseAccount action for a result. The action resolves through the package manager to
        // the intro screen, which is launched here.
        Intent accounts = Host.nextStartedForResult(test).intent;
        assertEquals("com.google.android.accounts.ChooseAccount", accounts.getAction());
        AccountIntroActivity intro = Host.launch(AccountIntroActivity.class,
                accounts.setComponent(accounts.resolveActivity(host.app.getPackageManager())));
        intro.findViewById(R.id.next_button).performClick();
        ChooseAccountActivity choose = Host.follow(intro, ChooseAccountActivity.class);
        // From the chooser, the flow goes straight to enterprise login, which immediately starts
        // the domain check for the domain the test mode stored.
        EnterpriseLoginActivity login = Host.follow(choose, EnterpriseLoginActivity.class);
        Intent check = Host.nextStartedForResult(login).intent;
        assertEquals(CheckDasherDomainTask.class.getName(), check.getComponent().getClassName());
        assertEquals("domain.example", BaseActivity.mUserData.get("enterpriseDomain"));
    }
}
