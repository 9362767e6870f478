/*
 * Collects a new password twice, rates its strength in the background while the user types, and on
 * submit checks that both entries match. Each edit of the first field calls ratePassword. If no
 * rating is running, it stores the password and, for 8 or more characters, starts one rating
 * thread whose message comes back to mHandler. Edits made while a rating runs only set
 * mPasswordNeedsRating, and the handler rates again once the message arrives. Filter flags for
 * characters outside printable ASCII, along with empty fields, keep the next button disabled.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Prompts the user to choose a password and then rates the user's password
 * choice.
 */
public class ChoosePasswordActivity extends BaseActivity implements View.OnFocusChangeListener {

    private View mNextButton;
    private EditText mPasswordEdit;
    private EditText mPasswordConfirmEdit;
    private boolean mPasswordError;
    private boolean mPasswordConfirmError;
    private boolean mPasswordNeedsRating;
    private ProgressBar mProgressBar;
    private TextView mPasswordDetail;
    private CharSequence[] mDetails;
    private View mBackButton;

    /**
     * Non-null while a rating is in flight. ratePassword starts a new thread only when this is
     * null, and mHandler clears it.
     */
    private CancelableCallbackThread mPasswordCheckerThread;

    //---------------------------------------------------
    //
    // Handler to process request to check password
    //
    //---------------------------------------------------

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Cleared for every message, before the what check, so any callback lets ratePassword
            // start threads again.
            mPasswordCheckerThread = null;

            // Other messages we don't care about--only if we request are
            // we interested

