/*
 * Offers to reactivate a deleted account. onCreate adds the layout, fills the title, buttons and a
 * message naming OLD_USERNAME, and asks for a keyboard. start copies that username into USERNAME
 * and launches ReactivateAccountTask, so initViews must run before start for mOldUsername to be
 * set.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class ReactivateAccountActivity extends BaseActivity {
    private View mBackButton;
    private TextView mTitle;
    private TextView mMessageLabel;
    private View mNextButton;
    private String mOldUsername;
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addContentView(R.layout.reactivate_account_activity);
        initViews();
        requestAnyKeyboard();
    }

    protected void initViews() {
        mTitle = (TextView) findViewById(R.id.reactivate_title);
        mTitle.setText(getStringWithDeviceName(R.string.welcome_message));

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        // Substitute the old username into the message
        CharSequence msg = getText(R.string.reactivate_account_message);
        mOldUsername = (String) mUserData.get(BackendStub.Key.OLD_USERNAME.getWire());
        // expandTemplate puts the old username into the message template in place of its first
        // placeholder.
        msg = TextUtils.expandTemplate(msg, mOldUsername);
        mMessageLabel = (TextView) findViewById(R.id.reactivate_message);
        mMessageLabel.setText(msg);
    }

    @Override
    public void start() {
        super.start();
        // USERNAME is the field the task and LoginActivityTask.onDestroy read, so it must be set
        // before the task starts.
        mUserData.put(BackendStub.Key.USERNAME.getWire(), mOldUsername);
        startActivity(new Intent(this, ReactivateAccountTask.class));
    }
}
