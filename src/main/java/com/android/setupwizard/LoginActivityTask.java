/*
 * Runs the sign-in step of setup and, on success, saves the account through the login service and
 * optionally restores a backup before finishing. start clears the external credential fields and
 * dispatches LOGIN; a success reply with what 1 builds mFinishIntent and picks one of two
 * Runnables run through runWithGls. The restore path waits for the Android ID on a worker thread,
 * opens a RestoreSession, and lets mRestoreObserver drive it to the end. Every finishing path ends
 * in mPerformFinish, posted to mHandler when it starts off the UI thread. Server-side refusals
 * send the user to NonGmailCreateActivity or ReactivateAccountActivity, or show an error.
 */
package com.android.setupwizard;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.RestoreSession;
import android.app.backup.RestoreSet;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.google.android.googleapps.IGoogleLoginService;
import com.google.android.googleapps.LoginData;

public class LoginActivityTask extends BackgroundTask implements View.OnClickListener {
    /**
     * Built only in the success reply and read by mPerformFinish, so it must be set before any
     * path can run the finish; it carries the messages and loginData on to CloseAndLaunchActivity.
     */
    Intent mFinishIntent;
    LoginData mLoginData;
    /**
     * Becomes true only after saveNewAccount returns without a RemoteException; onDestroy uses it
     * to decide whether to delete the account named by USERNAME.
     */
    boolean mAccountSaved;

