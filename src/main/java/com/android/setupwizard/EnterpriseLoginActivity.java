/*
 * Runs the enterprise sign-in screen of the setup wizard, choosing one of three LoginBehavior
 * strategies from what mUserData holds: no domain yet, a domain with a SAML start URL, or a domain
 * without one. With no domain, the name field takes a domain, and start() launches a domain check
 * for a result. onActivityResult then re-runs initUI so the mode is chosen again. Non-SAML mode
 * shows a username and password form whose values are stored in mUserData before the login task is
 * launched. SAML mode hands the screen to a WebLoginView, whose completion callback stores a
 * cookie and calls start(). initUI must run before behavior() is used, and onResume runs it each
 * time.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.setupwizard.BackendStub.Key;
import com.google.android.googlelogin.WebLoginView;

public class EnterpriseLoginActivity extends BaseActivity  implements View.OnFocusChangeListener, WebLoginView.Callback
{
    private static final String TAG = "SetupWizard";
    /**
     * Request code passed by checkSAMLDomain to startActivityForResult and matched in
     * onActivityResult.
     */
    private static int CHECK_DOMAIN = 1;
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    protected EditText mNameEdit;
    protected EditText mPasswordEdit;
    private WebView mWebUI;
    private View mWebProgressUI;
    private View mNonWebUI;
    private WebLoginView mWebLoginView;
    private Button mNextButton;
    private View mBackButton;
    private View mBottomBar;
    private Button mCancelButton;
    private TextView mSignInAgreementLabel;
    private TextView mLoginTitle;
    private TextView mSignInLabel;
    /**
     * Set by the username filter when the latest text held a character it rejects; read by
     * isValidNameField, onFocusChange and the behaviors.
     */
    private boolean mNameError;
    /**
     * Same role as mNameError, for the password filter; updateWidgetState keeps Next disabled
     * while it is true.
     */
    private boolean mPasswordError;

    // One-off LoginBehavior instance.
    private LoginBehavior mBehavior;

    /**
     * Unknown holds only until determineMode runs; the other three values each pair with one
     * LoginBehavior class.
     */
    enum Mode {
        Unknown, EntepriseUnknown, EnterpriseSAML, EnterpriseNonSAML
    }

    protected Mode mode = Mode.Unknown;

    // Filters that record whether the last entered text contained invalid characters.
    private InputFilter[] userNameFilters = new InputFilter[] {
        new LoginFilter.UsernameFilterGeneric(true) {
            @Override
            public void onStart() {
                // The filter calls onStart at the beginning of each filtering pass, so the flag
                // reflects only the most recent input, not earlier edits.
                mNameError = false;
            }

            @Override
            public void onInvalidCharacter(char c) {
                // The true argument keeps invalid characters in the text, so the error is flagged
                // here and reported on focus loss rather than silently stripped.
                mNameError = true;
            }
        }
    };

    private InputFilter[] passwordFilters = new InputFilter[] {
        new LoginFilter.PasswordFilterGMail(true) {
            @Override
            public void onStart() {
                // Reset at each pass, as in the username filter, so a corrected password clears
                // the error.
                mPasswordError = false;
            }

            @Override
            public void onInvalidCharacter(char c) {
                mPasswordError = true;
            }
        }
    };

    /**
     * Strategy for the current mode: label, hint, password visibility, name validation and
     * normalization, whether to show the web login, and what start() does.
     */
    protected interface LoginBehavior {
        public String getNameFieldLabel();
        public String getNameFieldHint();
        public boolean shouldShowPasswordField();
        public String normalizeNameField(String name);
        public boolean isValidNameField(String name);
        public String getNameFieldErrorMessage(String name);
        public boolean showWebLoginView();
        public void start();
        public String getNextButtonLabel();
    }

    /**
     * Requires ENTERPRISE_DOMAIN_NAME to be present in mUserData; only the domain-known behaviors
     * and the web error path call it.
     */
    private String getDomainSuffix() {
        return mUserData.get(Key.ENTERPRISE_DOMAIN_NAME.getWire()).toString();
    }

    /**
     * Used when no domain is known: the name field collects a domain, and start() checks it
     * instead of signing in.
     */
    protected class EnterpriseUnknownLoginBehavior implements LoginBehavior {
        public String getNameFieldLabel() { return getString(R.string.enter_domain_name); }
        public String getNameFieldHint() { return getString(R.string.domain_name); }
        public boolean shouldShowPasswordField() { return false; }
        public String normalizeNameField(String name) {
            return validateDomainNameOnly(name);
        }
        public boolean isValidNameField(String name) {
           // Fails on rejected characters, null, empty text, or a name isDomainNameValid rejects.
           return !mNameError && name != null && name.length() > 0 && isDomainNameValid(name);
        }
        public String getNameFieldErrorMessage(String name) {
            return getString(R.string.field_invalid_domain);
        }
        public boolean showWebLoginView() { return false; }
        public void start() {
            checkSAMLDomain();
        }
        public String getNextButtonLabel() {
            return getString(R.string.next_button_label);
        }
    }

    protected class EnterpriseNonSAMLLoginBehavior implements LoginBehavior {
        public String getNameFieldLabel() {
            return TextUtils.expandTemplate(getText(R.string.enter_user_name),
                    getDomainSuffix()).toString();
        }
        public String getNameFieldHint() { return getString(R.string.username); }
        public boolean shouldShowPasswordField() { return true; }
        public String normalizeNameField(String name) {
            return validateUserNameOnly(name);
        }
        public boolean isValidNameField(String name) {
            return !mNameError && (name != null && name.length() > 0) &&
                   isUsernameValid(name + "@" + getDomainSuffix());
        }
        public String getNameFieldErrorMessage(String name) {
            // Picks the domain-specific message when the name passes on its own but fails once the
            // domain suffix is added; otherwise it uses the generic invalid-user message.
            if (isUsernameValid(name) && !isUsernameValid(name + "@" + getDomainSuffix())) {
                return getString(R.string.field_invalid_user_domain);
            }
            return getString(R.string.field_invalid_user);
        }
        public boolean showWebLoginView() { return false; }
        public void start() {
            startLoginProcess();
        }
        public String getNextButtonLabel() {
            return getString(R.string.sign_in);
        }
    }

    /**
     * The form is hidden in this mode, so the name-field methods return placeholders, and start()
     * only runs after the web login has stored its cookie.
     */
    protected class EnterpriseSAMLLoginBehavior implements LoginBehavior {
        public String getNameFieldLabel() { return ""; }
        public boolean shouldShowPasswordField() { return false; }
        public String getNameFieldHint() { return ""; }
        public String normalizeNameField(String name) { return null; }
        public boolean isValidNameField(String name) { return false; };
        public String getNameFieldErrorMessage(String name) { return ""; };
        public boolean showWebLoginView() { return true; }
        public void start() {
            startLoginProcess();
        }
        public String getNextButtonLabel() {
            return getString(R.string.sign_in);
        }
    }

    protected LoginBehavior behavior() {
        return mBehavior;
    }

    /**
     * The decision is domain present plus start URL present gives SAML, domain present without a
     * URL gives non-SAML, and no domain gives domain entry; the chosen behavior replaces
     * mBehavior.
     */
    protected void determineMode() {
        if (mUserData.get(Key.ENTERPRISE_DOMAIN_NAME.getWire()) != null) {
            if (mUserData.get(Key.SAML_LOGIN_START_URL.getWire()) != null ) {
                mode = Mode.EnterpriseSAML;
                mBehavior = new EnterpriseSAMLLoginBehavior();
            } else {
                mode = Mode.EnterpriseNonSAML;
                mBehavior = new EnterpriseNonSAMLLoginBehavior();
            }
        } else {
            mode = Mode.EntepriseUnknown;
            mBehavior = new EnterpriseUnknownLoginBehavior();
            // Clears any SAML start URL so a value left from an earlier domain cannot carry into
            // the next check.
            mUserData.put(Key.SAML_LOGIN_START_URL.getWire(), null);
        }
        if (LOCAL_LOGV) {
            Log.v(TAG, "EnterpriseLoginActivity starting in mode " + mode.toString());
        }
    }

    protected int getContentView() {
        return R.layout.enterprise_login_activity;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(getContentView());
        // Initializing the title for the webview UI.
        ImageView lockIcon = (ImageView) findViewById(R.id.webview_lock_icon);
        lockIcon.setImageDrawable(
                Resources.getSystem().getDrawable(android.R.drawable.ic_secure));
        TextView title = (TextView) findViewById(R.id.webview_title_text);
        title.setText("login.domain.example");

        // Pans the window instead of resizing it when the soft keyboard opens, keeping the focused
        // field visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (LOCAL_LOGV) { Log.v(TAG, "EnterpriseLogin - OnCreate"); }
        // Outside test mode the UI is built only in onResume; test mode builds it here and, in
        // domain-entry mode, fills a domain and starts once, clearing the flag so it does not
        // repeat.
        if (mUserData.get("testMode") == null) {
            if (icicle == null) {
                requestOpenKeyboard();
            } else {
                requestAnyKeyboard();
            }
        } else {
            // The mode is otherwise first determined in onResume.
            initUI();
            if (mode == Mode.EntepriseUnknown) {
                mNameEdit.setText("domain.example");
                mUserData.put("testMode", null);
                start();  /* emulator for check domain pass */
            }
        }
    }

    private void initUI() {
        if (LOCAL_LOGV) { Log.v(TAG, "EnterpriseLogin - initUI"); }
        determineMode();
        createWidgets();
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOCAL_LOGV) { Log.v(TAG, "EnterpriseLogin - OnActivityResult"); }
        super.onActivityResult(requestCode, resultCode, data);
        // A failed or cancelled domain check clears the domain, so the initUI below falls back to
        // domain entry; on success determineMode picks SAML or non-SAML from whether a start URL
        // is now set.
        if ((requestCode == CHECK_DOMAIN) && (resultCode != RESULT_OK)) {
            mUserData.put(Key.ENTERPRISE_DOMAIN_NAME.getWire(), null);
        }
        // initUI after check SAML domain process is completed.
        initUI();
    }

    /**
     * Both keys must be non-null; this is only reached in SAML mode, where determineMode has
     * already seen both set.
     */
    protected void startWebLogin() {
        String startUrl = mUserData.get(Key.SAML_LOGIN_START_URL.getWire()).toString();
        String domainName = mUserData.get(Key.ENTERPRISE_DOMAIN_NAME.getWire()).toString();
        if (LOCAL_LOGV) {
            Log.v(TAG, "Starting web login for " + startUrl);
        }
        mWebLoginView.login(startUrl, domainName);
    }

    @Override
    protected void onResume() {    
        if (LOCAL_LOGV) { Log.v(TAG, "EnterpriseLogin - OnResume"); }
        super.onResume();

        // Rebuilding on each resume lets a domain check or a web login error change the mode
        // before the screen is shown again.
        initUI();

        // Support web-based login flow
        if (behavior().showWebLoginView()) {
            startWebLogin();
        } else {
            // Make sure that if the cursor was in one of the text fields, that it is after the
            // last character in the field, and dismiss any leftover errors.
            mNameEdit.setText(mNameEdit.getText().toString());
            // The password is never restored on resume, so it must be typed again after leaving
            // the screen.
            mPasswordEdit.setText("");
            updateWidgetState();
            mNameEdit.setError(null);
            mNameEdit.requestFocus();
            mPasswordError = false;
            mPasswordEdit.setError(null);
        }        
    }

    @Override
    protected void onKeyboardOpened() {
        super.onKeyboardOpened();
        // Once a keyboard has opened, later keyboard requests can be satisfied by any keyboard.
        requestAnyKeyboard();
    }

    protected void createWidgets() {
        mLoginTitle = (TextView) findViewById(R.id.login_title);
        mNextButton = (Button) findViewById(R.id.next_button);
        mBackButton = findViewById(R.id.back_button);
        mBottomBar = findViewById(R.id.bottom_bar);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mNameEdit = (EditText) findViewById(R.id.username);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        mSignInAgreementLabel = (TextView) findViewById(R.id.sign_in_agreement);
        mSignInLabel = (TextView) findViewById(R.id.sign_in_label);
        mNonWebUI = findViewById(R.id.nowebview);
        mWebUI = (WebView) findViewById(R.id.webview);
        mWebProgressUI = findViewById(R.id.webview_progress);
        setBackButton(mBackButton);
        mCancelButton.setOnClickListener(mBackButtonClickListener);
        // WebLoginView gets the web, progress, title, back, cancel and bottom-bar views to drive,
        // and this activity as its Callback.
        mWebLoginView = new WebLoginView(mWebUI, mWebProgressUI,
                (ProgressBar) findViewById(R.id.webview_progress_bar),
                mBackButton, mCancelButton,
                findViewById(R.id.webview_title), (TextView) findViewById(R.id.webview_title_text),
                mBottomBar, this);        
    }


    protected void initViews() {
        // Basic setup.
        mNextButton.setText(behavior().getNextButtonLabel());
        // Cancel starts hidden; it is only passed to WebLoginView, which may show it during web
        // login.
        mCancelButton.setVisibility(View.GONE);
        mBackButton.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);

        if (!behavior().showWebLoginView()) {
            mLoginTitle.setText(getStringWithDeviceName(R.string.welcome_message));

            // The flag marks which of the two registrations is the Next button itself.
            setDefaultButton(mNextButton, true /* mNextButton */);
            mNameEdit.setFilters(userNameFilters);
            mNameEdit.setHint(behavior().getNameFieldHint());
            mNameEdit.setOnFocusChangeListener(this);
            mNameEdit.addTextChangedListener(this);
            mNameEdit.requestFocus();

            mPasswordEdit.setFilters(passwordFilters);
            mPasswordEdit.setOnFocusChangeListener(this);
            mPasswordEdit.addTextChangedListener(this);
            setDefaultButton(mPasswordEdit, false /* not mNextButton */);
            // INVISIBLE keeps the password field's space in the layout, so the form does not shift
            // between modes.
            mPasswordEdit.setVisibility(
                    behavior().shouldShowPasswordField() ? View.VISIBLE : View.INVISIBLE);
            // Set the IME action of the last visible field to Done
            if (behavior().shouldShowPasswordField()) {
                mPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else {
                mNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            if (mSignInAgreementLabel != null) {
                mSignInAgreementLabel.setAutoLinkMask(
                        Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES |
                                Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
                CharSequence msg = LinkSpan.linkify(this, R.string.sign_in_agreement);
                mSignInAgreementLabel.setText(msg);
                mSignInAgreementLabel.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Toggle the web ui.
            mWebUI.setVisibility(View.GONE);
            mWebProgressUI.setVisibility(View.GONE);
            mNonWebUI.setVisibility(View.VISIBLE);

            // Fields are filled before updateWidgetState so the Next button's enabled state
            // reflects the restored text.
            populateFields();
            updateWidgetState();
        } else {
            // In SAML mode only the progress view is shown at first, and Next is hidden and not
            // focusable.
            mNonWebUI.setVisibility(View.GONE);
            mWebUI.setVisibility(View.GONE);
            mWebProgressUI.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
            mNextButton.setFocusable(false);
        }
    }
    
    protected void populateFields() {
        String username;
        // In domain-entry mode the name field shows the stored domain rather than a username.
        if (mode == Mode.EntepriseUnknown) {
            username = (String) mUserData.get(
                    Key.ENTERPRISE_DOMAIN_NAME.getWire());
        } else {
            username = (String) mUserData.get(Key.USERNAME.getWire());
        }
        String password = (String) mUserData.get(Key.PASSWORD.getWire());

        mNameEdit.setText(username != null ? username : "");
        mPasswordEdit.setText(password != null ? password : "");
    }

    @Override
    public void start() {
        super.start();
        // Dispatches on mode: domain entry runs checkSAMLDomain; the SAML and non-SAML behaviors
        // run startLoginProcess.
        behavior().start();
    }

    protected void startLoginProcess() {        
        // Credentials are written to mUserData before the login task starts, since that map is
        // where they are passed on.
        mUserData.put(Key.USERNAME.getWire(), mNameEdit.getText().toString());
        mUserData.put(Key.PASSWORD.getWire(), mPasswordEdit.getText().toString());
        startActivity(new Intent(this, LoginActivityTask.class));
    }

    /* check if the domain name entered is a SAML domain name */
    protected void checkSAMLDomain() {
        // The typed domain is stored first so the check task can read it; its result arrives in
        // onActivityResult under CHECK_DOMAIN.
        mUserData.put(Key.ENTERPRISE_DOMAIN_NAME.getWire(), mNameEdit.getText().toString());
        startActivityForResult(new Intent(this, CheckDasherDomainTask.class), CHECK_DOMAIN);
    }

    /** {@inheritDoc} */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On leaving the name field, checks run in order: rejected characters, blank, then
        // behavior validation; only a name that passes all of them is normalized.
        if (v == mNameEdit && !hasFocus) {
            String login = mNameEdit.getText().toString();
            if (mNameError) {
                mNameEdit.setError(getString(R.string.invalid_login_character));
            } else if (TextUtils.isEmpty(login)) {
                mNameEdit.setError(getText(R.string.field_cant_be_blank));
            } else if (!behavior().isValidNameField(login)) {
                mNameEdit.setError(behavior().getNameFieldErrorMessage(login));
            } else {
                String newlogin = behavior().normalizeNameField(login);
                if (login != newlogin) {
                    mNameEdit.setText(newlogin);
                }
            }
        } else if (v == mPasswordEdit && !hasFocus) {
            // The password gets only a rejected-character check and a blank check; there is no
            // format check.
            if (mPasswordError) {
                mPasswordEdit.setError(getText(R.string.invalid_password_character));
            } else if (TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
                mPasswordEdit.setError(getText(R.string.field_cant_be_blank));
            }
        }
    }
    /** {@inheritDoc} */
    @Override
    public void updateWidgetState() {
        super.updateWidgetState();

        // The label is refreshed on each update because the non-SAML label embeds the current
        // domain.
        mSignInLabel.setText(behavior().getNameFieldLabel());

        CharSequence un = mNameEdit.getText();
        CharSequence pw = mPasswordEdit.getText();
        boolean validName = behavior().isValidNameField(un.toString());
        // Non-SAML example: a valid name with an empty password gives true & false, so Next stays
        // disabled; in domain-entry mode only the name matters.
        boolean enableOk = validName;
        if (behavior().shouldShowPasswordField()) {
            enableOk &= !mPasswordError && !TextUtils.isEmpty(pw);
        }
        mNextButton.setEnabled(enableOk);
        // Focusability follows the enabled state, so a disabled Next cannot take focus.
        mNextButton.setFocusable(enableOk);
    }

    // Web-based login methods.    

    /*
     * @see com.google.android.googlelogin.WebLoginView.Callback#onWebLoginCompleted(java.lang.String)
     */
    @Override
    public void onWebLoginCompleted(String HID) {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Web login completed ");
        }
        // Fields are cleared, so the start() below makes the SAML behavior store an empty username
        // and password alongside the cookie.
        mNameEdit.setText("");
        mPasswordEdit.setText("");
        mUserData.put(Key.SAML_LOGIN_COOKIE.getWire(), HID);

        // Kick off login process.
        start();
    }


    /*
     * @see com.google.android.googlelogin.WebLoginView.Callback#onWebLoginError(com.google.android.googlelogin.
     *  WebLoginView.Error, int, java.lang.String)
     */
    @Override
    public void onWebLoginError(WebLoginView.Error error, int errorCode,
            String failingUrl) {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Got web login error " + error.toString() + " " + String.valueOf(errorCode) +
                " " + failingUrl);
        }
        // The message starts with the domain description and ends with an HTTP detail that has
        // code and URL, a redirect note, or a plain period.
        String message = TextUtils.expandTemplate(getText(R.string.web_login_error_desc), getDomainSuffix()).toString();
        if (error == WebLoginView.Error.HttpError) {
            message += TextUtils.expandTemplate(getText(R.string.web_login_error_http),
                                                String.valueOf(errorCode), failingUrl).toString();
        } else if (error == WebLoginView.Error.TooManyRedirects) {
            message += getString(R.string.web_login_error_redirects);
        } else {
            message += ".";
        }
        // Clear SSO variables.
        mUserData.put(Key.ENTERPRISE_DOMAIN_NAME.getWire(), null);
        startActivity(
            ShowErrorActivity.createIntent(getApplicationContext(),
                getString(R.string.web_login_error_title), message, null));
    }


    @Override
    protected void onPause() {
        // Stops the web login before the activity pauses; onResume rebuilds the UI and starts it
        // again.
        mWebLoginView.stop();
        super.onPause();
    }


    @Override
    protected boolean shouldShowCustomTitle() {
        return false;
    }
   
    /**
     * Override back button so that if we're currently showing the web view and the
     * user hits back, we "go back" in the webview first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Only the first down event of Back is taken, and only while the web login is shown and
        // the WebView has history; otherwise normal Back handling applies.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && 
                ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0 &&
                behavior().showWebLoginView() && mWebUI != null && mWebUI.canGoBack()) {
            mWebUI.goBack();
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }
}
