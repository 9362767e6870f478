/*
 * Base activity that keeps a binding to the login service and runs a NetworkMonitor while resumed.
 * It also listens for network time, time zone and SIM state broadcasts. Binding starts in
 * onCreate. When the service connects, queued runWithGls actions run and the binder goes to any
 * live monitor; an unexpected disconnect rebinds unless the activity is finishing or destroyed.
 * The monitor lives only between onResume and onPause, and its connected callback hands the binder
 * to mBackendStub, which is cleared again on pause. Launches through startActivity and
 * startActivityForResult carry forward the GLS_OPTION_DATA bundle from this activity's own intent.
 */
package com.android.setupwizard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.internal.telephony.IccCardConstants;
import com.google.android.googleapps.IGoogleLoginService;
import com.google.android.googlelogin.GoogleLoginServiceConstants;

import java.util.ArrayList;

/**
 * Base class for Setup Wizard activities that perform network operations.
 */
public class NetworkMonitoringActivity extends Activity implements NetworkMonitor.Callback {
    protected static final String TAG = "SetupWizard";
    protected static final boolean LOCAL_LOGV = Log.isLoggable(TAG, Log.VERBOSE);
    /**
     * Static, so a time or time zone broadcast seen by one screen stays recorded for later screens
     * in the same process.
     */
    protected static boolean mTimeSet = false;
    protected static boolean mTimeZoneSet = false;
    protected static final String GLS_OPTION_DATA = "glsOptionData";

    protected BackendStub mBackendStub;
    protected static final String NEXT_INTENT = "nextIntent";
    
    private NetworkMonitor mNetworkMonitor = null;
    private IGoogleLoginService mGls;
    private ServiceConnection mGlsConnection;
    private boolean mGlsBindStatus;
    /**
     * Cleared in onDestroy so a service disconnect after teardown does not start a new binding.
     */
    private boolean mReconnectToGls = true;

    /**
     * Actions waiting for the binder, run in insertion order once the service connects.
     */
    private ArrayList<Runnable> mGlsActionQueue = new ArrayList<Runnable>();

    protected IccCardConstants.State mSimState = IccCardConstants.State.UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackendStub = new BackendStub(this);

        connectToGls();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume; the receiver is registered only while resumed.
        unregisterReceiver(mReceiver);

        if (mNetworkMonitor != null) {
            mNetworkMonitor.close();
            mNetworkMonitor = null;
            // The monitor will no longer report, so the backend stops using the binder it was
            // given.
            mBackendStub.setGls(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mNetworkMonitor = new NetworkMonitor(this, this);
        // mGls may still be null here; the monitor then waits for the setGls call made from
        // onServiceConnected.
        mNetworkMonitor.setGls(mGls);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction("android.intent.action.NETWORK_SET_TIME");
        intentFilter.addAction("android.intent.action.NETWORK_SET_TIMEZONE");
        intentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set before unbinding so any disconnect callback that follows does not rebind.
        mReconnectToGls = false;
        if (mGlsConnection != null) {
            unbindService(mGlsConnection);
            mGlsConnection = null;
            mGls = null;
        }
    }

    protected boolean isSimPresent() {
        // Only an explicit absent report makes this false; any other SIM state counts as present.
        return mSimState != IccCardConstants.State.ABSENT;
    }

    public boolean timeDateConfigured() {
        return (mTimeSet && mTimeZoneSet);
    }

    public void onNetworkDisconnected() {}

    protected void onSimStateChanged(Intent intent) {
        String stateExtra = intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE);
        if (IccCardConstants.INTENT_VALUE_ICC_ABSENT.equals(stateExtra)) {
            mSimState = IccCardConstants.State.ABSENT;
        } else {
            mSimState = IccCardConstants.State.UNKNOWN;
        }
    }

    public void onNetworkConnected(IGoogleLoginService gls) {
        mBackendStub.setGls(gls);
    }

    public void onGlsConnected(IGoogleLoginService gls) {
        // The size is read once and the head is run then removed each time, so every action queued
        // before the call runs exactly once in order.
        int N = mGlsActionQueue.size();
        for (int i = 0; i < N; i++) {
            mGlsActionQueue.get(0).run();
            mGlsActionQueue.remove(0);
        }
    }

    public void onGlsDisconnected() {
        // Rebinding creates a fresh ServiceConnection; it is skipped once the activity is
        // finishing or destroyed.
        if (mReconnectToGls && !isFinishing()) {
            connectToGls();
        }
    }

    public IGoogleLoginService getGls() {
        return mGls;
    }

    public boolean glsBindStatus() {
        return mGlsBindStatus;
    }

    public void runWithGls(Runnable r) {
        // Runs at once on the calling thread when bound; otherwise it is deferred until
        // onGlsConnected.
        if (mGls != null) {
            r.run();
        } else {
            mGlsActionQueue.add(r);
        }
    }

    private void connectToGls() {
        mGlsConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                IGoogleLoginService gls = IGoogleLoginService.Stub.asInterface(service);
                // Assigned before onGlsConnected so queued actions see getGls return the new
                // binder.
                mGls = gls;
                onGlsConnected(gls);

                // The monitor is null between onPause and onResume; onResume passes mGls itself
                // when it recreates one.
                if (mNetworkMonitor != null) {
                    mNetworkMonitor.setGls(mGls);
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                mGlsConnection = null;
                mGls = null;
                onGlsDisconnected();
            }
        };
        // A false result is only logged; callers can read it through glsBindStatus.
        mGlsBindStatus = bindService(GoogleLoginServiceConstants.SERVICE_INTENT, mGlsConnection, BIND_AUTO_CREATE);

        if (!mGlsBindStatus) {
            Log.e(TAG, "was not able to bind to GLS");
        }
    }

    public boolean hasNetworkConnection() {
        return (mNetworkMonitor != null) && mNetworkMonitor.isNetworkConnected();
    }

    protected Intent getSimRequiredIntent(Intent destIntent) {
        // With no SIM, the destination is wrapped as the NEXT_INTENT extra of an intent for
        // SetupWirelessIntroActivity; otherwise the same intent is returned.
        if (!isSimPresent()) {
            Intent simRequired = new Intent(this, SetupWirelessIntroActivity.class);
            simRequired.putExtra(NEXT_INTENT, destIntent);
            destIntent = simRequired;
        }
        return destIntent;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.NETWORK_SET_TIME".equals(action)) {
                mTimeSet = true;
                if (LOCAL_LOGV) Log.v(TAG, "TimeSet: " + mTimeSet + " TimeZoneSet: " + mTimeZoneSet);
            } else if ("android.intent.action.NETWORK_SET_TIMEZONE".equals(action)) {
                mTimeZoneSet = true;
                if (LOCAL_LOGV) Log.v(TAG, "TimeSet: " + mTimeSet + " TimeZoneSet: " + mTimeZoneSet);
            } else if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                onSimStateChanged(intent);
            }
        }
    };

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Copies the option bundle from the intent that started this activity, if any, so it
        // reaches the next screen.
        Bundle bundle = getIntent().getBundleExtra(GLS_OPTION_DATA);
        if (bundle != null) {
            intent.putExtra(GLS_OPTION_DATA, bundle);
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Calls the superclass directly, bypassing the GLS_OPTION_DATA forwarding in the override
     * above.
     */
    public void startActivityForResultWithoutExtras(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        Bundle bundle = getIntent().getBundleExtra(GLS_OPTION_DATA);
        if (bundle != null) {
            intent.putExtra(GLS_OPTION_DATA, bundle);
        }
        super.startActivity(intent);
    }
}
