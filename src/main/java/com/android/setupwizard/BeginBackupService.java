package com.android.setupwizard;

import android.app.Service;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.RestoreSession;
import android.app.backup.RestoreSet;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Binding starts a restore of the first available restore set, once per service instance. The
 * service stops itself after the restore finishes or any step fails.
 */
public class BeginBackupService extends Service {
    private RestoreSession mRestoreSession;
    /**
     * Plain Binder with no interface; binding only serves to trigger the restore.
     */
    private Binder binder = new Binder();
    private AtomicBoolean mBackupStarted = new AtomicBoolean(false);

    protected static final boolean LOCAL_LOGV = Log.isLoggable("SetupWizard", Log.VERBOSE);

    public IBinder onBind(Intent intent) {
        if (LOCAL_LOGV) Log.i("SetupWizard", "BeginBackupService.onBind to: " + intent);
        // Locking makes concurrent binds start only one restore. The flag is set even when
        // prepareRestore fails, so later binds never retry.
        synchronized (mBackupStarted) {
            if (!mBackupStarted.get()) {
                prepareRestore(this);
                mBackupStarted.set(true);
            }
        }
        return binder;
    }

    /**
     * Requests the available restore points.  When they arrive, it will try to perform
     * the restore.
     *
     * Returns true if the request for the available restore sets was started, or false
     * otherwise.
     */
    boolean prepareRestore(Context context) {
        // Cleared first so the finally block only ends a session opened by this call.
        mRestoreSession = null;

        boolean startedList = false;
        try {
            BackupManager bm = new BackupManager(context);
            mRestoreSession = bm.beginRestoreSession();
            if (mRestoreSession == null) {
                if (LOCAL_LOGV) Log.d("SetupWizard", "No restore session");
                return false;
            }
            
            // Recover the list of available restore sets
            int err = mRestoreSession.getAvailableRestoreSets(mRestoreObserver);
            if (err == 0) {
                // The request was accepted; the observer receives the sets.
                startedList = true;
                return true;
            }

            if (LOCAL_LOGV) Log.d("SetupWizard", "Unable to contact server for restore");
        } catch (Exception e) {
            Log.w("SetupWizard", "error starting restore", e);
        } finally {
            // Every path that did not hand off to the observer (null session, nonzero error,
            // exception) ends the session and stops the service. On success the session stays open
            // for the observer.
            if (!startedList) {
                if (mRestoreSession != null) {
                    mRestoreSession.endRestoreSession();
                }
                stopSelf();
            }
        }
        return false;
    }

    /**
     * Restore points are available.  Try picking one and starting the
     * restore operation.
     *
     * Returns true when there is a restore set available, or false if not.
     */
    boolean performRestore(RestoreSet[] restoreSets) {
        boolean startedRestore = false;
        try {
            // Are there any restore sets?
            if (restoreSets == null || restoreSets.length == 0) {
                if (LOCAL_LOGV) Log.d("SetupWizard", "No restore sets found");
                return false;
            }

            if (LOCAL_LOGV) {
                Log.d("SetupWizard", "Found " + restoreSets.length + " available restores");
                for (RestoreSet s : restoreSets) {
                    Log.d("SetupWizard", "Available restore: " + s.name + " / " + s.token);
                }
            }

            // Use the first available set.
            RestoreSet restoreToUse = restoreSets[0];

            // Then begin restoring this set
            int err = mRestoreSession.restoreAll(restoreToUse.token,
                    mRestoreObserver);
            if (err == 0) {
                startedRestore = true;
                return true;
            }
            
        } finally {
            // Exceptions are not caught here. This cleanup still runs, then the exception
            // propagates to restoreSetsAvailable.
            if (!startedRestore) {
                if (mRestoreSession != null) {
                    mRestoreSession.endRestoreSession();
                }
                stopSelf();
            }
        }
        return true;
    }

    /** Receives the available restore sets and the restore progress. */
    private RestoreObserver mRestoreObserver = new RestoreObserver() {
        @Override
        public void restoreSetsAvailable(RestoreSet[] result) {
            if (LOCAL_LOGV) Log.d("SetupWizard", "restoreSetsAvailable: " + result);
            // The reply to getAvailableRestoreSets leads straight into the restore.
            performRestore(result);
        }

        @Override
        public void restoreStarting(int numPackages) {
            if (LOCAL_LOGV) Log.d("SetupWizard", "restoreStarting: " + numPackages + " packages");
        }

        @Override
        public void onUpdate(int nowBeingRestored, String currentPackage) {
            if (LOCAL_LOGV) Log.d("SetupWizard", "onUpdate: " + nowBeingRestored
                            + " = " + currentPackage);
        }

        @Override
        public void restoreFinished(int error) {
            if (LOCAL_LOGV) Log.d("SetupWizard", "restoreFinished: " + error);
            // Ends the session and stops the service whatever the error code.
            if (mRestoreSession != null) {
                mRestoreSession.endRestoreSession();
                stopSelf();
            }
        }
    };

}
