/*
 * Closes out setup by saving the login data once the Google login service connects, then stepping
 * through a small state machine: an optional date/time step, a lock-pattern step, then completion.
 * `tryLaunch()` drives every transition and is called from `onCreate`, `onGlsConnected` and
 * `onActivityResult`. It does nothing until `mLoginDataSaved` is true. Launches that are not the
 * home activity start in `DONE`, so they complete as soon as the data is saved.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.googleapps.IGoogleLoginService;
import com.google.android.googleapps.LoginData;

public class CloseAndLaunchActivity extends BaseActivity {
    private static final String TAG = "SetupWizard";
    /**
     * The states advance strictly in declaration order, and `tryLaunch()` moves at most one step
     * per external event, except where cases fall through.
     */
    private enum State { START, SETTING_DATE, CONFIGURING_LOCKPATTERN, DONE }
    private TextView mPrimaryMessage;
    private View mNextButton;
    private boolean mLoginDataSaved = false;
    private State mState = State.START;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setPersistent(true);
        addContentView(R.layout.close_and_launch_activity);
        mPrimaryMessage = (TextView)findViewById(R.id.primary_message_label);
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true /* setActionListener */);
        final String primaryMessage = getIntent().getStringExtra("primaryMessage");
        if (!TextUtils.isEmpty(primaryMessage)) {
            mPrimaryMessage.setText(primaryMessage);
        }

        // On recreation `mState` keeps its field default `START`, and no launch happens here; the
        // GLS callback or an activity result resumes the flow.
        if (icicle == null) {
            if (isHomeActivity()) {
                mState = State.START;
            } else {
                // set to a completed state. This will cause onSetupComplete() to be called
                mState = State.DONE;
            }
            tryLaunch();
        }
    }

    @Override
    public void onGlsConnected(IGoogleLoginService gls) {
        super.onGlsConnected(gls);
        final LoginData loginData =
                getIntent().getParcelableExtra("loginData");
        try {
            // `mLoginDataSaved` becomes true even when nothing is saved, because the flag gates
            // launching rather than recording that a save took place.
            if (!mLoginDataSaved && isNewAccount) {
                gls.saveNewAccount(loginData);
                if (LOCAL_LOGV) Log.v(TAG, "Account info saved");
            } else {
                // login data is useable, but let's not save, just launch
                if (LOCAL_LOGV) Log.v(TAG, "Not saving account info");
            }
            mLoginDataSaved = true;
            // Now that accounts were saved, we may be able to do the next step
            tryLaunch();
        } catch (RemoteException rex) {
            // When saving fails, `mLoginDataSaved` stays false, so later `tryLaunch()` calls do
            // nothing.
            Log.e(TAG, "GLS died. Account not saved");
        }
    }

    private void tryLaunch() {
        if (LOCAL_LOGV) Log.v(TAG, "CloseAndLaunchActivity.tryLaunch");
        if (mLoginDataSaved) {
            // Trace: `START` opens date settings and waits. Their result calls `tryLaunch` again
            // and moves to `CONFIGURING_LOCKPATTERN`, whose synthetic result then falls from
            // `CONFIGURING_LOCKPATTERN` into `DONE` and `onSetupComplete(true)`.
            switch (mState) {
                case START:
                    if (maybeOpenDateTimeSettings(false)) {
                        mState = State.SETTING_DATE;
                        // Can't continue until we hear back from 
                        // the settings activity.
                        mNextButton.setEnabled(false);
                        return;
                    }
                    /* Otherwise fall through */
                case SETTING_DATE:
                    mState = State.CONFIGURING_LOCKPATTERN;
                    startChooseLockPatternActivity();
                    break;
                case CONFIGURING_LOCKPATTERN:
                    mState = State.DONE;
                    /* Otherwise fall through */
                case DONE:
                    onSetupComplete(true);
                    break;
            }
        }
    }

    private void startChooseLockPatternActivity() {
        mNextButton.setEnabled(false);
        // No activity is started; calling `onActivityResult` directly with code 3 re-enters
        // `tryLaunch()` at once, which moves the state on to completion.
        onActivityResult(3, RESULT_OK, new Intent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This undoes the disabling done while waiting for a child step, for every request code
        // including unknown ones.
        mNextButton.setEnabled(true);
        switch (requestCode)  {
            case 2:
            // Each of these codes advances the state machine; any other code goes to the
            // superclass and is logged with a stack trace.
            case 3:
            case 5:
            case 7:
            case 8:
                tryLaunch();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                Log.e(TAG, "Unknown activity result " + requestCode, new RuntimeException());
                break;
        }
    }
}
