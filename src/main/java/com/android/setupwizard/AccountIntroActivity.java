/*
 * Shows an account intro screen whose Next button opens ChooseAccountActivity. The screen stays
 * open until an intent with a "completed" extra is delivered to the running activity, and then
 * closes with a result. The result is RESULT_OK or RESULT_FIRST_USER, and in both cases the shared
 * mUserData is sent back in the result intent. An optional message from the launching intent is
 * shown only when it is non-empty.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class AccountIntroActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SetupWizard";
    private static final boolean LDEBUG = true;

    private static final String COMPLETED = "completed";

    private TextView mCommonMessage;
    private TextView mOptionalMessage;
    private View mNextButton;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls see the new extras instead of
        // the ones from launch.
        setIntent(intent);
        if (intent.hasExtra(COMPLETED)) {
            boolean completed = intent.getBooleanExtra(COMPLETED, false);
            if (LDEBUG) {
                Log.v(TAG, "SetupWizard completion detected, completed=" + completed);
            }
            // Calls the superclass methods directly because this class's finish() override would
            // otherwise reset the result to RESULT_FIRST_USER and discard completed=true.
            super.setResult(completed ? RESULT_OK : RESULT_FIRST_USER,
                    new Intent().putExtra("mUserData", mUserData));
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestAnyKeyboard();
        initView();
        overrideAllowBackHardkey();
    }

    private void initView() {
        addContentView(R.layout.account_intro_activity);
        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        mCommonMessage = (TextView) findViewById(R.id.common_message);
        mOptionalMessage = (TextView) findViewById(R.id.optional_message);
        CharSequence message = getIntent().getCharSequenceExtra("optional_message");
        if (TextUtils.isEmpty(message)) {
            mOptionalMessage.setVisibility(View.GONE);
        } else {
            mOptionalMessage.setText(message);
            mOptionalMessage.setVisibility(View.VISIBLE);
        }
        // In bootstrap mode the common message keeps the text set by the layout.
        if (!isBootstrapMode()) {
            mCommonMessage.setText(R.string.add_account_message);
        }
    }

    public void onClick(View v) {
        Intent intent = new Intent(this, ChooseAccountActivity.class);
        startActivity(intent);
    }

    /**
     * Any close other than the completion path in onNewIntent, for example the back key, reports
     * RESULT_FIRST_USER together with the current mUserData.
     */
    @Override
    public void finish() {
        setResult(RESULT_FIRST_USER, new Intent().putExtra("mUserData", mUserData));
        super.finish();
    }
}
