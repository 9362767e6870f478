/*
 * Walks sign-in flows end to end against the local SetupServer: the login screen,
 * LoginActivityTask and the screens they lead to. Each test uses Host to launch the first screen,
 * follow the starts it records and wait for the task's background work. Outcomes are read from the
 * started intents, the shared mUserData, the AccountManager's accounts of the setup's type, the
 * backup shadow's restore tokens and the server's account records. The server's stored users
 * decide what each attempt meets: a wrong password, a disabled account, a captcha or a deleted
 * account.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.googleapps.LoginData;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        // Sign-in screens expect an open hardware keyboard.
        host.openKeyboard();
    }

    /**
     * Only accounts of the type the setup saves, so an empty array means nothing was saved.
     */
    private Account[] accounts() {
        return AccountManager.get(host.app).getAccountsByType("com.google");
    }

    /** Types a full address and a password on the sign-in screen and taps Next. */
    private static LoginActivityTask signIn(String username, String password) {
        // Follows the start that the Next click records, so a disabled Next fails inside follow.
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username_edit)).setText(username);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.next_button).performClick();
        return Host.follow(login, LoginActivityTask.class);
    }

    @Test
    public void signInSavesAccountRestoresAndGoesToCloseAndLaunch() {
        // One restore set with token 42, so the test can confirm that signing in also restores
        // from it.
        shadowOf(new BackupManager(host.app)).addAvailableRestoreSets(42L, Arrays.asList("com.example.notes"));
        ChooseAccountActivity choose = Host.launch(ChooseAccountActivity.class, new Intent());
        choose.findViewById(R.id.sign_in_button).performClick();
        LoginActivity login = Host.follow(choose, LoginActivity.class);
        EditText user = (EditText) login.findViewById(R.id.username_edit);
        // The help popup's right edge must line up with the username field's right edge on screen.
        View help = shadowOf(host.app).getLatestPopupWindow().getContentView();
        int[] field = new int[2];
        int[] popup = new int[2];
        user.getLocationOnScreen(field);
        help.getLocationOnScreen(popup);
        assertEquals(field[0] + user.getWidth(), popup[0] + help.getWidth());
        // A name without a password leaves Next disabled. After the password is typed, Next
        // enables, and the click stores the name with "@gmail.com" appended.
        user.setText("alex.tester");
        assertFalse(login.findViewById(R.id.next_button).isEnabled());
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret123");
        assertTrue(login.findViewById(R.id.next_button).isEnabled());
        login.findViewById(R.id.next_button).performClick();
        assertEquals("alex.tester@gmail.com", BaseActivity.mUserData.get("username"));

        LoginActivityTask task = Host.follow(login, LoginActivityTask.class);
        assertEquals(task.getString(R.string.communicating_message),
                ((TextView) task.findViewById(R.id.verbose_message)).getText().toString());
        // Waits for the background sign-in to end in CloseAndLaunchActivity; by then the account
        // is saved and restore token 42 has been used.
        Intent done = Host.nextStarted(task);
        assertEquals(CloseAndLaunchActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(task.getString(R.string.signed_in), done.getStringExtra("primaryMessage"));
        assertEquals("alex.tester@gmail.com", accounts()[0].name);
        assertEquals(42L, shadowOf(new BackupManager(host.app)).getPackageRestoreToken("com.example.notes"));
    }

    @Test
    public void badCharacterInTheNameShowsAnErrorOnLeavingTheField() {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        EditText user = (EditText) login.findViewById(R.id.username_edit);
        // "!" is not allowed in a name, so Next stays disabled even with a password; the error is
        // only set once focus leaves the field.
        user.setText("alex!");
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret123");
        assertFalse(login.findViewById(R.id.next_button).isEnabled());
        user.requestFocus();
        login.findViewById(R.id.password_edit).requestFocus();
        assertEquals(login.getString(R.string.invalid_login_character), user.getError().toString());
    }

    @Test
    public void failedSignInsShowTheirMessages() {
        // Each row is an address, a password and the message the server's answer must produce; no
        // failure may leave a saved account.
        String[][] cases = {
            { "alex.tester@gmail.com", "wrong", "The user name or password is wrong." },
            { "nora.unverified@gmail.com", "secret123", "This account is not verified yet." },
            { "dora.disabled@gmail.com", "secret123", "This account is disabled." },
            { "pat@corp.example", "secret123", "Calendar, Mail are not turned on for corp.example." },
            { "lee@idle.example", "secret123", "The domain idle.example is not active yet." },
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[2], Host.errorMessage(signIn(c[0], c[1])));
            assertEquals(0, accounts().length);
        }
    }

    @Test
    public void captchaIsShownAndItsAnswerRetriesTheSignIn() throws Exception {
        // Three wrong-password tries through the login service make the next sign-in meet a
        // captcha.
        LoginData wrong = new LoginData();
        wrong.mUsername = "alex.tester@gmail.com";
        wrong.mPassword = "wrong";
        for (int i = 0; i < 3; i++) {
            host.loginService.tryNewAccount(wrong);
        }
        LoginActivityTask task = Host.task(LoginActivityTask.class,
                "username", "alex.tester@gmail.com", "password", "secret123");
        // The captcha screen is started for a result; its image is 160 pixels wide, and Next stays
        // disabled until an answer is typed.
        ShadowActivity.IntentForResult captcha = Host.nextStartedForResult(task);
        assertEquals(CaptchaActivity.class.getName(), captcha.intent.getComponent().getClassName());

        CaptchaActivity screen = Host.launch(CaptchaActivity.class, captcha.intent);
        ImageView image = (ImageView) screen.findViewById(R.id.captcha_image_view);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertFalse(screen.findViewById(R.id.next_button).isEnabled());
        // The task stored the challenge's token in mUserData, and the server supplies the matching
        // answer.
        String token = (String) BaseActivity.mUserData.get("captchaToken");
        ((EditText) screen.findViewById(R.id.captcha_answer_edit)).setText(host.server.captchaAnswer(token));
        screen.findViewById(R.id.next_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Handing the screen's result back to the task retries the sign-in, which now ends in
        // CloseAndLaunchActivity.
        shadowOf(task).receiveResult(captcha.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(CloseAndLaunchActivity.class.getName(),
                Host.nextStarted(task).getComponent().getClassName());
    }

    @Test
    public void outsideAddressMovesToExternalKeysAndPicksAGmailName() {
        // An outside address moves the address and password to the external keys and empties
        // username so that a new name can be picked.
        NonGmailCreateActivity create = (NonGmailCreateActivity) Host.launch(
                NonGmailCreateActivity.class, Host.nextStarted(signIn("sam@mail.example", "secret123")));
        assertEquals("sam@mail.example", BaseActivity.mUserData.get("externalUsername"));
        assertEquals("secret123", BaseActivity.mUserData.get("externalPassword"));
        assertEquals("", BaseActivity.mUserData.get("username"));
        assertEquals("sam@mail.example has no mailbox here. Pick a user name for one:",
                ((TextView) create.findViewById(R.id.doesnt_use_gmail_label)).getText().toString());
        assertNull(create.findViewById(R.id.detail_message));

        // The spinner shows the first suggestion; picking list item 1 fills the field with that
        // suggestion.
        Button spinner = (Button) create.findViewById(R.id.suggest_names_spinner);
        assertEquals("sam.external", spinner.getText().toString());
        spinner.performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(list).performItemClick(1);
        assertEquals("samexternal", ((EditText) create.findViewById(R.id.username_edit)).getText().toString());
        create.findViewById(R.id.next_button).performClick();
        // The profile screen arrives with the first name filled in; after it, the picked name is
        // stored with "@gmail.com" appended.
        VerifyProfileActivity verify = Host.follow(create, VerifyProfileActivity.class);
        assertEquals("Sam", ((EditText) verify.findViewById(R.id.first_name_edit)).getText().toString());
        verify.findViewById(R.id.next_button).performClick();
        Host.follow(verify, ChoosePasswordActivity.class);
        assertEquals("samexternal@gmail.com", BaseActivity.mUserData.get("username"));
    }

    @Test
    public void deletedAccountIsReactivated() throws Exception {
        // A deleted account leads to the reactivation screen, and its task asks for a captcha.
        ReactivateAccountActivity reactivate = Host.launch(ReactivateAccountActivity.class,
                Host.nextStarted(signIn("old.friend@gmail.com", "secret123")));
        assertEquals("The account old.friend@gmail.com was deleted. Reactivate it?",
                ((TextView) reactivate.findViewById(R.id.reactivate_message)).getText().toString());
        reactivate.findViewById(R.id.next_button).performClick();
        ReactivateAccountTask create = Host.follow(reactivate, ReactivateAccountTask.class);
        ShadowActivity.IntentForResult captcha = Host.nextStartedForResult(create);
        // The answer goes into mUserData directly and the result carries no intent, so the task
        // must read the answer from mUserData.
        BaseActivity.mUserData.put("captchaAnswer",
                host.server.captchaAnswer((String) BaseActivity.mUserData.get("captchaToken")));
        shadowOf(create).receiveResult(captcha.intent, Activity.RESULT_OK, null);
        Intent done = Host.nextStarted(create);
        assertEquals(CloseAndLaunchActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(create.getString(R.string.your_account_was_reactivated),
                done.getStringExtra("primaryMessage"));
        // The server now marks the account active, and the device account is checked after
        // CloseAndLaunchActivity has run.
        assertEquals("active", host.server.account("old.friend@gmail.com").state);
        Host.launch(CloseAndLaunchActivity.class, done);
        assertEquals("old.friend@gmail.com", accounts()[0].name);
    }

    @Test
    public void backWhileSigningInLeavesNoHalfSavedAccount() {
        // An account with these credentials exists before the task runs. With the network down the
        // task is still waiting when it is destroyed, and afterwards no account may remain.
        AccountManager.get(host.app).addAccountExplicitly(
                new Account("alex.tester@gmail.com", "com.google"), "secret123", null);
        host.setNetwork(false); // still waiting to sign in
        BaseActivity.mUserData.put("username", "alex.tester@gmail.com");
        BaseActivity.mUserData.put("password", "secret123");
        ActivityController<LoginActivityTask> controller =
                Robolectric.buildActivity(LoginActivityTask.class).setup();
        Host.idle();
        controller.pause().stop().destroy();
        assertEquals(0, accounts().length);
    }

    @Test
    public void noNetworkFor60sOrFiveIoFailuresEndInTheNetworkErrorScreen() {
        // Offline, the task waits: after 59 seconds of looper time nothing has started, and at 60
        // the no-network screen opens with its wifi extra set.
        host.setNetwork(false);
        LoginActivityTask offline = Host.task(LoginActivityTask.class,
                "username", "alex.tester@gmail.com", "password", "secret123");
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(shadowOf(offline).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent error = shadowOf(offline).getNextStartedActivity();
        assertEquals(offline.getString(R.string.no_network), error.getStringExtra("title"));
        assertTrue(error.getBooleanExtra("wifi", false));

        // Back online but with the server stopped, every request fails with an I/O error, and
        // after the retries the task ends in network-unreliable. mUserData still holds the first
        // task's credentials, so no keys are passed.
        host.setNetwork(true);
        host.stop();
        LoginActivityTask unreachable = Host.task(LoginActivityTask.class);
        Intent failed = Host.nextStarted(unreachable);
        assertEquals(unreachable.getString(R.string.network_unreliable), failed.getStringExtra("title"));
    }
}