            if (msg.what == 5) {
                BackendStub.Status status = BackendStub.Status.valueOf(
                        msg.getData().getString(BackendStub.Key.STATUS.name()));
                if (status == BackendStub.Status.SUCCESS) {
                    String strength_buffer = (String)mUserData.get(
                            BackendStub.Key.STRENGTH.getWire());

                    if (strength_buffer != null ) {
                        int strength = Integer.valueOf(strength_buffer);
                        mProgressBar.setProgress(strength);

                        int max = mDetails.length;
                        // Clamps the strength to the last label. With, say, 5 labels and a
                        // strength of 7, max is 5 and where becomes 4, while a strength of 2 picks
                        // label 2 directly.
                        int where = strength < max ? strength : max - 1;
                        mPasswordDetail.setText(mDetails[where]);
                    }
                }
                else {
                    if (LOCAL_LOGV) Log.v("SetupWizard", "Password rating failed: " + msg);
                }

                // If the password changed while the check was running,
                // rate it again now that the previous check has finished.

                if (mPasswordNeedsRating) {
                    ratePassword();
                }
            }
        }
    };

    private TextWatcher mPasswordChecker = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Ignored
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Ignored
        }

        public void afterTextChanged(Editable s) {
            ratePassword();
        }
    };

    private void ratePassword() {

        // Don't launch threads willy-nilly.
        if (null == mPasswordCheckerThread) {
            String password = mPasswordEdit.getText().toString();
            // Stored here only when no rating is in flight. Text typed during a rating reaches
            // mUserData on the follow-up pass or in start().
            mUserData.put(BackendStub.Key.PASSWORD.getWire(), password); // Store password

            // Clear this in case it was set
            mPasswordNeedsRating = false;

            // Don't even launch a thread if it's too short.

            if (TextUtils.isEmpty(password)
                    || password.length() < 8 ) {

                // Passwords under 8 characters never reach the backend: a 7-character entry just
                // shows the too-short label and an empty bar.
                mPasswordDetail.setText(R.string.too_short);
                mProgressBar.setProgress(0);
            }

            else {
                mPasswordDetail.setText("");

                // The returned thread is kept, so further edits wait for this message with what 5
                // instead of starting another rating.
                mPasswordCheckerThread =
                    mBackendStub.ratePassword(getContentResolver(), mUserData, mHandler.obtainMessage(
                        5));
            }
        } else {
            // Schedule another check
            mPasswordNeedsRating = true;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addContentView(R.layout.choose_password_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The strength labels come from a resource array, and their count bounds the label index
        // chosen in mHandler.
        mDetails = getResources().getTextArray(R.array.passwordStrength);

        initViews();
        // The stored password is filled in here, but onResume runs afterwards and clears both
        // fields again.
        populateFields();
        updateWidgetState();
        mPasswordEdit.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Force keyboard to appear
        requestAnyKeyboard();

        // Runs on every resume, so returning from the mismatch error or the next screen shows
        // empty fields. Clearing the first field also fires mPasswordChecker, which overwrites the
        // stored password with an empty string when no rating is pending.
        resetPasswordEntry();
        updateWidgetState();
    }

    private void resetPasswordEntry() {
        mPasswordEdit.setText("");
        mPasswordEdit.setError(null);
        mPasswordError = false;

        mPasswordConfirmEdit.setText("");
        mPasswordConfirmEdit.setError(null);
        mPasswordConfirmError = false;

        mPasswordDetail.setText(R.string.too_short);
        mPasswordEdit.requestFocus();
        mProgressBar.setProgress(0);
    }

    private void initViews() {
        mPasswordEdit = (EditText)findViewById(R.id.password_edit);
        mPasswordEdit.addTextChangedListener(this);
        mPasswordEdit.addTextChangedListener(mPasswordChecker);
        mPasswordEdit.setOnFocusChangeListener(this);
        // With appendInvalid true, rejected characters stay in the text and only raise
        // mPasswordError, which onStart resets at the start of each filter pass. The error text is
        // shown later, when the field loses focus.
        mPasswordEdit.setFilters(new InputFilter[] {
            new GaiaPasswordFilter(true) {

                @Override
                public void onStart() {
                    mPasswordError = false;
                }

                @Override
                public void onInvalidCharacter(char c) {
                    mPasswordError = true;
                }
            }
        });

        mPasswordConfirmEdit = (EditText)findViewById(R.id.confirm_password_edit);
        mPasswordConfirmEdit.addTextChangedListener(this);
        mPasswordConfirmEdit.setOnFocusChangeListener(this);
        // The confirm field gets its own filter instance, so its error flag is tracked apart from
        // the first field's.
        mPasswordConfirmEdit.setFilters(new InputFilter[] {
            new GaiaPasswordFilter(true) {

                @Override
                public void onStart() {
                    mPasswordConfirmError = false;
                }

                @Override
                public void onInvalidCharacter(char c) {
                    mPasswordConfirmError = true;
                }
            }
        });

        mPasswordDetail = (TextView)findViewById(R.id.password_detail_label);
        setDefaultButton(mPasswordConfirmEdit, false);

        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mNextButton = findViewById(R.id.next_button);

        setDefaultButton(mNextButton, true);

        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

    }

    private void populateFields() {
        mPasswordEdit.setText((String)mUserData.get(BackendStub.Key.PASSWORD.getWire()));
    }

    @Override
    public void start() {
        String password = mPasswordEdit.getText().toString();

        // Compares the two fields as plain strings. On a mismatch an error screen opens and this
        // activity stays; otherwise the password is stored and the account security screen comes
        // next.
        if (!password.equals(mPasswordConfirmEdit.getText().toString())) {
            String title = getString(R.string.submission_title);
            String message = getString(R.string.password_mismatch);
            startActivity(ShowErrorActivity.createIntent(this, title, message, null));
        } else {
            mUserData.put(BackendStub.Key.PASSWORD.getWire(), mPasswordEdit.getText().toString());
            startActivity(new Intent(this, AccountSecurityActivity.class));
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();

        CharSequence password = mPasswordEdit.getText();
        CharSequence confirmPassword = mPasswordConfirmEdit.getText();

        // The next button needs both fields non-empty and neither filter flag set; whether the two
        // fields match is checked only in start().
        boolean enabled = !mPasswordError && !TextUtils.isEmpty(password);
        enabled = enabled && !mPasswordConfirmError &&!TextUtils.isEmpty(confirmPassword);

        mNextButton.setEnabled(enabled);
        mNextButton.setFocusable(enabled);
    }

    private static class GaiaPasswordFilter extends LoginFilter.PasswordFilterGMail {
        public GaiaPasswordFilter(boolean appendInvalid) {
            super(appendInvalid);
        }

        /**
         * Accepts code points 32 to 126, printable ASCII including space. A tab (9) or an accented
         * letter such as 'é' (233) is reported through onInvalidCharacter.
         */
        @Override
        public boolean isAllowed(char c) {
            // Allow visible characters only
            return (c >= ' ' && c < 127);
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // Errors are attached only when a flagged field loses focus, and resetPasswordEntry clears
        // them again.
        if (v == mPasswordEdit && !hasFocus && mPasswordError) {
            mPasswordEdit.setError(getString(R.string.invalid_password_character));
        } else if (v == mPasswordConfirmEdit && !hasFocus && mPasswordConfirmError) {
            mPasswordConfirmEdit.setError(getString(R.string.invalid_password_character));
        }
    }

}
