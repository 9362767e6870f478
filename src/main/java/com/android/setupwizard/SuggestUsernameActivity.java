/*
 * Lets the user choose or type another username when the requested one was taken, using the detail
 * code, username and suggestion list found in mUserData. A suggestion picked from the dialog fills
 * the edit field. start() checks the typed name, stores the full name back into mUserData, and
 * then takes one of two paths. If the name matches the picked suggestion, it opens the next screen
 * directly. Otherwise it launches CheckAvailTask with request code 6, and onActivityResult
 * finishes this screen only when that returns RESULT_OK. The mUsernameError flag, set by the input
 * filter, drives both the Next button state and the focus-loss error.
 */
package com.android.setupwizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shown to the user when their requested username is not available
 * and we have a list of alternatives.
 *
 */
public class SuggestUsernameActivity extends BaseActivity implements View.OnFocusChangeListener,
        View.OnClickListener, DialogInterface.OnClickListener {
    private static final boolean LDEBUG = false;

    /**
     * Protected, unlike the other views, so subclasses that supply their own layout through
     * getContentView() can reach the edit field.
     */
    protected EditText mUsernameEdit;
    private Button mSpinner;
    private TextView mDetailMessage;
    private View mNextButton;
    private View mBackButton;
    private View mAlternativesLabel;
    /**
     * Stays null when there are no suggestions; the spinner that opens the dialog is hidden in
     * that case.
     */
    private ArrayAdapter<String> mSuggestionsAdapter;
    private String mCurrentSuggestion;
    /**
     * Starts at 0, so the spinner first shows the first suggestion while mCurrentSuggestion is
     * still null. Typing that name without picking it from the dialog therefore still goes through
     * the availability check.
     */
    private int mCurrentSuggestionPosition;
    /**
     * Written by the input filter on every filtering pass and read by updateWidgetState and
     * onFocusChange.
     */
    private boolean mUsernameError;

    protected int getContentView() {
        return R.layout.suggest_username;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The order matters: populateFields uses the spinner and label found by initViews, and
        // updateWidgetState needs mNextButton.
        addContentView(getContentView());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        populateFields();
        updateWidgetState();
        mUsernameEdit.requestFocus();

        requestAnyKeyboard();
    }

    @Override
    protected void onKeyboardOpened() {
        super.onKeyboardOpened();
        requestAnyKeyboard();
    }

    @Override public void onResume() {
        super.onResume();

        mUsernameEdit.requestFocus();
    }

    /**
     * Setup views.
     */
    protected void initViews() {
        mUsernameEdit = (EditText)findViewById(R.id.username_edit);
        mUsernameEdit.addTextChangedListener(this);
        mUsernameEdit.setOnFocusChangeListener(this);
        // The true argument keeps invalid characters in the text instead of dropping them. onStart
        // clears the flag at the beginning of each filtering pass and onInvalidCharacter sets it,
        // so the flag reflects only the latest edit.
        mUsernameEdit.setFilters(new InputFilter[] { new LoginFilter.UsernameFilterGeneric(true) {
                @Override public void onStart() {
                    mUsernameError = false;
                }

                @Override public void onInvalidCharacter(char c) {
                    mUsernameError = true;
                }

                @Override public boolean isAllowed(char c) {
                    // The username is entered without a domain, so '@' is rejected
                    if (c == '@') {
                        return false;
                    }
                    return super.isAllowed(c);
                }
            } });
        mUsernameEdit.requestFocus();
        mSpinner = (Button) findViewById(R.id.suggest_names_spinner);
        mSpinner.setOnClickListener(this);
        mAlternativesLabel = findViewById(R.id.alternatives_label);
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        mDetailMessage = (TextView) findViewById(R.id.detail_message);
        if (mDetailMessage != null) {
            // Detail.valueOf throws IllegalArgumentException for a name that is not a constant.
            // That case is logged, message stays null, and the default detail message is shown
            // instead.
            String detailStr = (String)mUserData.get(BackendStub.Key.DETAIL.getWire());
            String message = null;
            if (!TextUtils.isEmpty(detailStr)) {
                try {
                    BackendStub.Detail detail = BackendStub.Detail.valueOf(detailStr);
                    String template = getString(detail.getMessageId());
                    String username = BackendStub.usernameOnly(
                            (String)mUserData.get(BackendStub.Key.USERNAME.getWire()));
                    // Substitutes the username into the template's ^1 placeholder.
                    CharSequence expandTemplate = TextUtils.expandTemplate(template, username);
                    message = expandTemplate.toString();
                } catch (IllegalArgumentException e) {
                    Log.e("SetupWizard", "Unknown enum " + detailStr);
                }
            }
            if (message == null) {
                message = getString(BackendStub.Detail.defaultMessageId());
            }
            mDetailMessage.setText(message);
        }
    }

    /**
     * Fills the list of suggested usernames from the user data, hiding it
     * when there are no suggestions.
     */
    protected void populateFields() {
        String[] suggestions =
                (String[])mUserData.get(BackendStub.Key.SUGGESTIONS.getWire());
        // Overwrites the entries of the array held in mUserData, so the stored suggestions are
        // changed too.
        if (suggestions != null && suggestions.length > 0) {
            for (int i = 0; i < suggestions.length; i++) {
                // Let go of any domain
                suggestions[i] = BackendStub.usernameOnly(suggestions[i]);
            }
            mAlternativesLabel.setVisibility(View.VISIBLE);
            mSpinner.setVisibility(View.VISIBLE);
            mSuggestionsAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, suggestions);
            // The adapter holds at least one item here, so position 0 is always valid on the first
            // fill.
            mSpinner.setText(mSuggestionsAdapter.getItem(mCurrentSuggestionPosition));
        } else {
            mAlternativesLabel.setVisibility(View.GONE);
            mSpinner.setVisibility(View.GONE);
        }
    }


    /**
     * Called to move us to the next state (usernamevalidation)
     */
    public void start() {
        String username = mUsernameEdit.getText().toString();
        if (TextUtils.isEmpty(username)) {
            Log.e("SetupWizard", "empty username in SuggestUsernameActivity");
            mUsernameEdit.setError(getString(R.string.field_cant_be_blank));
        } else {
            String fullUsername = validateUsername(username);
            if (fullUsername == null) {
                Log.e("SetupWizard", "Can't create a valid email name from '" + username + "'");
                mUsernameEdit.setError(getString(R.string.invalid_username));
            } else {
                // Takes the shortcut only when the text still equals the last suggestion picked
                // from the dialog, because those names came from the server as alternatives.
                if (!TextUtils.isEmpty(mCurrentSuggestion) &&
                        username.equals(mCurrentSuggestion)) {
                    // We are all done, no need to make servers under our
                    // feet sweat.
                    mUserData.put(BackendStub.Key.USERNAME.getWire(),
                            fullUsername);
                    // Verify the profile for external or non-gmail accounts
                    String externalUsername = (String)mUserData.get(
                            BackendStub.Key.EXTERNAL_USERNAME.getWire());
                    // Verification is required when an external username was recorded, or when
                    // this instance is a NonGmailCreateActivity subclass.
                    boolean verifyProfile = !TextUtils.isEmpty(externalUsername);
                    if (!verifyProfile && this instanceof NonGmailCreateActivity) {
                        verifyProfile = true;
                    }
                    if (verifyProfile) {
                        Intent next = new Intent(this, VerifyProfileActivity.class);
                        startActivity(next);
                    } else { // gmail.com account, we can bypass verification at this point.
                        Intent next = new Intent(this, ChoosePasswordActivity.class);
                        startActivity(next);
                    }
                } else {
                    // The full name is stored before CheckAvailTask starts, since that screen
                    // works from mUserData; the request code 6 must match the check in
                    // onActivityResult.
                    mUserData.put(BackendStub.Key.USERNAME.getWire(), fullUsername);
                    startActivityForResult(new Intent(this, CheckAvailTask.class),
                            6);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result leaves this screen open so the user can try another
        // name.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            // The availability check succeeded; this screen is done.
            finish();
        }
    }

    /**
     * Called to update the state of the next button based on whether or not
     * these fields are filled out.
     */
    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        CharSequence username = mUsernameEdit.getText();
        // For example, "bob" with no invalid characters enables Next, while an empty field or a
        // rejected character such as '@' disables it.
        boolean nextEnabled = !mUsernameError && !TextUtils.isEmpty(username);
        mNextButton.setEnabled(nextEnabled);
        mNextButton.setFocusable(nextEnabled);
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // Errors are shown only when the field loses focus, checked in this order: an invalid
        // character, then a blank field, then a name validateUsername cannot turn into a full
        // username. A valid name clears any earlier error.
        if (v == mUsernameEdit && !hasFocus) {
            if (mUsernameError) {
                mUsernameEdit.setError(getString(R.string.invalid_login_character));
            } else {
                String username = mUsernameEdit.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    mUsernameEdit.setError(getString(R.string.field_cant_be_blank));
                } else {
                    String fullUsername = validateUsername(username);
                    if (fullUsername != null) {
                        mUsernameEdit.setError(null);
                    } else {
                        mUsernameEdit.setError(getString(R.string.invalid_username));
                    }
                }
            }
        }
    }


    public void onClick(View v) {
        if (v == mSpinner) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Preselects the current position, and this activity receives the choice through
            // onClick(DialogInterface, int).
            builder.setSingleChoiceItems(mSuggestionsAdapter, mCurrentSuggestionPosition, this);
            builder.show();
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        // Recording the picked text here is what lets start() skip the availability check if the
        // user leaves it unchanged.
        mCurrentSuggestion = mSuggestionsAdapter.getItem(which);
        mCurrentSuggestionPosition = which;
        mUsernameEdit.setText(mCurrentSuggestion);
        mSpinner.setText(mCurrentSuggestion);
        mUsernameEdit.setError(null);
        // The state update runs after the dialog closes, because setting the text resets the error
        // flag through the filter and may re-enable Next.
        dialog.cancel();
        updateWidgetState();
    }
}
