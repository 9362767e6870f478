/*
 * Tracks three conditions: a connected network, at least one successful checkin, and a login
 * service binder having been supplied. It tells a Callback once when all three hold, and again
 * when that combination is lost. Connectivity broadcasts and changes in the checkin events
 * provider each update shared flags and then call onStateChanged. onStateChanged is the single
 * place that arms or cancels the retry alarm and decides what to report. While the network is
 * connected and only failed checkins are recorded, a wakeup alarm broadcasts a checkin request,
 * spaced by linear backoff. The constructor registers both listeners and evaluates the current
 * state at once; close unregisters them.
 */
package com.android.setupwizard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Checkin;

import com.google.android.googleapps.IGoogleLoginService;

public class NetworkMonitor {
    /**
     * Implemented by the owner; notified only on transitions of the combined connected, checked-in
     * and bound state, never repeatedly for the same state.
     */
    public interface Callback {
        public void onNetworkConnected(IGoogleLoginService service);
        public void onNetworkDisconnected();
    }
    private static final String TAG = "NetworkMonitor";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Extra delay in milliseconds added for each recorded checkin failure, on top of the base
     * RETRY_INTERVAL.
     */
    private static final long RETRY_BACKOFF = 5 * 1000;
    private static final long RETRY_INTERVAL = 30 * 1000;

    private Context mContext = null;
    private Callback mCallback = null;
    private Handler mHandler = new Handler();
    private ContentResolver mContentResolver = null;
    private AlarmManager mAlarmManager = null;
    private PendingIntent mTriggerIntent = null;
    /**
     * Wall-clock time the retry alarm is currently set for, or 0 when none is armed; compared
     * against new values so an identical alarm is not set again.
     */
    private long mTriggerTime = 0;
    private boolean mNetworkConnected = false;
    private boolean mCheckinSucceeded = false;
    private long mLastFailureTime = 0;
    private long mFailureCount = 0;
    private IGoogleLoginService mService = null;
    /**
     * True from an onNetworkConnected report until the matching onNetworkDisconnected, so each
     * transition is delivered exactly once.
     */
    private boolean mLastReported = false;

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            NetworkInfo ni = (NetworkInfo)
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Any state other than CONNECTED, including one still connecting, is treated as
            // disconnected.
            mNetworkConnected = ni.getState() == NetworkInfo.State.CONNECTED;
            onStateChanged();
        }
    };

    private final ContentObserver mCheckinObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Don't keep checking for successful checkin if we've already found
            // one.
            if (mCheckinSucceeded) {
                return;
            }
            String successTag = Checkin.Events.Tag.CHECKIN_SUCCESS.toString();
            String failureTag = Checkin.Events.Tag.CHECKIN_FAILURE.toString();
            Cursor c = null;
            try {
                // Rows are sorted by date ascending, so the last failure read before the loop ends
                // is the newest one.
                c = mContentResolver.query(
                        Checkin.Events.CONTENT_URI, new String[]{"date", "tag"},
                        "tag IN (?, ?)", new String[]{successTag, failureTag}, "date");

                long failureTime = 0;
                long failureCount = 0;
                while ((c != null) && c.moveToNext()) {
                    long date = c.getLong(0);
                    String tag = c.getString(1);
                    if (successTag.equals(tag)) {
                        // One success anywhere in the table is enough; the flag is never cleared,
                        // so later changes return at the top without querying.
                        mCheckinSucceeded = true;
                        onStateChanged();
                        return;
                    } else {
                        failureTime = date;
                        ++failureCount;
                    }
                }
                // Recomputes only when the newest failure time differs from the stored one; with
                // no failures failureTime stays 0, matching the initial value, so nothing changes.
                if (failureTime != mLastFailureTime) {
                    mLastFailureTime = failureTime;
                    mFailureCount = failureCount;
                    onStateChanged();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    };

    public NetworkMonitor(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mContentResolver = context.getContentResolver();
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("android.server.checkin.CHECKIN");
        // Request code 0 and no flags; the same PendingIntent is passed to both set and cancel so
        // they refer to one alarm.
        mTriggerIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        context.registerReceiver(mNetworkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        mContentResolver.registerContentObserver(Checkin.Events.CONTENT_URI, true,
                mCheckinObserver);
        // Reads checkin events already stored instead of waiting for the first change
        // notification, then onStateChanged evaluates the initial network state.
        mCheckinObserver.onChange(false);
        onStateChanged();
    }

    /**
     * Cancels any armed retry alarm and removes both listeners; it does not send
     * onNetworkDisconnected even if connected was reported.
     */
    public void close() {
        if (mContext != null) {
            mAlarmManager.cancel(mTriggerIntent);
            mContext.unregisterReceiver(mNetworkReceiver);
            mContentResolver.unregisterContentObserver(mCheckinObserver);
        }
    }

    private void onStateChanged() {
        // If we're connected but haven't checked in yet, set an alarm to
        // trigger another checkin attempt.
        if (mNetworkConnected && !mCheckinSucceeded && (mLastFailureTime > 0)) {
            // Linear backoff.
            long triggerTime = (mLastFailureTime + RETRY_INTERVAL + (mFailureCount * RETRY_BACKOFF));
            // Example: last failure at time T with 3 failures gives T + 30000 + 3 * 5000 = T +
            // 45000 ms; a fourth failure moves it to T' + 50000.
            if (mTriggerTime != triggerTime) {
                mTriggerTime = triggerTime;
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, mTriggerTime, mTriggerIntent);
            }
        } else if (mTriggerTime > 0) {
            // Reached when disconnected, checked in, or with no failure on record, so a previously
            // armed retry is dropped.
            mAlarmManager.cancel(mTriggerIntent);
            mTriggerTime = 0;
        }

        if (mNetworkConnected && mCheckinSucceeded && (mService != null)) {
            if (!mLastReported) {
                // Report once when connected, checked in and bound to GLS.
                mCallback.onNetworkConnected(mService);
                mLastReported = true;
            }
        } else {
            // Disconnect is reported only if connected had been reported, so losing an unreported
            // state stays silent.
            if (mLastReported) {
                mCallback.onNetworkDisconnected();
            }
            mLastReported = false;
        }
    }

    /**
     * Passing null counts as unbound and will trigger onNetworkDisconnected if connected was last
     * reported.
     */
    public void setGls(IGoogleLoginService gls) {
        mService = gls;
        onStateChanged();
    }

    public boolean isNetworkConnected() {
        return mNetworkConnected;
    }
}
