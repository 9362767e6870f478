/*
 * Lets the user confirm a first and last name, prefilled from the shared user data. On Next it
 * stores both back and opens ChoosePasswordActivity. Both fields share this activity's text and
 * focus listeners, and updateWidgetState enables Next only when both names are non-empty and
 * contain a printable character.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Confirms the first and last name of a new account made for an outside address, before the
 * password is chosen.
 */
public class VerifyProfileActivity extends BaseActivity implements View.OnFocusChangeListener {

    private EditText mFirstNameEdit;
    private EditText mLastNameEdit;
    private View mNextButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addContentView(R.layout.verify_profile_activity);
        mFirstNameEdit = (EditText) findViewById(R.id.first_name_edit);
        mLastNameEdit = (EditText) findViewById(R.id.last_name_edit);
        for (EditText edit : new EditText[] { mFirstNameEdit, mLastNameEdit }) {
            edit.addTextChangedListener(this);
            edit.setOnFocusChangeListener(this);
        }
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        // The names are loaded before updateWidgetState runs, so Next starts enabled when both
        // stored names already pass the check.
        mFirstNameEdit.setText((String) mUserData.get(BackendStub.Key.FIRST_NAME.getWire()));
        mLastNameEdit.setText((String) mUserData.get(BackendStub.Key.LAST_NAME.getWire()));
        setBackButton(findViewById(R.id.back_button));
        updateWidgetState();
        requestAnyKeyboard();
    }

    @Override
    public void start() {
        super.start();
        mUserData.put(BackendStub.Key.FIRST_NAME.getWire(), mFirstNameEdit.getText().toString());
        mUserData.put(BackendStub.Key.LAST_NAME.getWire(), mLastNameEdit.getText().toString());
        startActivity(new Intent(this, ChoosePasswordActivity.class));
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && (v == mFirstNameEdit || v == mLastNameEdit)) {
            // An empty field gets no error here, while Next stays disabled. A field of only
            // spaces, such as "  ", gets cant_be_blank. Valid text clears an earlier error by
            // passing null.
            CharSequence name = ((EditText) v).getText();
            // As in CreateAccountActivity, only text with no graphic character is flagged.
            boolean blank = !(TextUtils.isEmpty(name) || TextUtils.isGraphic(name));
            ((EditText) v).setError(blank ? getString(R.string.cant_be_blank) : null);
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        CharSequence firstName = mFirstNameEdit.getText();
        CharSequence lastName = mLastNameEdit.getText();
        // For example, "Ann" and "Lee" enable Next. "Ann" with a last name of only spaces does
        // not, since that name has no printable character.
        boolean enabled = !TextUtils.isEmpty(firstName) && TextUtils.isGraphic(firstName)
                && !TextUtils.isEmpty(lastName) && TextUtils.isGraphic(lastName);
        mNextButton.setEnabled(enabled);
        mNextButton.setFocusable(enabled);
    }
}
