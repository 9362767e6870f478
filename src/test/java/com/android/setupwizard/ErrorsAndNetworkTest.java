/*
 * Tests the error screen, the Wi-Fi intro and Wi-Fi screens, and how the background tasks behave
 * with no network, a late network and a login service that cannot be bound. The Host rule sets the
 * network state and provides the server. Tests move time forward with ShadowLooper or Host.idle,
 * then read which activity a screen started next and what result code it set. The Wi-Fi test
 * replaces the system wifi binder with a proxy that records setWifiEnabled arguments and reports
 * Wi-Fi as disabled, so the screen's call to turn Wi-Fi on can be seen.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

/** The error screen, the Wi-Fi screens and the background tasks' network handling. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsAndNetworkTest {
    @Rule
    public final Host host = new Host();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void errorScreenRetriesOwnIntentsOnlyAndOffersWifi() {
        // A retry intent for this app's own ChoosePasswordActivity shows Try again and hides Back
        // and Wi-Fi. Tapping Try again starts that intent and sets RESULT_OK.
        Intent retry = new Intent(host.app, ChoosePasswordActivity.class);
        ShowErrorActivity error = Host.launch(ShowErrorActivity.class,
                ShowErrorActivity.createIntent(host.app, "Title", "Message", retry));
        assertEquals("Title", text(error, R.id.title));
        assertEquals("Message", text(error, R.id.explanation));
        assertEquals(View.GONE, error.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.GONE, error.findViewById(R.id.setupwifi_button).getVisibility());
        error.findViewById(R.id.try_again_button).performClick();
        assertEquals(ChoosePasswordActivity.class.getName(),
                shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(error).getResultCode());

        // With the extra true argument and an intent for another package, Try again is hidden.
        // Back then sets RESULT_OK without starting anything, and the Wi-Fi button opens
        // SetupWirelessActivity.
        ShowErrorActivity other = Host.launch(ShowErrorActivity.class, ShowErrorActivity.createIntent(
                host.app, "Title", "Message", true, new Intent().setClassName("com.other", "com.other.A")));
        assertEquals(View.GONE, other.findViewById(R.id.try_again_button).getVisibility());
        other.findViewById(R.id.back_button).performClick();
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        other.findViewById(R.id.setupwifi_button).performClick();
        assertEquals(SetupWirelessActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiScreenTurnsWifiOnEmbedsThePickerAndWaitsForAConnection() {
        List<Object> enabled = new ArrayList<>();
        // The proxy handles two calls. setWifiEnabled records its second argument, the requested
        // state, and getWifiEnabledState reports disabled. Every other method gets null.
        ShadowServiceManager.addBinderService("wifi", IWifiManager.class, (IWifiManager) Proxy
                .newProxyInstance(IWifiManager.class.getClassLoader(), new Class<?>[] { IWifiManager.class },
                        (proxy, method, args) -> {
                            if (method.getName().equals("setWifiEnabled")) {
                                enabled.add(args[1]);
                                return true;
                            }
                            return method.getName().equals("getWifiEnabledState")
                                    ? WifiManager.WIFI_STATE_DISABLED : null;
                        }));
        Intent next = new Intent(host.app, ChooseAccountActivity.class);
        SetupWirelessActivity wifi = Host.launch(SetupWirelessActivity.class,
                new Intent().putExtra("nextIntent", next));
        // Because Wi-Fi reads as disabled at launch, the screen turns it on, so the first recorded
        // argument is true.
        assertEquals(true, enabled.get(0));
        FrameLayout frame = (FrameLayout) wifi.findViewById(R.id.settings_frame);
        // The network picker is embedded as the only child of the settings frame, and the screen
        // consumes the menu key.
        assertEquals(1, frame.getChildCount());
        assertTrue(wifi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(wifi.findViewById(R.id.next_button).isEnabled());

        // Once the looper has run, a CONNECTED network-state broadcast enables Next. Tapping Next
        // starts nextIntent and finishes the screen.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        Host.idle();
        assertTrue(wifi.findViewById(R.id.next_button).isEnabled());
        wifi.findViewById(R.id.next_button).performClick();
        assertEquals(ChooseAccountActivity.class.getName(),
                shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wifi.isFinishing());
    }

    @Test
    public void wifiIntroSkipBackAndSetUp() {
        Intent next = new Intent(host.app, ChooseAccountActivity.class);
        Intent start = new Intent().putExtra("nextIntent", next).putExtra("introText", "No SIM here");
        // With telephony present, Skip starts nextIntent and reports RESULT_FIRST_USER + 1, which
        // sets it apart from Back's RESULT_FIRST_USER.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SetupWirelessIntroActivity intro = Host.launch(SetupWirelessIntroActivity.class, start);
        assertEquals("No SIM here", text(intro, R.id.wifi_intro_text));
        intro.findViewById(R.id.skip_button).performClick();
        assertEquals(next.getComponent(), shadowOf(intro).getNextStartedActivity().getComponent());
        assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(intro).getResultCode());

        SetupWirelessIntroActivity back = Host.launch(SetupWirelessIntroActivity.class, start);
        // Setting up Wi-Fi passes nextIntent on to SetupWirelessActivity and leaves the intro
        // open.
        back.findViewById(R.id.setupwifi_button).performClick();
        Intent wifi = shadowOf(back).getNextStartedActivity();
        assertEquals(SetupWirelessActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals(next.getComponent(), ((Intent) wifi.getParcelableExtra("nextIntent")).getComponent());
        assertFalse(back.isFinishing());
        back.findViewById(R.id.back_button).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(back).getResultCode());

        // Without telephony, the same button finishes the intro with RESULT_OK instead.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        SetupWirelessIntroActivity wifiOnly = Host.launch(SetupWirelessIntroActivity.class, start);
        wifiOnly.findViewById(R.id.setupwifi_button).performClick();
        assertTrue(wifiOnly.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wifiOnly).getResultCode());

        // In REQUIRED mode, Skip is made invisible rather than gone, so it still takes up its
        // space in the layout.
        ShadowSystemProperties.override("ro.setupwizard.mode", "REQUIRED");
        SetupWirelessIntroActivity required = Host.launch(SetupWirelessIntroActivity.class, start);
        assertEquals(View.INVISIBLE, required.findViewById(R.id.skip_button).getVisibility());
    }

    @Test
    public void taskWaitsForTheNetworkAndShowsProgressAtLeastThreeSeconds() {
        // With the network down, the task starts no worker thread; turning the network on starts
        // one at once.
        host.setNetwork(false);
        CheckAvailTask task = Host.task(CheckAvailTask.class, "username", "fresh.name@gmail.com");
        assertNull(task.mTaskThread);
        host.setNetwork(true);
        assertTrue(task.mTaskThread != null);
        // Polls, with a ten-second wall-clock limit, until the worker thread has cleared itself.
        long end = System.currentTimeMillis() + 10000;
        while (task.mTaskThread != null && System.currentTimeMillis() < end) {
            Host.idle();
        }
        assertNull(task.mTaskThread);
        // The task holds back its result and is not finishing until the looper clock moves three
        // seconds, which keeps the progress display up for at least that long.
        assertFalse(task.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(task.isFinishing());
        assertEquals(ChoosePasswordActivity.class.getName(),
                shadowOf(task).getNextStartedActivity().getComponent().getClassName());

        // A task started with no keys is cancelled with its button and finishes with
        // RESULT_CANCELED.
        CheckAvailTask cancelled = Host.task(CheckAvailTask.class);
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void lateReconnectKeepsTheRestartedTaskRunning() {
        host.setNetwork(false);
        CheckAvailTask task = Host.task(CheckAvailTask.class, "username", "fresh.name@gmail.com");
        // Fifty seconds offline, then 15 more after reconnecting, carries the clock past 60 s. The
        // restarted task must still reach the password screen.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        synchronized (host.server) { // the restarted request outlasts the first 60 s
            host.setNetwork(true);
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        }
        assertEquals(ChoosePasswordActivity.class.getName(),
                Host.nextStarted(task).getComponent().getClassName());
    }

    @Test
    public void silentServiceWithANetworkEndsInNetworkUnreliable() {
        // Binding to the login service action fails, so no reply arrives even though there is a
        // network. After 60 s of looper time, the task shows network_unreliable as the title and
        // sets the wifi extra to false.
        shadowOf(host.app).declareActionUnbindable("com.google.android.googleapps.GoogleLoginService");
        LoginActivityTask task = Host.task(LoginActivityTask.class, "username", "alex.tester@gmail.com");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Intent error = shadowOf(task).getNextStartedActivity();
        assertEquals(task.getString(R.string.network_unreliable), error.getStringExtra("title"));
        assertFalse(error.getBooleanExtra("wifi", true));
    }
}
