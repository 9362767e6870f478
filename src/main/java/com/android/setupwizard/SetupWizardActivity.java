/*
 * Runs the welcome screen of first-run setup and drives the steps that follow it. Tapping the logo
 * works only once old accounts are cleared and a telephony service is reachable; it then launches
 * CDMA activation, or the tutorial followed by account selection. A successful account result
 * merges the returned user data and starts CloseAndLaunchActivity. Tutorial and account results
 * come back through onActivityResult under the two request codes, while activation returns through
 * onResume or through a new intent carrying "ota_user_skipped". A hand animation loops through
 * mHandler while a SIM is present, and is stopped on pause, on SIM loss and on the logo tap.
 */
package com.android.setupwizard;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.google.android.googleapps.IGoogleLoginService;

import java.util.HashMap;

public class SetupWizardActivity extends BaseActivity
    implements View.OnClickListener {
    private static final String LOGTAG = "SetupWizard";
    private Handler mHandler = new Handler();
    private TextView mWelcomeTitle;
    protected View mAndroidLogo;
    private TextView mAndroidAgreement;
    private ImageView mHandImage;
    private AnimationSet mHandAnimation;
    private AnimationDrawable mClickAnimation;
    protected View mEmergencyCallButton;
    /**
     * Gates the logo tap. It becomes true in onCreate when the device is already provisioned or
     * this is not the home activity, or in onGlsConnected after the old accounts are deleted.
     */
    private boolean mClearAccountsDone = false;
    protected boolean mOverrideExit;
    protected View mChangeLanguageButton;
    /**
     * Read once when the class loads. When true, the logo tap takes the activation path even if
     * the phone reports that no provisioning is needed.
     */
    private static boolean mForceCdma = SystemProperties.getBoolean("setupwizard.force_cdma", false);
    /**
     * Set after the activation screen starts, and kept across instance-state saves, so that
     * onResume knows to check whether activation has finished.
     */
    private boolean mDoingCdmaProvisioning = false;
    /**
     * Cached by getTelephonyInterface; it stays null until the "phone" service is found.
     */
    private ITelephony mTelephonyInterface = null;
    /**
     * Set by a new intent carrying "ota_user_skipped" (the activation screen's skip pending
     * intent), and cleared each time activation is launched.
     */
    private boolean mOtaUserSkipped;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A skip from the activation screen only records the flag and keeps the old intent; the
        // following onResume moves on to the tutorial.
        if (intent.hasExtra("ota_user_skipped")) {
            mOtaUserSkipped = true;
            return; // We don't need any further initialization.
        }
        setIntent(intent);

        // Check for a completion notification and, if found, exit immediately.
        // RESULT_OK means the user completed setup, RESULT_FIRST_USER means
        // the user skipped it.  In both cases we're done.
        if (intent.hasExtra("completed")) {
            boolean completed = intent.getBooleanExtra("completed", false);
            if (LOCAL_LOGV) Log.v(LOGTAG, "SetupWizard completion detected, completed=" + completed);

            // RESULT_FIRST_USER signals a skip, so the caller can tell it apart from RESULT_OK.
            setResult(completed ? RESULT_OK : RESULT_FIRST_USER);
            super.finish();
        }
    }

    /**
     * These codes separate the tutorial result from the account result in onActivityResult.
     */
    private static final int REQUEST_CODE_TUTORIAL = 10001;
    private static final int REQUEST_CODE_ACCOUNT_SETUP = 10002;

    /**
     * Launches account selection with skipping allowed and the first-run flag set; its result
     * arrives under REQUEST_CODE_ACCOUNT_SETUP.
     */
    private void startAccountsSetup() {
        if (LOCAL_LOGV) {
            Log.v(LOGTAG, "Starting accounts setup");
        }
        // Start Accounts Setup
        Intent accountsetup = new Intent("com.google.android.accounts.ChooseAccount");
        accountsetup.putExtra("allowSkip", true);
        accountsetup.putExtra("firstRun", true);
        startActivityForResult(accountsetup, REQUEST_CODE_ACCOUNT_SETUP);
    }

    /**
     * Picks the step after the welcome screen. A non-null "testMode" entry in mUserData, or a
     * tutorial that cannot be found, goes straight to account setup. Otherwise the tutorial runs
     * with isSetupWizard and allowSkip set, and its result comes back under REQUEST_CODE_TUTORIAL.
     */
    private void showTutorialOrNext() {
        if (mUserData.get("testMode") != null) {
            // Skip tutorial if in test mode.
            startAccountsSetup();
        } else {
            Intent tutIntent = new Intent("android.intent.action.SYSTEM_TUTORIAL").putExtra("isSetupWizard", true);
            tutIntent.putExtra("bodyMessage",
                               getText(R.string.tutorial_intro_message_setupwizard));
            tutIntent.putExtra("allowSkip", true);
            try {
                startActivityForResult(tutIntent, REQUEST_CODE_TUTORIAL);
            } catch (ActivityNotFoundException e) {
                Log.w(LOGTAG, "Tutorial not found, action = " + tutIntent.getAction());
                // If the tutorial isn't found then skip it.
                startAccountsSetup();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The tutorial's result code is not checked, so finishing it and skipping it both
            // continue to accounts.
            case REQUEST_CODE_TUTORIAL:
                if (LOCAL_LOGV) Log.v(LOGTAG, "Tutorial completed, starting accounts setup");
                startAccountsSetup();
                break;

            case REQUEST_CODE_ACCOUNT_SETUP:
                // Only RESULT_OK or RESULT_FIRST_USER continue; any other result, such as a
                // cancel, leaves the user on the welcome screen.
                if (resultCode != RESULT_OK && resultCode != RESULT_FIRST_USER) {
                    break;
                }
                if (LOCAL_LOGV) Log.v(LOGTAG, "Account Setup complete");
                // Make sure that the data from account setup is added
                // to the data set for this activity so that it is saved.
                HashMap<String,Object> chooseAccountData =
                        (HashMap<String,Object>) data.getSerializableExtra("mUserData");
                mUserData.putAll(chooseAccountData);

                // Started without a result request, so nothing comes back to this activity from
                // it.
                Intent i = new Intent(this, CloseAndLaunchActivity.class);
                startActivity(i);
                break;

            default:
                if (LOCAL_LOGV) {
                    Log.v(LOGTAG,
                          "SetupWizardActivity - Unknown request code: " + requestCode);
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Looks up the "phone" service and caches the stub. While the service is not yet registered
     * this returns null, and each later call tries the lookup again, so callers must handle null.
     */
    private ITelephony getTelephonyInterface() {
        if (mTelephonyInterface == null) {
            IBinder b = ServiceManager.checkService("phone");
            mTelephonyInterface = ITelephony.Stub.asInterface(b);
        }
        return mTelephonyInterface;
    }

    public void onClick(View v) {
        if (v == mAndroidLogo) {
            // During asynchronous cleanup steps we don't allow users
            // to continue until that's done.
            if (!mClearAccountsDone) {
                Log.w(LOGTAG, "Not continuing because we're waiting for GLS to finish " +
                        "clearing the old accounts");
                return;
            }

            // Shouldn't have broken out of the setup wizard if we can't make calls
            // so don't make it so we do.
            if (getTelephonyInterface() == null) {            
                Log.w(LOGTAG, "Ignoring touch event because phone interface was null");
                return;
            }
            // Stops the hand animation and any pending restart before leaving the welcome screen.
            stopAnimating();
            mHandImage.setVisibility(View.GONE);
            // Redraw so the hidden hand doesn't stay drawn over the controls.
            getActivityContentView().invalidate();
            // Activation takes priority. The tutorial starts here only when activation was not
            // launched; otherwise onResume starts it after activation ends.
            if (!maybeDoCdmaProvisioning()) {
                showTutorialOrNext();
            }
        } else if (v == mEmergencyCallButton) {
            placeEmergencyCall();
        } else if (v == mChangeLanguageButton) {
            changeLanguage();
        }
    }

    /**
     * Returns true only when the activation screen was actually started. A remote failure or a
     * missing activation activity returns false, so the caller falls through to the tutorial.
     * Example: with needsOtaServiceProvisioning false and force_cdma false the result is false;
     * with force_cdma true the screen is launched anyway. The caller has already checked that the
     * telephony interface is non-null.
     */
    private boolean maybeDoCdmaProvisioning() {
        boolean needsProvisioning = false;
        try {
            needsProvisioning = getTelephonyInterface().needsOtaServiceProvisioning();
        } catch (RemoteException e) {
            return false;
        }

        if (needsProvisioning || mForceCdma) {
            Log.v(LOGTAG, "CDMA Phone needs provisioning");
            try {
                Intent intent = new Intent("com.android.phone.InCallScreen.SHOW_ACTIVATION");
                mOtaUserSkipped = false;

                // Add extra: ota_user_skip_pending_intent
                Intent newIntent = new Intent(this, getClass());
                newIntent.putExtra("ota_user_skipped", 0);
                PendingIntent pending_intent = PendingIntent.getActivity(this, 0, newIntent, 0);
                intent.putExtra("ota_user_skip_pending_intent", pending_intent);

                startActivity(intent);
                // Set only after startActivity succeeds, so a missing activity leaves the
                // activation check in onResume switched off.
                mDoingCdmaProvisioning = true;
                return true;
            } catch (ActivityNotFoundException ex) {
                Log.w(LOGTAG, "Can't provision CDMA phone: activity not found " + ex);
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // We don't do anything in this activity if we're not running on a
        // REQUIRED or OPTIONAL build.
        if (!mOverrideExit
                && (getMode() == Mode.DISABLED
                || getMode() == Mode.EMULATOR)) {
            onSetupComplete(false);
        } else {
            // A null DEVICE_PROVISIONED means first boot. Otherwise, on a fresh start with no
            // saved state, the flag is reset to 0 so that the device counts as unprovisioned while
            // the wizard runs.
            boolean firstBoot = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.DEVICE_PROVISIONED) == null;
            if (!firstBoot && icicle == null) {
                if (LOCAL_LOGV) {
                    Log.v(LOGTAG, "Resetting DEVICE_PROVISIONED FLAG to 0\n");
                }
                Settings.Secure.putInt(getContentResolver(),
                        Settings.Secure.DEVICE_PROVISIONED, 0);
            }

            initViews();
            disableNotifications();
            
            // Reread after the possible reset, so it can be true only on a restore where the flag
            // is already nonzero. Otherwise account clearing is waived only when this is not the
            // home activity, and onGlsConnected must clear the accounts before the logo responds.
            boolean deviceProvisioned = Settings.Secure.getInt(getContentResolver(),
                    Settings.Secure.DEVICE_PROVISIONED, 0) != 0;

            if (deviceProvisioned || !isHomeActivity()) {
                mClearAccountsDone = true;
            }
        }

        // Test mode simulates a logo tap right away; the tap still waits on mClearAccountsDone and
        // on the telephony check.
        if (mUserData.get("testMode") != null) {
            onClick(mAndroidLogo);
        }
    }

    @Override
    public void onGlsConnected(IGoogleLoginService gls) {
        super.onGlsConnected(gls);
        try {
            // Deletes every existing account once per instance while re-provisioning, using the
            // same mode test as onCreate. If the remote call fails, mClearAccountsDone stays false
            // and the logo keeps refusing taps.
            if (!mClearAccountsDone && getMode() != Mode.DISABLED
                    && getMode() != Mode.EMULATOR) {
                // If the device is being re-provisioned then we need to
                // remove the existing accounts
                gls.deleteAllAccounts();
                mClearAccountsDone = true;
            }
        } catch (RemoteException e) {
            Log.e(LOGTAG, "GLS died.  There might be spurious accounts.", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here also removes the pending restart; onResume schedules the hand again.
        stopAnimating();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the activation flag so that a recreated activity still checks for completion
        // when it resumes.
        mDoingCdmaProvisioning = savedInstanceState.getBoolean("doingCdmaProvisioning");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("doingCdmaProvisioning", mDoingCdmaProvisioning);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAnyKeyboard();
        try {
            if (mDoingCdmaProvisioning) {
                ITelephony phone = getTelephonyInterface();
                // Returning from activation: a skip, or a phone that no longer needs provisioning,
                // clears the flag and continues to the tutorial without restarting the hand.
                // Otherwise the flag stays set for the next resume. A RemoteException falls
                // through to the animation setup below.
                if (mOtaUserSkipped ||
                    (phone != null && !phone.needsOtaServiceProvisioning())) {
                    mDoingCdmaProvisioning = false;
                    showTutorialOrNext();
                    return;
                } else if (phone == null) {
                    Log.w(LOGTAG, "onResume() called before phone was ready");
                }
            }
        } catch (RemoteException e) {
            // Do nothing.
        }

        // The hand starts hidden and its first run is posted one second later, only when a SIM is
        // present. Each finished run reposts itself after three seconds through the animation
        // listener set in initViews.
        if (mHandImage != null) {
            mHandImage.setVisibility(View.GONE);

            if (isSimPresent()) {
                mHandler.postDelayed(mStartAnimRunnable, 1000);
            }
        }
    }

    @Override
    protected void onSimStateChanged(Intent intent) {
        super.onSimStateChanged(intent);
        // Only SIM removal is handled here; this override does not restart the hand when a SIM
        // appears.
        if (!isSimPresent()) {
            stopAnimating();
        }
    }
    
    /**
     * Removes the pending start first so that a queued runnable cannot undo the stop. It then
     * clears and hides the hand and passes the click frame animation to stopAnimation.
     */
    private void stopAnimating() {
        mHandler.removeCallbacks(mStartAnimRunnable);

        if (mHandImage != null) {
            mHandImage.clearAnimation();
            mHandImage.setVisibility(View.GONE);
        }
        stopAnimation(mClickAnimation);
    }

    /**
     * Starts one hand run; invalidating the content view redraws the screen at once.
     */
    private Runnable mStartAnimRunnable = new Runnable() {
                public void run() {
                    startAnimating();
                    View v = getActivityContentView();
                    if (v != null) {
                        // Invalidate so the hand renders right away and
                        // doesn't stay drawn over the controls.
                        v.invalidate();
                    }
                }
    };

    private void startAnimating() {
        if (mHandImage != null) {
            mHandImage.startAnimation(mHandAnimation);
        }
    }

    @Override
    protected void onKeyboardClosed() {
        super.onKeyboardClosed();
        stopAnimating();
        startAnimating();
    }

    @Override
    protected void onKeyboardOpened() {
        super.onKeyboardOpened();
        stopAnimating();
        startAnimating();
    }
    
    /**
     * Inflates and wires the welcome layout only when no content view is attached yet.
     */
    private void initViews() {
        if (getActivityContentView() == null) {
            View mainView = getLayoutInflater().inflate(R.layout.welcome_activity, null);
            addContentView(mainView);

            mWelcomeTitle = (TextView) mainView.findViewById(R.id.welcome_title);
            mWelcomeTitle.setText(getStringWithDeviceName(R.string.welcome_message));

            mAndroidLogo = mainView.findViewById(R.id.android_logo);
            mAndroidLogo.setOnClickListener(this);

            // Outside REQUIRED mode, the agreement text is given clickable links but left hidden.
            if (getMode() != Mode.REQUIRED) {
                mAndroidAgreement = (TextView) findViewById(R.id.android_agreement);
                mAndroidAgreement.setAutoLinkMask(Linkify.ALL);
                CharSequence msg = LinkSpan.linkify(this, R.string.delayed_gaia_agreement);
                mAndroidAgreement.setText(msg);
                mAndroidAgreement.setMovementMethod(LinkMovementMethod.getInstance());
                mAndroidAgreement.setVisibility(View.GONE);
            }

            mEmergencyCallButton = mainView.findViewById(R.id.welcome_emergency_dial);
            mEmergencyCallButton.setOnClickListener(this);

            mChangeLanguageButton = mainView.findViewById(R.id.welcome_change_language);
            mChangeLanguageButton.setOnClickListener(this);
            // The language button is shown only when the assets offer more than one locale;
            // otherwise it keeps the visibility set in the layout.
            boolean languageConfigurable = getAssets().getLocales().length > 1;
            if (languageConfigurable) {
                mChangeLanguageButton.setVisibility(View.VISIBLE);
            }

            mHandImage = (ImageView) findViewById(R.id.the_hand);
            mHandImage.setBackgroundResource(R.drawable.hand_anim);
            // The background set just above is the frame animation that plays as a click each time
            // a hand movement ends.
            mClickAnimation = (AnimationDrawable) mHandImage.getBackground();
            mHandAnimation = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.hand);
            // Filling before and after holds the hand at its start pose before a run and at its
            // end pose afterwards. A repeat count of zero gives one pass per start.
            mHandAnimation.setFillBefore(true);
            mHandAnimation.setFillAfter(true);
            mHandAnimation.setRepeatCount(0);
            // The listener sits on the first child animation. When that child ends it plays the
            // click and schedules the next run three seconds later, so the hand loops until
            // stopAnimating removes the pending runnable.
            mHandAnimation.getAnimations().get(0).setAnimationListener(
                new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            if (mClickAnimation != null) {
                                mClickAnimation.run();
                            }
                            mHandler.postDelayed(mStartAnimRunnable, 3000);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                            // The hand becomes visible only when a run begins, since onResume and
                            // stopAnimating hide it.
                            if (mHandImage.getVisibility() != View.VISIBLE) {
                                mHandImage.setVisibility(View.VISIBLE);
                            }
                        }

                    }
            );
        }
    }
}
