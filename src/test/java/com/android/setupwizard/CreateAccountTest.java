/*
 * Drives the account-creation flow under Robolectric: the names screen, the availability check,
 * the password and security screens, the terms, the create task with its captcha round trip, and
 * the saving of the new account. Each step clicks a screen's Next button and then goes on into the
 * activity that screen started, through helpers on the Host rule. BaseActivity.mUserData is the
 * state the screens share, holding the user name, the captcha token and the captcha answer, so the
 * tests read it and write it directly. enterNames and createWith cut the flow short at the check
 * task and at the create task for the narrower tests.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.googleapps.LoginData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    /**
     * A new Host for each test; its server, login service and app are used later to answer the
     * captcha and to check the stored account.
     */
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        host.openKeyboard();
    }

    /**
     * setText fires the field's text watchers just as typing does, so the Next button's enabled
     * state updates at once.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Goes from the account chooser's create button to the names screen, fills all three fields
     * and taps Next. It returns the availability-check task that Next started, and the server's
     * answer for the user name decides which screen that task opens next.
     */
    private CheckAvailTask enterNames(String first, String last, String username) {
        ChooseAccountActivity choose = Host.launch(ChooseAccountActivity.class, new Intent());
        choose.findViewById(R.id.create_account_button).performClick();
        CreateAccountActivity create = Host.follow(choose, CreateAccountActivity.class);
        type(create, R.id.first_name_edit, first);
        type(create, R.id.last_name_edit, last);
        type(create, R.id.username_edit, username);
        create.findViewById(R.id.next_button).performClick();
        return Host.follow(create, CheckAvailTask.class);
    }

    @Test
    public void namesScreenEnablesNextOnlyForValidInputAndFlagsBlankNames() {
        CreateAccountActivity create = Host.launch(CreateAccountActivity.class, new Intent());
        // A first name made only of spaces counts as blank, so Next stays disabled even though the
        // other two fields are valid.
        type(create, R.id.first_name_edit, "   ");
        type(create, R.id.last_name_edit, "Person");
        type(create, R.id.username_edit, "new.person");
        assertFalse(create.findViewById(R.id.next_button).isEnabled());
        // The blank-name error is read after focus moves from the first-name field to another
        // field.
        create.findViewById(R.id.last_name_edit).requestFocus();
        assertEquals(create.getString(R.string.cant_be_blank),
                ((EditText) create.findViewById(R.id.first_name_edit)).getError().toString());
        type(create, R.id.first_name_edit, "New");
        assertTrue(create.findViewById(R.id.next_button).isEnabled());
        // A space in the user name makes it invalid, so Next is disabled again even with both
        // names filled.
        type(create, R.id.username_edit, "new person");
        assertFalse(create.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void newAccountIsCheckedRatedSecuredAgreedCreatedAndSaved() {
        // new.person is free on the server, so the check task opens the password screen, which is
        // launched here from the intent the task started.
        CheckAvailTask check = enterNames("New", "Person", "new.person");
        assertEquals("new.person@gmail.com", BaseActivity.mUserData.get("username"));
        ChoosePasswordActivity password = Host.launch(ChoosePasswordActivity.class,
                Host.nextStarted(check));
        // The five-character password is rated too short at once. The Strong rating for the longer
        // one only appears after a wait, so the test polls for it.
        type(password, R.id.password_edit, "short");
        assertEquals(password.getString(R.string.too_short), text(password, R.id.password_detail_label));
        type(password, R.id.password_edit, "Good-Pass2024");
        Host.waitFor(() -> text(password, R.id.password_detail_label).equals("Strong"));
        // A Strong rating fills three steps of the progress bar.
        assertEquals(3, ((ProgressBar) password.findViewById(R.id.progress_bar)).getProgress());
        // The confirmation differs only in its last digit, so Next shows the mismatch error
        // instead of moving on.
        type(password, R.id.confirm_password_edit, "Good-Pass2025");
        password.findViewById(R.id.next_button).performClick();
        assertEquals(password.getString(R.string.password_mismatch),
                Host.errorMessage(password));
        type(password, R.id.confirm_password_edit, "Good-Pass2024");
        password.findViewById(R.id.next_button).performClick();

        AccountSecurityActivity security = Host.follow(password, AccountSecurityActivity.class);
        // On the security screen, Next stays off until there is an answer and the secondary
        // address is valid.
        assertFalse(security.findViewById(R.id.next_button).isEnabled());
        type(security, R.id.answer_edit, "Springfield");
        type(security, R.id.secondary_email_edit, "not an address");
        assertFalse(security.findViewById(R.id.next_button).isEnabled());
        // Giving the primary account as the secondary address is flagged when focus passes from
        // the secondary field to the answer field.
        type(security, R.id.secondary_email_edit, "new.person@gmail.com");
        security.findViewById(R.id.secondary_email_edit).requestFocus();
        security.findViewById(R.id.answer_edit).requestFocus();
        assertEquals(security.getString(R.string.invalid_email_primary),
                ((EditText) security.findViewById(R.id.secondary_email_edit)).getError().toString());
        type(security, R.id.secondary_email_edit, "np@mail.example");
        ((Spinner) security.findViewById(R.id.security_question_spinner)).setSelection(1);
        security.findViewById(R.id.next_button).performClick();
        // A second instance of the security screen shows the same answer and question choice, so
        // both outlast the first instance.
        AccountSecurityActivity again = Host.launch(AccountSecurityActivity.class, new Intent());
        assertEquals("Springfield", text(again, R.id.answer_edit));
        assertEquals(1, ((Spinner) again.findViewById(R.id.security_question_spinner))
                .getSelectedItemPosition());

        // The terms page adds its WebView to the container later, so the test waits before it
        // checks the first child.
        TermsOfServiceActivity terms = Host.follow(security, TermsOfServiceActivity.class);
        Host.waitFor(() -> ((android.view.ViewGroup) terms.findViewById(R.id.webview_container))
                .getChildCount() > 0);
        assertTrue(((android.view.ViewGroup) terms.findViewById(R.id.webview_container)).getChildAt(0)
                instanceof android.webkit.WebView);
        assertEquals(terms.getString(R.string.i_agree_next), text(terms, R.id.next_button));
        terms.findViewById(R.id.next_button).performClick();

        // Agreeing starts the create task, which first starts CaptchaActivity for a result.
        CreateAccountTask task = Host.follow(terms, CreateAccountTask.class);
        ShadowActivity.IntentForResult captcha = Host.nextStartedForResult(task);
        assertEquals(CaptchaActivity.class.getName(), captcha.intent.getComponent().getClassName());
        // The test solves the captcha by asking the Host server for the answer to the stored
        // token. It then returns RESULT_OK in place of CaptchaActivity.
        BaseActivity.mUserData.put("captchaAnswer",
                host.server.captchaAnswer((String) BaseActivity.mUserData.get("captchaToken")));
        shadowOf(task).receiveResult(captcha.intent, Activity.RESULT_OK, null);
        Intent done = Host.nextStarted(task);
        assertEquals(task.getString(R.string.your_account_was_created), done.getStringExtra("primaryMessage"));
        // The server now holds the account with the last name typed on the names screen.
        assertEquals("Person", host.server.account("new.person@gmail.com").lastName);

        // Launching the final intent adds the account to AccountManager under the com.google type.
        // After that, the login service accepts the chosen password for it.
        Host.launch(CloseAndLaunchActivity.class, done);
        assertEquals("new.person@gmail.com", AccountManager.get(host.app)
                .getAccountsByType("com.google")[0].name);
        LoginData login = new LoginData();
        login.mUsername = "new.person@gmail.com";
        login.mPassword = "Good-Pass2024";
        host.loginService.tryNewAccount(login);
        assertEquals(LoginData.Status.SUCCESS, login.mStatus);
    }

    @Test
    public void takenNameOffersSuggestionsAndAPickedOneSkipsTheCheck() {
        // The server reports alex.tester as taken, so the check opens the suggestion screen
        // instead of the password screen.
        CheckAvailTask check = enterNames("Alex", "Tester", "alex.tester");
        SuggestUsernameActivity suggest = Host.launch(SuggestUsernameActivity.class,
                Host.nextStarted(check));
        assertEquals("alex.tester is not available.", text(suggest, R.id.detail_message));
        // The suggestion list is a button that opens an alert dialog. Clicking the dialog's first
        // row fills the user name field.
        Button spinner = (Button) suggest.findViewById(R.id.suggest_names_spinner);
        spinner.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        assertEquals("alextester", text(suggest, R.id.username_edit));
        // A suggestion picked from the list goes straight to the password screen, with no further
        // check.
        suggest.findViewById(R.id.next_button).performClick();
        Host.follow(suggest, ChoosePasswordActivity.class);

        // A name typed by hand instead starts a new availability check for a result.
        type(suggest, R.id.username_edit, "alex.tester.two");
        suggest.findViewById(R.id.next_button).performClick();
        assertEquals(CheckAvailTask.class.getName(),
                Host.nextStartedForResult(suggest).intent.getComponent().getClassName());
    }

    /**
     * Starts the create task through Host.task with alternating keys and values. It answers the
     * task's captcha through the Host server and delivers RESULT_OK, leaving the caller to read
     * where the task goes next.
     */
    private CreateAccountTask createWith(String... keysAndValues) {
        CreateAccountTask task = Host.task(CreateAccountTask.class, keysAndValues);
        ShadowActivity.IntentForResult captcha = Host.nextStartedForResult(task);
        BaseActivity.mUserData.put("captchaAnswer",
                host.server.captchaAnswer((String) BaseActivity.mUserData.get("captchaToken")));
        shadowOf(task).receiveResult(captcha.intent, Activity.RESULT_OK, null);
        return task;
    }

    @Test
    public void createRepliesTakenBadPasswordAndNotLoggedIn() {
        // A taken user name sends the user to the suggestion screen.
        CreateAccountTask taken = createWith("username", "alex.tester@gmail.com", "password", "other-pass1");
        assertEquals(SuggestUsernameActivity.class.getName(),
                Host.nextStarted(taken).getComponent().getClassName());

        // A short password comes back as an error screen whose nested intent returns to the
        // password screen.
        CreateAccountTask weak = createWith("username", "fresh.name@gmail.com", "password", "short");
        Intent error = Host.nextStarted(weak);
        assertEquals(weak.getString(R.string.error_bad_password), error.getStringExtra("message"));
        assertEquals(ChoosePasswordActivity.class.getName(),
                ((Intent) error.getParcelableExtra("intent")).getComponent().getClassName());

        // With an SID of no-such-session, the reply is the generic submission error.
        CreateAccountTask session = createWith("username", "fresh.name@gmail.com",
                "password", "long-enough1", "SID", "no-such-session");
        assertEquals(session.getString(R.string.submission_error_text), Host.errorMessage(session));
    }
}