    /**
     * Bound to the looper of the thread that builds the activity, so Runnables posted from the
     * worker thread or from restore callbacks run on that thread.
     */
    Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setSimpleMessage(R.string.now_signing_in);

    }

    @Override
    protected void onDestroy() {
        // If we've not successfully created the account, try to suppress the
        // account.
        // This handles the case where the user hits the BACK button while the
        // account
        // is being created.
        if (!mAccountSaved) {
            IGoogleLoginService gls = getGls();
            if (gls != null) {
                try {
                    // USERNAME comes from the shared mUserData; a null or empty name means there
                    // is no account to delete.
                    String userName = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
                    if (userName != null && userName.length() > 0) {
                        gls.deleteOneAccount(userName);
                    }
                } catch (RemoteException ex) {
                    Log.e("SetupWizard", "GoogleLoginService died!", ex);
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void start() {
        super.start();
        // The NO_GMAIL reply below copies credentials into these fields, so they are reset here
        // before each login starts; FLAGS goes back to 0.
        mUserData.put(BackendStub.Key.EXTERNAL_USERNAME.getWire(), null);
        mUserData.put(BackendStub.Key.EXTERNAL_PASSWORD.getWire(), null);
        mUserData.put(BackendStub.Key.EXTERNAL_FLAGS.getWire(), 0);
        // The reply handlers below treat msg.what 1 as the reply to this login.
        dispatchAction(Action.LOGIN);
    }

    @Override
    protected void onReplySuccess(BackendStub.Status status, Message msg) {
        switch (msg.what) {
            case 1:
                // Login successful. Show confirmation and store the login data.
                // Prevent cancel and back
                mCancelable = false;
                // Back and cancel are both shut off, so the user cannot leave while the account is
                // being saved, which would make onDestroy delete it.
                mCancelButton.setEnabled(false);
                mAllowBackHardKey = false;

                // Store as part of struct
                mLoginData = (LoginData) msg.getData().getParcelable("loginData");

                // Nail fields for intent
                mFinishIntent = new Intent();
                mFinishIntent.putExtra("primaryMessage", getString(R.string.signed_in));
                mFinishIntent.putExtra("optionalMessage", getString(R.string.close_keyboard_message));
                // The same LoginData from the reply bundle is what mLoginData holds and what the
                // Runnables save.
                mFinishIntent.putExtra("loginData",
                        (Parcelable)msg.getData().getParcelable("loginData"));

                mFinishIntent.setClass(this, CloseAndLaunchActivity.class);

                // If GLS isn't working for some reason, then skip the restore step.
                if (!glsBindStatus()) {
                    Log.w("SetupWizard", "skipping restore because GLS failed to launch");
                    // No save happens on this path, so mAccountSaved stays false.
                    mPerformFinish.run();
                    break;
                }
                
                // A restore is tried only when BaseActivity.doRestore is set and isHomeActivity()
                // holds; otherwise the account is saved and the task finishes at once.
                if (BaseActivity.doRestore && isHomeActivity()) {
                    runWithGls(mSaveNewAccountAndRestore);
                } else {
                    runWithGls(mSaveNewAccountAndFinish);
                }
                break;
        }
    }

    /**
     * If the save throws, onNetworkFailed is called and the task does not finish.
     */
    private Runnable mSaveNewAccountAndFinish = new Runnable() {
        public void run() {
            try {
                getGls().saveNewAccount(mLoginData);
                mAccountSaved = true;
            } catch (RemoteException ex) {
                onNetworkFailed();
                return;
            }
        
            // If our mPerformFinish hasn't already been run,
            // launch it now and call it a day.
            mPerformFinish.run();
        }
    };

    /**
     * The save works as in mSaveNewAccountAndFinish, but the wait for the Android ID then runs on
     * its own thread rather than here.
     */
    private Runnable mSaveNewAccountAndRestore = new Runnable() {
        public void run() {
            try {
                getGls().saveNewAccount(mLoginData);
                mAccountSaved = true;
            } catch (RemoteException ex) {
                onNetworkFailed();
                return;
            }
        
            // Spawn a thread to wait for ANDROID_ID to be set (done in GLS service).
            new Thread(mWaitForAndroidId).start();
        }
    };
    
    private Runnable mWaitForAndroidId = new Runnable() {
        public void run() {
            Log.d("SetupWizard", "in mWaitForAndroidId.run()");

            boolean failure = true;
            int androidId = -1;
            // A RemoteException leaves androidId at -1, so it also leads to another try; after
            // three failures in a row, androidId is still -1.
            for (int tries = 0; tries < 3 && androidId < 0; tries++) {
                try {
                    androidId = getGls().waitForAndroidId();
                    Log.d("SetupWizard", "waitForAndroidId returned: " + androidId);
                } catch (RemoteException ex) {
                    // Despite its name, the flag only ensures that the first exception is logged
                    // and later ones are not.
                    if (failure) {
                        Log.w("SetupWizard", "Error in waitForAndroidId", ex);
                        failure = false;
                    }
                }
            }
            
            // A restore is started only when the result is exactly 0; -1 after three failures, or
            // any other value, reports a network failure on the UI thread.
            if (androidId != 0) {
                // It didn't work for some reason. Skip the restore.
                runOnUiThread(new Runnable() {
                    public void run() {
                        onNetworkFailed();
                    }
                });
            } else if (!startRestore()) {
                // No restore was started, so finish right away.
                mHandler.post(mPerformFinish);
            }
        }    
    };
    
    /**
     * Returns true only when getAvailableRestoreSets returned 0, meaning mRestoreObserver will
     * take over and finish later; on every other path, including an exception, the finally block
     * ends the session so it is never left open.
     */
    boolean startRestore() {
        // Cleared first so the finally block never ends a session left over from an earlier call.
        mRestoreSession = null;
        boolean startedList = false;
        try {
            BackupManager bm = new BackupManager(this);
            mRestoreSession = bm.beginRestoreSession();
            if (mRestoreSession == null) {
                Log.d("SetupWizard", "No restore transport");
                return false;
            }

            // The available sets arrive in mRestoreObserver.restoreSetsAvailable.
            startedList = mRestoreSession.getAvailableRestoreSets(mRestoreObserver) == 0;
            return startedList;
        } finally {
            if (!startedList && mRestoreSession != null) {
                mRestoreSession.endRestoreSession();
            }
        }
    }

    /**
     * Shared between startRestore and mRestoreObserver; each path that ends the restore also ends
     * this session.
     */
    RestoreSession mRestoreSession;

    RestoreObserver mRestoreObserver = new RestoreObserver() {
        @Override
        public void restoreSetsAvailable(RestoreSet[] restoreSets) {
            // Null or empty sets, or a restoreAll that does not return 0, fall through to end the
            // session and post the finish.
            if (restoreSets == null || restoreSets.length == 0) {
                Log.d("SetupWizard", "No restore sets found");
            } else {
                Log.d("SetupWizard", "Found " + restoreSets.length + " available restores");
                for (RestoreSet restoreSet : restoreSets) {
                    Log.d("SetupWizard", "Available restore: " + restoreSet.name + " / "
                            + restoreSet.token);
                }

                // just take the first restore set and perform the restore
                RestoreSet restoreSet = restoreSets[0];
                // On 0 the session stays open, and restoreFinished later ends it and finishes.
                if (mRestoreSession.restoreAll(restoreSet.token, mRestoreObserver) == 0) {
                    return;
                }
            }
            mRestoreSession.endRestoreSession();
            mHandler.post(mPerformFinish);
        }

        @Override
        public void restoreStarting(int numPackages) {
            Log.d("SetupWizard", "restoreStarting: " + numPackages + " packages");
        }

        @Override
        public void onUpdate(int nowBeingRestored, String currentPackage) {
            Log.d("SetupWizard", "onUpdate: " + nowBeingRestored);
        }

        @Override
        public void restoreFinished(int error) {
            Log.d("SetupWizard", "restoreFinished: " + error);

            if (mRestoreSession != null) {
                mRestoreSession.endRestoreSession();
            }

            // Posting keeps requestFinish on mHandler's thread whatever thread delivers this
            // callback.
            mHandler.post(mPerformFinish);
            
            // The restore may have taken a while. Go ahead and reset the
            // the power button timeout.
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            pm.userActivity(SystemClock.uptimeMillis(), false);
        }
    };
    
    /**
     * Every path that finishes successfully ends here, whether run directly or posted to mHandler.
     */
    Runnable mPerformFinish = new Runnable() {
        public void run() {
            requestFinish(Activity.RESULT_OK, mFinishIntent, true);
        }
    };

    @Override
    public void onReplyServerMessage(BackendStub.Status status, Message msg) {
        // Only what 1, the login reply, is handled here; other replies go to the parent.
        switch (msg.what) {
            case 1:
                switch (status) {
                    case NO_GMAIL:
                        // Move the credentials to the external fields and ask for a new username
                        mUserData.put(BackendStub.Key.EXTERNAL_USERNAME.getWire(),
                                mUserData.get(BackendStub.Key.USERNAME.getWire()));
                        mUserData.put(BackendStub.Key.EXTERNAL_PASSWORD.getWire(),
                                mUserData.get(BackendStub.Key.PASSWORD.getWire()));
                        mUserData.put(BackendStub.Key.EXTERNAL_FLAGS.getWire(),
                                mUserData.get(BackendStub.Key.FLAGS.getWire()));
                        // USERNAME and PASSWORD are blanked so the next screen starts empty, while
                        // FLAGS is left as it was.
                        mUserData.put(BackendStub.Key.USERNAME.getWire(), "");
                        mUserData.put(BackendStub.Key.PASSWORD.getWire(), "");
                        // NonGmailCreateActivity reads EXTERNAL_USERNAME set above for its label.
                        requestFinish(Activity.RESULT_OK, new Intent(this,
                                NonGmailCreateActivity.class), true);
                        break;
                    case DELETED_GMAIL:
                        // Offer to reactivate the account.
                        requestFinish(Activity.RESULT_OK, new Intent(this,
                                ReactivateAccountActivity.class), true);
                        break;
                    default:
                        String replymsg = getReplyMessage(status);
                        // Verbose logging happens only when LOCAL_LOGV is set; the error is shown
                        // to the user either way.
                        if (LOCAL_LOGV) {
                            Log.v("SetupWizard", "Error logging in: " + replymsg);
                        }
                        showErrorAndFinish(getString(R.string.submission_title), replymsg);
                        break;
                }
                break;
            default:
                super.onReplyServerMessage(status, msg);
        }
    }
}
