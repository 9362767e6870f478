/*
 * Hosts the system Wi-Fi network picker inside this setup screen and keeps the Next button enabled
 * only while a Wi-Fi network is connected. onCreate tries to turn Wi-Fi on, then starts the picker
 * through a LocalActivityManager and places its window in the settings frame. Each lifecycle
 * callback forwards to that manager so the embedded picker follows this activity's state. A
 * broadcast receiver, registered only between onResume and onPause, updates the Next button. Next
 * launches the intent passed in the NEXT_INTENT extra; Back just finishes.
 */
package com.android.setupwizard;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

public class SetupWirelessActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "SetupWirelessActivity";
    
    private static final String START_SETTINGS_ID = "wifiSettings";
    private static final String STATES_KEY = "android:states";
    private static final String KEY_ONLY_ACCESS_POINTS = "only_access_points";
    
    private LocalActivityManager mLocalActivityManager;
    private View mNextButton;
    
    private final IntentFilter mWifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
    /**
     * The filter also matches Wi-Fi state changes, but only network-state broadcasts reach the
     * button. A missing NetworkInfo disables Next rather than throwing.
     */
    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                mNextButton.setEnabled(info == null ? false : info.isConnected());
            }
        }
    };
    
    public SetupWirelessActivity() {
        mWifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Created in the constructor so it exists before onCreate calls dispatchCreate on it.
        mLocalActivityManager = new LocalActivityManager(this, true);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Restores the picker's state saved under STATES_KEY by onSaveInstanceState. On a first
        // launch both sides are null.
        final Bundle localStateBundle = (icicle != null) ? icicle.getBundle(STATES_KEY) : null;
        mLocalActivityManager.dispatchCreate(localStateBundle);
        
        setContentView(R.layout.setup_wireless);
        
        findViewById(R.id.back_button).setOnClickListener(this);
        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        // Next stays off until a broadcast reports a connected network.
        mNextButton.setEnabled(false);
        
        boolean wifiEnabled = tryEnablingWifi();
        
        FrameLayout frame = (FrameLayout) findViewById(R.id.settings_frame); 
         
        Intent pickWifi = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
        // Set the only access points are displayed flag if wifi is enabled.
        if (wifiEnabled) {
            // Set only when tryEnablingWifi reached the Wi-Fi service.
            pickWifi.putExtra(KEY_ONLY_ACCESS_POINTS, true);
        }
        
        // The picker's decor view becomes a child of the frame. The dispatch calls in the
        // lifecycle methods below drive the picker from then on.
        Window window = mLocalActivityManager.startActivity(START_SETTINGS_ID, pickWifi);
        View view = window.getDecorView();
        frame.addView(view);
        
        overrideAllowBackHardkey();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts are never handled while this
        // activity is paused.
        unregisterReceiver(mWifiStateReceiver);
        // isFinishing tells the manager whether this pause ends the activity.
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mWifiStateReceiver, mWifiStateFilter);
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When this returns null nothing is stored, and the next onCreate receives null for the
        // picker's state.
        final Bundle state = mLocalActivityManager.saveInstanceState();
        if (state != null) {
            outState.putBundle(STATES_KEY, state);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean menuKey = event.getKeyCode() == KeyEvent.KEYCODE_MENU;
        // Returning true marks the menu key as handled, so neither this activity nor the embedded
        // picker reacts to it.
        return menuKey ? true : super.dispatchKeyEvent(event);
    }
    
    /**
     * Turns Wifi on if it is disabled; returns true if the Wifi service was reachable and false otherwise.
     */
    private boolean tryEnablingWifi() {
        try {
            IBinder b = ServiceManager.getService(Context.WIFI_SERVICE);
            if (b != null) {
                IWifiManager service = IWifiManager.Stub.asInterface(b);
                int wifiState = service.getWifiEnabledState();
                // Only a DISABLED state triggers the enable call. Any other state, such as already
                // enabling, is left alone and still returns true.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    service.setWifiEnabled(getPackageName(), true);
                }
                return true;
            }
        } catch (RemoteException re) {
            Log.e(TAG, re.getMessage(), re);
        }
        return false;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button:
                // Next finishes this screen even when no NEXT_INTENT extra was supplied.
                Intent next = (Intent) getIntent().getParcelableExtra(NEXT_INTENT);
                if (null != next) {
                    startActivity(next);
                }
                finish();
                break;
            case R.id.back_button:
                finish();
                break;
            default:
        }
    }

}
