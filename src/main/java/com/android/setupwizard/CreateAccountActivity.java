/*
 * Collects first name, last name and username for a new account, preloading them from the shared
 * mUserData map and writing them back when start() runs. The activity is each field's text watcher
 * and focus listener: losing focus puts an inline error on the field just left, while
 * updateWidgetState enables Next only when all three fields look usable. The username input filter
 * records invalid characters in mUsernameError, which both checks read. When validateUsername
 * accepts the username, start() stores the full form and launches CheckAvailTask; otherwise the
 * user stays here with an error on the username field.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Activity in which users enter username, first name, and last name.
 */
public class CreateAccountActivity extends BaseActivity implements View.OnFocusChangeListener {

    private EditText mFirstNameEdit;
    private EditText mLastNameEdit;
    private EditText mUsernameEdit;
    private View mNextButton;
    private View mBackButton;

    private TextView mAgreementTextView;

    /**
     * Set by the username filter when the latest filtered edit contained a character it rejects,
     * and cleared by the filter's onStart at the beginning of each filtering pass, so it always
     * reflects the most recent edit.
     */
    private boolean mUsernameError;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addContentView(R.layout.create_account_activity);

        // Pan the window so the focused field stays visible above the keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Views must be found before populateFields and updateWidgetState run, because both
        // dereference the edit fields without null checks.
        initViews();
        populateFields();
        updateWidgetState();

        // A null bundle means a fresh start, so the keyboard is opened explicitly; after a state
        // restore only requestAnyKeyboard is used.
        if (icicle == null) {
            requestOpenKeyboard();
        } else {
            requestAnyKeyboard();
        }
    }

    @Override
    protected void onKeyboardOpened() {
        super.onKeyboardOpened();
        requestAnyKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns focus to the first name field on every resume, even if another field held it
        // before the pause.
        if (mFirstNameEdit != null) {
            mFirstNameEdit.requestFocus();
        }
    }

    private void initViews() {
        mFirstNameEdit = (EditText) findViewById(R.id.first_name_edit);
        mFirstNameEdit.addTextChangedListener(this);
        mFirstNameEdit.setOnFocusChangeListener(this);
        mFirstNameEdit.requestFocus();

        mLastNameEdit = (EditText) findViewById(R.id.last_name_edit);
        mLastNameEdit.addTextChangedListener(this);
        mLastNameEdit.setOnFocusChangeListener(this);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mUsernameEdit.addTextChangedListener(this);
        mUsernameEdit.setOnFocusChangeListener(this);
        // Passing true keeps invalid characters in the text instead of dropping them, so the user
        // still sees them while onInvalidCharacter flags the error.
        mUsernameEdit.setFilters(new InputFilter[] { new LoginFilter.UsernameFilterGMail(true) {
            @Override
            public void onStart() {
                mUsernameError = false;
            }

            @Override
            public void onInvalidCharacter(char invalidChar) {
                mUsernameError = true;
            }
        } });
        setDefaultButton(mUsernameEdit, false);

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        mAgreementTextView = (TextView) findViewById(R.id.agreement_label);
        // The agreement label is optional in the layout; when present, its links are made tappable
        // through LinkMovementMethod.
        if (mAgreementTextView != null) {
            CharSequence msg = LinkSpan.linkify(this, R.string.create_account_agreement);
            mAgreementTextView.setText(msg);
            mAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void populateFields() {
        mFirstNameEdit.setText((String) mUserData.get(BackendStub.Key.FIRST_NAME.getWire()));
        mLastNameEdit.setText((String) mUserData.get(BackendStub.Key.LAST_NAME.getWire()));
        String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
        // Only the part before the first '@' is shown, so a stored "ab@cd" appears as "ab";
        // start() rebuilds the full form through validateUsername.
        if (!TextUtils.isEmpty(username)) {
            int pos = username.indexOf('@');
            if (pos != -1) {
                username = username.substring(0, pos);
            }
        }
        mUsernameEdit.setText(username);
    }

    @Override
    public void start() {
        super.start();
        // Names are saved even when the username is rejected below, so they survive a later return
        // to this screen.
        mUserData.put(BackendStub.Key.FIRST_NAME.getWire(), mFirstNameEdit.getText().toString());
        mUserData.put(BackendStub.Key.LAST_NAME.getWire(), mLastNameEdit.getText().toString());

        String username = mUsernameEdit.getText().toString();
        // An empty username is only logged; validateUsername still decides whether to proceed.
        if (TextUtils.isEmpty(username)) {
            Log.e("SetupWizard", "username was empty in CreateAccountActivity");
        }
        String fullUsername = validateUsername(username);
        if (fullUsername != null) {
            mUserData.put(BackendStub.Key.USERNAME.getWire(), fullUsername);
            startActivity(new Intent(this, CheckAvailTask.class));
        } else {
            Log.e("SetupWizard", "Can't create a valid email from '" + username + "'");
            mUsernameEdit.setError(getString(R.string.invalid_username));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Checks run only when a field loses focus. For the username, an invalid character
        // outranks a blank field, and validateUsername is consulted last; no username branch
        // clears an earlier error.
        if (v == mUsernameEdit && !hasFocus) {
            String username = mUsernameEdit.getText().toString();
            if (mUsernameError) {
                mUsernameEdit.setError(getText(R.string.invalid_login_character));
            } else {
                if (TextUtils.isEmpty(username)) {
                    mUsernameEdit.setError(getText(R.string.field_cant_be_blank));
                } else {
                    if (validateUsername(username) == null) {
                        mUsernameEdit.setError(getText(R.string.invalid_username));
                    }
                }
            }
        } else if (v == mFirstNameEdit && !hasFocus) {
            CharSequence firstName = mFirstNameEdit.getText();
            String error = null;
            // An empty name gets no error here; only text with no graphic character, such as "
            // ", is flagged. Leaving the field with valid text clears a prior error by passing
            // null.
            if (!(TextUtils.isEmpty(firstName) || TextUtils.isGraphic(firstName))) {
                error = getString(R.string.cant_be_blank);
            }
            mFirstNameEdit.setError(error);
        } else if (v == mLastNameEdit && !hasFocus) {
            CharSequence lastName = mLastNameEdit.getText();
            String error = null;
            if (!(TextUtils.isEmpty(lastName) || TextUtils.isGraphic(lastName))) {
                error = getString(R.string.cant_be_blank);
            }
            mLastNameEdit.setError(error);
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        CharSequence firstName = mFirstNameEdit.getText();
        CharSequence lastName = mLastNameEdit.getText();
        CharSequence username = mUsernameEdit.getText();
        // Stricter than the focus checks, since an empty name also disables Next. validateUsername
        // is not called here, so a username it would reject can still enable Next and is caught in
        // start().
        boolean firstNameValid = !TextUtils.isEmpty(firstName) && TextUtils.isGraphic(firstName);
        boolean lastNameValid = !TextUtils.isEmpty(lastName) && TextUtils.isGraphic(lastName);
        boolean usernameValid = !TextUtils.isEmpty(username) && !mUsernameError;
        boolean enabled = firstNameValid && lastNameValid && usernameValid;
        mNextButton.setEnabled(enabled);
        // Focusability follows the enabled state so a disabled Next cannot take focus.
        mNextButton.setFocusable(enabled);
    }
}
