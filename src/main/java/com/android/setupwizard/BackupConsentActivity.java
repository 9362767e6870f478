/*
 * Shows the backup and restore consent screen and, once the user continues, applies the backup
 * choice and finishes. `start()` either finishes at once or first runs a restore through a bound
 * and started service. Every restore outcome (done, bind failure, start failure) posts message 0
 * to `mHandler`, so both paths end in `setupBackupOrUpgradeAndFinish()`. When launched with the
 * upgrade action, `onCreate` may finish without showing any UI. Otherwise the button is relabelled
 * and finishing also records that setup was shown.
 */
package com.android.setupwizard;

import android.app.backup.IBackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class BackupConsentActivity extends BaseActivity {
    private final static String TAG = "BackupConsentActivity";
    /**
     * The explicit package keeps the action inside this app, and the same intent is used for both
     * binding and starting so both reach one service.
     */
    private final static Intent RESTORE_INTENT = new Intent("android.intent.action.START_RESTORE")
            .setPackage("com.android.setupwizard");
    private View mCheckBoxBackup;
    private View mCheckBoxRestore;
    private CheckBox mAgreeBackup;
    private CheckBox mAgreeRestore;
    private View mDivider;
    private View mProgressBar;
    private View mNextButton;
    private boolean mIsUpgrade;

    /**
     * Message 0 is the only completion signal, and it can arrive from three places in the restore
     * path; routing it through this handler runs the finishing step on the handler's looper rather
     * than inside the binder callback.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    setupBackupOrUpgradeAndFinish();
                    break;

                default:
                    Log.e(TAG, "received unexpected message, ignoring: " + msg.what);
                    break;
            }
        }
    };

    /**
     * The restore counts as finished only when the service disconnects; connecting merely logs, so
     * the screen keeps showing the progress bar until then.
     */
    private final ServiceConnection mBackupServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Waiting for restore to finish");
        }

        public void onServiceDisconnected(ComponentName name) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Restore Finished");
            // Unbind failures are swallowed so that the completion message below is always sent.
            try {
                unbindService(this);
            } catch (Exception e) {
            }
            mHandler.sendEmptyMessage(0);
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // This must be set before `initViews()` and before finishing, because both the button
        // label and `updateLastSetupShown()` depend on it.
        mIsUpgrade = "android.intent.action.UPGRADE_SETUP".equals(getIntent().getAction());

        if (mIsUpgrade) {
            try {
                // In the upgrade case, check to see whether the consent dialog is
                // needed, and if not, just pass through.

                // If we've already been through setup, then check the version details
                String lastVers = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.LAST_SETUP_SHOWN);

                // The two-argument `getInt` throws `SettingNotFoundException` when the setting is
                // absent; that lands in the catch below and the normal UI is shown.
                boolean provisioned = Settings.Secure.getInt(getContentResolver(),
                        Settings.Secure.BACKUP_PROVISIONED) != 0;

                // The screen is skipped only when backup is already provisioned, no last-setup
                // record exists and the app's `SETUP_VERSION` meta-data equals `eclair_1`; any
                // other combination falls through to the UI.
                if (provisioned && lastVers == null) {
                    String curVers = getApplicationInfo().metaData.getString(
                            "android.SETUP_VERSION");
                    if ("eclair_1".equals(curVers)) {
                        // The user has already been through an eclair update;
                        // don't put up a consent dialog again.
                        updateLastSetupShown();
                        finish();
                        return;
                    }
                }
            } catch (Exception e) {
                // Something went wrong - carry on to presenting the normal UI.
            }
        }

        initViews();

        // On recreation the checkbox keeps its saved view state instead of being forced back to
        // checked.
        if (icicle == null) {
            // If there's no save state, then the default for agreeing backup is to agree.
            mAgreeBackup.setChecked(true);
        }
    }

    private void initViews() {
        addContentView(R.layout.backup_consent_activity);
        mNextButton = findViewById(R.id.next_button);
        mDivider = findViewById(R.id.divider);
        mAgreeBackup = (CheckBox)findViewById(R.id.agree_backup);
        mAgreeRestore = (CheckBox)findViewById(R.id.agree_restore);
        mCheckBoxBackup = findViewById(R.id.checkbox_agree_backup);
        mCheckBoxRestore = findViewById(R.id.checkbox_agree_restore);
        // Restore option only appears on first run with an account that wasn't just created.
        boolean showRestoreOption = isFirstRun() && !isAccountWasNewlyCreated();
        mCheckBoxRestore.setVisibility(showRestoreOption ? View.VISIBLE : View.GONE);
        mAgreeRestore.setChecked(showRestoreOption);
        // Hide the progress bar until a restore is requested.
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.GONE);


        setDefaultButton(mNextButton, true /* setActionListener */);
        requestAnyKeyboard();

        if (mIsUpgrade) {
            // There's no cancel button (no back navigation) for OTA, so name the
            // button differently.
            ((TextView) mNextButton).setText(R.string.done_button_label);
        }
    }

    private void performRestore() {
        // Hide the check boxes
        mCheckBoxBackup.setVisibility(View.GONE);
        mCheckBoxRestore.setVisibility(View.GONE);
        mDivider.setVisibility(View.GONE);
        // Show progress bar
        mProgressBar.setVisibility(View.VISIBLE);
        // Dim the button
        mNextButton.setEnabled(false);
        // Binding with flags 0 does not create the service, so `startService` below is what
        // actually runs it; if the bind fails, the restore is skipped and finishing proceeds.
        if (!bindService(RESTORE_INTENT, mBackupServiceConnection, 0)) {
            Log.w(TAG, "Could not connect to restore service... skipping");
            mHandler.sendEmptyMessage(0);
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Starting restore service");
            // A null return means no matching service exists, so the bound connection will never
            // report completion and the flow finishes right away.
            if (startService(RESTORE_INTENT) == null) {
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void start() {
        // Only the restore path waits for an asynchronous signal; without a restore the backup
        // choice is applied at once.
        if (mAgreeRestore.isChecked()) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Performing Restore");
            performRestore();
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Not performing Restore");
            setupBackupOrUpgradeAndFinish();
        }
    }

    public void setupBackupOrUpgradeAndFinish() {
        boolean backup = mAgreeBackup.isChecked();
        Log.d(TAG, "backup=" + backup);

        // If no "backup" service is registered, `bm` is null and the choice is not applied, but
        // the activity still finishes with `RESULT_OK`.
        IBackupManager bm = IBackupManager.Stub.asInterface(ServiceManager.getService("backup"));

        if (bm != null) {
            try {
                bm.setBackupEnabled(backup);
            } catch (RemoteException e) {
            }
        }

        if (mIsUpgrade) {
            // This records the last-setup value in upgrade mode only; when it is non-null, the
            // skip check in `onCreate` does not apply on a later upgrade.
            updateLastSetupShown();
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns whether this is the first run of setup
     *
     * @return true if this is the case
     */
    protected boolean isFirstRun() {
        // Reads the "firstRun" extra; when it is absent this is false, which hides the restore
        // option.
        return getIntent().getBooleanExtra("firstRun", false);
    }

    /**
     * True if an account was just created
     * @return True if account created
     */
    protected boolean isAccountWasNewlyCreated() {
        // Reads the `EXTRA_ACCOUNT_WAS_NEWLY_CREATED` extra; when it is absent this is false,
        // which on a first run shows the restore option.
        return getIntent().getBooleanExtra("EXTRA_ACCOUNT_WAS_NEWLY_CREATED", false);
    }
}
