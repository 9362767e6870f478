/*
 * Shared behaviour of the tutorial screens. It binds the next, back and skip buttons where a
 * layout has them, and reads isSetupWizard and allowSkip from the intent. Next starts the
 * following screen from getNextActivity; after the last screen it sends TutorialActivity a
 * completed flag with FLAG_ACTIVITY_CLEAR_TOP. Back and skip just finish. Both flags are saved and
 * restored with instance state.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class TutorialBaseActivity extends NetworkMonitoringActivity
        implements View.OnClickListener {

    private Button mNextButton;
    private Button mBackButton;
    private Button mSkipButton;
    boolean mIsSetupWizard = false;
    private boolean mAllowSkip = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent i = getIntent();
        mIsSetupWizard = i.getBooleanExtra("isSetupWizard", false);
        mAllowSkip = i.getBooleanExtra("allowSkip", false);
        
        mNextButton = (Button) findViewById(R.id.next_button);
        // Each button may be absent from a given screen's layout, so each lookup is null-checked.
        if (mNextButton != null) {
            mNextButton.setOnClickListener(this);
        }
        mBackButton = (Button) findViewById(R.id.back_button);
        if (mBackButton != null) {
            mBackButton.setOnClickListener(this);
        }
        mSkipButton = (Button) findViewById(R.id.skip_button);
        if (mSkipButton != null) {
            mSkipButton.setOnClickListener(this);
            // INVISIBLE rather than GONE keeps the skip button's space in the layout.
            mSkipButton.setVisibility(mAllowSkip ? View.VISIBLE : View.INVISIBLE);
        }

        // If this is the last tutorial activity then change the next button label
        // from "Next" to "Done"
        if (getNextActivity() == null) {
            if (mNextButton != null && !mIsSetupWizard) {
                mNextButton.setText(R.string.done_button_label_in_tutorial);
            }
        }
    }

    public void onClick(View v) {
        if (v == mNextButton) {
            doNextButton();
        } else if (v == mBackButton) {
            doBackButton();
        } else if (v == mSkipButton) {
            doSkipButton();
        }
    }

    protected void doBackButton() {
        finish();
    }

    protected void doSkipButton() {
        finish();
    }

    /**
     * Fixed chain: TutorialActivity leads to ImeTutorialActivity, which leads to
     * AccountTutorialActivity only during setup. Any other screen, or ImeTutorialActivity outside
     * setup, is the last one and returns null.
     */
    protected Class<?> getNextActivity() {
        Class<?> nextActivity = null;
        if (this instanceof TutorialActivity) {
            nextActivity = ImeTutorialActivity.class;
        } else if (this instanceof ImeTutorialActivity && mIsSetupWizard) {
            nextActivity = AccountTutorialActivity.class;
        }
        return nextActivity;
    }

    protected Intent createNextIntent() {
        Intent intent = null;
        Class<?> nextActivity = getNextActivity();
        if (nextActivity != null) {
            intent = new Intent(this, nextActivity);
            // isSetupWizard is forwarded only when true. allowSkip is never forwarded, so the skip
            // button stays hidden on later screens.
            if (mIsSetupWizard) {
                intent.putExtra("isSetupWizard", mIsSetupWizard);
            }
        } else {
            if (LOCAL_LOGV) {
                Log.w("Tutorial", "TutorialBaseActivity.createNextIntent - nextActivity was null");
            }
        }
        return intent;
    }
    
    protected void doNextButton() {
        Intent intent = createNextIntent();
        if (intent != null) {
            startActivity(intent);
        } else {
            // If we're at the last Activity then tell the TutorialActivity that we're done.
            Intent i = new Intent(this, TutorialActivity.class);
            i.putExtra("com.google.android.tutorial.completed", true);
            // CLEAR_TOP removes the tutorial screens above TutorialActivity. Its onNewIntent
            // checks the completed flag and finishes with RESULT_OK.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these values replace the intent's values, but the Done label
        // chosen in onCreate used the intent's isSetupWizard.
        mIsSetupWizard = savedInstanceState.getBoolean("isSetupWizard");
        mAllowSkip = savedInstanceState.getBoolean("allowSkip");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("allowSkip", mAllowSkip);
        outState.putBoolean("isSetupWizard", mIsSetupWizard);
    }

    /**
     * Fills the template's ^1 placeholder with the device model, falling back to the default name
     * string when the model is empty.
     */
    protected String getStringWithDeviceName(int resId) {
        String deviceDescription = Build.MODEL;
        if (TextUtils.isEmpty(deviceDescription)) {
            deviceDescription = getString(R.string.default_device_name);
        }
        CharSequence msg = TextUtils.expandTemplate(getText(resId), deviceDescription);
        return msg.toString();
    }
}
