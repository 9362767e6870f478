/*
 * Collects a security question, an answer and an optional secondary email. The fields are
 * prefilled from the shared mUserData map, and start() writes the values back before opening
 * TermsOfServiceActivity. Both text fields register this activity as text listener and focus
 * listener. Each time the screen resumes, updateWidgetState enables Next only when the answer is
 * non-empty and the secondary email is either blank or passes isUsernameValid. onFocusChange shows
 * an error on a field when focus leaves it.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

public class AccountSecurityActivity extends BaseActivity implements View.OnFocusChangeListener {
    private View mBackButton;
    private View mNextButton;
    private Spinner mSpinner;
    private EditText mSecondaryEmail;
    private EditText mAnswerEdit;
    private boolean mSecondaryEmailError = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.account_security_activity);
        // Pans the window instead of resizing it when the soft keyboard opens, which keeps the
        // focused field visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        populateFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAnyKeyboard();
        updateWidgetState();
    }

    private void initViews() {
        mSecondaryEmail = (EditText) findViewById(R.id.secondary_email_edit);
        mSecondaryEmail.addTextChangedListener(this);
        mSecondaryEmail.setOnFocusChangeListener(this);
        mAnswerEdit = (EditText) findViewById(R.id.answer_edit);
        mAnswerEdit.addTextChangedListener(this);
        mAnswerEdit.setOnFocusChangeListener(this);
        setDefaultButton(mSecondaryEmail, false);
        mSpinner = (Spinner) findViewById(R.id.security_question_spinner);
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);
    }

    private void populateFields() {
        String secondaryEmail = (String) mUserData.get(BackendStub.Key.SECONDARY_EMAIL.getWire());
        mSecondaryEmail.setText(secondaryEmail);
        String answer = (String) mUserData.get(BackendStub.Key.SECURITY_ANSWER.getWire());
        String question = (String) mUserData.get(BackendStub.Key.SECURITY_QUESTION.getWire());
        // -1 marks that no stored question matched. A saved answer is restored only when both the
        // question and the answer are non-empty and the question text equals one of the spinner
        // items.
        int selection = -1;
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(question)) {
            int count = mSpinner.getCount();
            for (int item = 0; item < count; ++item) {
                // Matches on each item's toString(). A stored question that is not among the
                // current spinner entries is never found, so the fields reset to item 0 with an
                // empty answer.
                if (question.equals(mSpinner.getItemAtPosition(item).toString())) {
                    selection = item;
                    break;
                }
            }
        }
        if (selection >= 0) {
            mSpinner.setSelection(selection);
            mAnswerEdit.setText(answer);
        } else {
            mSpinner.setSelection(0);
            // Clears the answer so that it is never shown next to a question it was not given for.
            // For example, a saved answer with no saved question ends up here.
            mAnswerEdit.setText(null);
        }
    }

    public void start() {
        // Stores the answer, the spinner's selected item and the secondary email as plain strings
        // under their wire keys, overwriting any earlier values.
        mUserData.put(BackendStub.Key.SECURITY_ANSWER.getWire(), mAnswerEdit.getText().toString());
        mUserData.put(BackendStub.Key.SECURITY_QUESTION.getWire(), mSpinner.getSelectedItem()
                .toString());
        mUserData.put(BackendStub.Key.SECONDARY_EMAIL.getWire(), mSecondaryEmail.getText()
                .toString());
        Intent intent = new Intent(this, TermsOfServiceActivity.class);
        startActivity(intent);
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        CharSequence answerText = mAnswerEdit.getText();
        boolean answerEnabled = !TextUtils.isEmpty(answerText);
        String secondaryEmail = mSecondaryEmail.getText().toString();
        // The secondary email is optional. An empty string counts as valid, and any other value
        // must pass isUsernameValid.
        boolean secondaryEmailEnabled = TextUtils.isEmpty(secondaryEmail)
                || (!TextUtils.isEmpty(secondaryEmail) && isUsernameValid(secondaryEmail));
        boolean enableNext = answerEnabled && secondaryEmailEnabled;
        mNextButton.setEnabled(enableNext);
        // Makes the button focusable only while it is enabled, so keyboard focus cannot land on a
        // disabled Next button.
        mNextButton.setFocusable(enableNext);
    }

    /**
     * Checks run only when a field loses focus. A blank answer is flagged as required. For the
     * secondary email, a set mSecondaryEmailError takes precedence. Otherwise a non-empty value is
     * checked first for format and then against the primary username.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mAnswerEdit && !hasFocus && TextUtils.isEmpty(mAnswerEdit.getText())) {
            mAnswerEdit.setError(getString(R.string.field_cant_be_blank));
        } else if (v == mSecondaryEmail && !hasFocus) {
            if (mSecondaryEmailError) {
                mSecondaryEmail.setError(getString(R.string.invalid_login_character));
            } else {
                String secondaryEmail = mSecondaryEmail.getText().toString();
                if (!TextUtils.isEmpty(secondaryEmail)) {
                    if (!isUsernameValid(secondaryEmail)) {
                        mSecondaryEmail.setError(getString(R.string.invalid_email));
                    } else {
                        // Reads the primary account name from mUserData. Entering that same
                        // address as the secondary email is reported as an error.
                        String main = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
                        if (secondaryEmail.equals(main)) {
                            mSecondaryEmail.setError(getString(R.string.invalid_email_primary));
                        }
                    }
                }
            }
        }
    }
}
