/*
 * Shows the username-choice screen reached when login reports that the account has no Gmail,
 * reusing SuggestUsernameActivity with its own layout. initViews extends the parent's setup by
 * putting the external username into the label and setting a clickable agreement text.
 */
package com.android.setupwizard;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Activity for choosing a username given a list of suggestions.
 */
public class NonGmailCreateActivity extends SuggestUsernameActivity {
    private TextView mUsernameLabel;
    private String mExternalUsername;
    private TextView mAgreementTextView;

    /**
     * Always false here, so the mock branch in onCreate never runs.
     */
    private boolean LDEBUG = false;

    @Override
    public void onCreate(Bundle icicle) {
        // Mock!
        if (LDEBUG) {
            // The mock data is placed before super.onCreate so it is already there while the
            // parent sets up the screen.
            mUserData.put(BackendStub.Key.EXTERNAL_USERNAME.getWire(), "someone@mail.example");
            mUserData.put(BackendStub.Key.SUGGESTIONS.getWire(), new String[] {
                    "first@mail.example", "second@mail.example"
            });
        }
        super.onCreate(icicle);
    }

    protected int getContentView() {
        return R.layout.non_gmail_create;
    }

    protected void initViews() {
        super.initViews();
        // LoginActivityTask fills EXTERNAL_USERNAME when it gets a NO_GMAIL reply.
        mExternalUsername = (String) mUserData.get(BackendStub.Key.EXTERNAL_USERNAME.getWire());
        mUsernameLabel = (TextView) findViewById(R.id.doesnt_use_gmail_label);
        // If the name is empty or the label is missing from the layout, the label keeps its text
        // from the layout.
        if (!TextUtils.isEmpty(mExternalUsername) && mUsernameLabel != null) {
            CharSequence msg = TextUtils.expandTemplate(getString(R.string
                    .doesnt_use_gmail), mExternalUsername);
            mUsernameLabel.setText(msg);
        }
        mAgreementTextView = (TextView) findViewById(R.id.agreement_label);
        if (mAgreementTextView != null) {
            CharSequence msg = BaseActivity.LinkSpan.linkify(this,
                    R.string.create_account_agreement);
            mAgreementTextView.setText(msg);
            // The movement method is needed for the links made by linkify to respond to taps.
            mAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
