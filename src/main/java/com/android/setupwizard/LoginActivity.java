/*
 * Collects the user name and password for signing in to an existing account and hands them to
 * LoginActivityTask through the shared user data map. Input filters flag invalid characters as the
 * user types, and losing focus shows a field error. updateWidgetState enables Next only when both
 * fields pass the same checks. On Next the name is normalized by validateUsername before it is
 * stored, so later screens see the full address.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Sign in with an existing account: user name and password.
 */
public class LoginActivity extends BaseActivity implements View.OnFocusChangeListener {

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private View mNextButton;
    /**
     * Set by the filters below: true when the latest filtered edit of the field held a character
     * the filter rejects. The flag is cleared at the start of each filter pass.
     */
    private boolean mUsernameError;
    private boolean mPasswordError;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addContentView(R.layout.login_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        updateWidgetState();

        // A fresh start asks for the open keyboard, so the prompt to open it can show. A restored
        // instance asks for any keyboard state and shows the content directly.
        if (icicle == null) {
            requestOpenKeyboard();
        } else {
            requestAnyKeyboard();
        }
    }

    @Override
    protected void onKeyboardOpened() {
        // Once the keyboard has been opened, the request drops to any state, so closing the
        // keyboard later does not bring the prompt back.
        super.onKeyboardOpened();
        requestAnyKeyboard();
    }

    private void initViews() {
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mUsernameEdit.addTextChangedListener(this);
        mUsernameEdit.setOnFocusChangeListener(this);
        // The true argument keeps invalid characters in the text instead of dropping them, so the
        // flag set in onInvalidCharacter is what reports them.
        mUsernameEdit.setFilters(new InputFilter[] { new LoginFilter.UsernameFilterGeneric(true) {
            @Override
            public void onStart() {
                mUsernameError = false;
            }

            @Override
            public void onInvalidCharacter(char invalidChar) {
                mUsernameError = true;
            }
        } });
        mUsernameEdit.requestFocus();

        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mPasswordEdit.addTextChangedListener(this);
        mPasswordEdit.setOnFocusChangeListener(this);
        mPasswordEdit.setFilters(new InputFilter[] { new LoginFilter.PasswordFilterGMail(true) {
            @Override
            public void onStart() {
                mPasswordError = false;
            }

            @Override
            public void onInvalidCharacter(char invalidChar) {
                mPasswordError = true;
            }
        } });
        setDefaultButton(mPasswordEdit, false);

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        setBackButton(findViewById(R.id.back_button));
        mUsernameEdit.setText((String) mUserData.get(BackendStub.Key.USERNAME.getWire()));

        TextView agreement = (TextView) findViewById(R.id.agreement_label);
        agreement.setText(LinkSpan.linkify(this, R.string.sign_in_agreement));
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void start() {
        super.start();
        String username = validateUsername(mUsernameEdit.getText().toString());
        if (username == null) {
            mUsernameEdit.setError(getString(R.string.invalid_username));
            return;
        }
        mUserData.put(BackendStub.Key.USERNAME.getWire(), username);
        mUserData.put(BackendStub.Key.PASSWORD.getWire(), mPasswordEdit.getText().toString());
        startActivity(new Intent(this, LoginActivityTask.class));
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // Checks run only when a field loses focus, in order of priority: an invalid character
        // first, then an empty field, then a name that validateUsername rejects. Only one error
        // shows at a time.
        if (v == mUsernameEdit && !hasFocus) {
            String username = mUsernameEdit.getText().toString();
            if (mUsernameError) {
                mUsernameEdit.setError(getText(R.string.invalid_login_character));
            } else if (TextUtils.isEmpty(username)) {
                mUsernameEdit.setError(getText(R.string.field_cant_be_blank));
            } else if (validateUsername(username) == null) {
                mUsernameEdit.setError(getText(R.string.invalid_username));
            }
        } else if (v == mPasswordEdit && !hasFocus) {
            if (mPasswordError) {
                mPasswordEdit.setError(getText(R.string.invalid_password_character));
            } else if (TextUtils.isEmpty(mPasswordEdit.getText())) {
                mPasswordEdit.setError(getText(R.string.field_cant_be_blank));
            }
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        String username = mUsernameEdit.getText().toString();
        // Mirrors the focus-loss checks, so Next is enabled exactly when leaving either field
        // would show no error.
        boolean usernameValid = !mUsernameError && !TextUtils.isEmpty(username)
                && validateUsername(username) != null;
        boolean passwordValid = !mPasswordError && !TextUtils.isEmpty(mPasswordEdit.getText());
        boolean enabled = usernameValid && passwordValid;
        mNextButton.setEnabled(enabled);
        // Focusability follows the enabled state, so keyboard navigation skips a disabled Next
        // button.
        mNextButton.setFocusable(enabled);
    }
}
