/*
 * Prepares each test's device as a JUnit rule. before() starts a SetupServer and stores what its
 * start() returns in the setupwizard.server property, resets the static BaseActivity user data,
 * routes the login service's intent to one shared service object, seeds a checkin success, sends a
 * connected-network broadcast and registers the Wi-Fi picker activity; after() stops the server.
 * The static helpers drive Robolectric's paused main looper and read the starts that activities
 * record in their shadows, so tests step through screens with launch, follow, nextStarted and
 * errorMessage. waitFor is the only helper that also gives background threads real time to post
 * their results.
 */
package com.android.setupwizard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Checkin;

import com.google.android.googleapps.GoogleLoginService;
import com.google.android.googlelogin.GoogleLoginServiceConstants;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import setupstubs.CheckinEventsProvider;
import setupstubs.SetupServer;
import setupstubs.WifiPickerActivity;

/**
 * The host's part, shared by the tests and the start: the setup server on 127.0.0.1 with the HTTP
 * client pointed at it, the login service bound for its intent, a device that has checked in, and
 * a connected network.
 */
public final class Host extends ExternalResource {
    /**
     * Assigned anew in every before(); tests reach the application, the server and the login
     * service through these fields.
     */
    public Application app;
    public SetupServer server;
    public GoogleLoginService loginService;

    @Override
    protected void before() throws Exception {
        // Fetched per test because Robolectric gives each test a fresh application, and everything
        // below is registered on this instance.
        app = RuntimeEnvironment.getApplication();
        loginService = new GoogleLoginService(app);
        server = new SetupServer();
        // Some tests overwrite this property, so every before() sets it again from the new server.
        System.setProperty("setupwizard.server", server.start());
        // mUserData and isNewAccount are static, so without this reset values from one test would
        // carry into the next.
        BaseActivity.mUserData.clear();
        BaseActivity.isNewAccount = false;
        // As on a device, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The platform grants this to the system app that setup is.
        shadowOf(app).grantPermissions("android.permission.BACKUP");
        // Binding SERVICE_INTENT then connects to this loginService instance, so the activities
        // and the test share one service object and its state.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                GoogleLoginServiceConstants.SERVICE_INTENT,
                new ComponentName("com.google.android.googleapps", "GoogleLoginService"),
                loginService);
        // The stub provider must be registered under the checkin authority before the event is
        // logged; the logged success leaves the device counted as checked in.
        Robolectric.setupContentProvider(CheckinEventsProvider.class, "android.server.checkin");
        Checkin.logEvent(app.getContentResolver(), Checkin.Events.Tag.CHECKIN_SUCCESS, null);
        // A sticky broadcast, so receivers registered later in the test still get the connected
        // state.
        setNetwork(true);
        // The platform hands an app its own meta-data with its ApplicationInfo.
        app.getApplicationInfo().metaData = app.getPackageManager().getApplicationInfo(
                app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // The filter needs CATEGORY_DEFAULT because implicit activity starts only match filters
        // that carry it; with it, PICK_WIFI_NETWORK resolves to the picker.
        ComponentName picker = new ComponentName(app, WifiPickerActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter pick = new IntentFilter("android.net.wifi.PICK_WIFI_NETWORK");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, pick);
    }

    /** The device's hardware keyboard slid open, as on the phones this setup was made for. */
    public void openKeyboard() {
        // Copies the current configuration so only the keyboard fields change, then applies it to
        // both the app's and the system resources, because code may read either one.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
        Resources.getSystem().updateConfiguration(config, app.getResources().getDisplayMetrics());
    }

    /**
     * Both the detailed and the plain state follow the flag, while the available flag stays true;
     * for example setNetwork(false) sends DISCONNECTED/DISCONNECTED. The sticky broadcast replaces
     * the previous one, and the idle lets receivers run before this method returns.
     */
    public void setNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    @Override
    protected void after() {
        // Stops the server that before() started.
        stop();
    }

    /**
     * Tests also call this mid-run to make the server unreachable; after() calls it again at the
     * end.
     */
    public void stop() {
        server.stop();
    }

    /**
     * The device's activity manager as far as setup asks it: the current configuration (for the
     * policy URLs' country). Robolectric's own answers null. Listed in robolectric.properties.
     */
    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class DeviceActivityManager {
        /**
         * An IActivityManager whose methods answer null or a primitive default; the proxy below
         * hands every call except getConfiguration to it.
         */
        private static final IActivityManager NULLS =
                ReflectionHelpers.createNullProxy(IActivityManager.class);

        @Implementation
        protected static IActivityManager getDefault() {
            // A new proxy per call. getConfiguration returns a copy of the current system
            // configuration, so callers see the values openKeyboard and the qualifiers set, and
            // changing the copy never alters the shared one.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] { IActivityManager.class }, (proxy, method, args) ->
                            method.getName().equals("getConfiguration")
                                    ? new Configuration(Resources.getSystem().getConfiguration())
                                    : method.invoke(NULLS, args));
        }
    }

    /**
     * No activity of this device runs in an SDK sandbox. Robolectric's activity thread has no
     * system context to ask, which embedded activities (LocalActivityManager) need.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class DeviceSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false, so no activity start takes the sandbox path.
            return false;
        }
    }

    /** Runs what the main looper has queued now. */
    public static void idle() {
        // Runs only what is already due; delayed messages wait until the looper clock is advanced,
        // as waitFor or idleMainLooper do.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock and the background threads run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20-second limit is wall-clock time, not looper time. Each round advances the looper
        // clock by 100 ms and sleeps 10 ms so worker threads can post; a reply a thread posts
        // after about 50 ms of real time is handled a few rounds later.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of an early return that would look
                // like success.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an activity as the system would, through its whole start-up. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, post-create, resume and visible; the
        // idle then runs what those callbacks posted to the main looper.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Launches the activity that the given one started last, with the intent it gave. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Pops the next recorded start, so each start is followed once; a null start or a
        // different component fails the test and shows what was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but started " + next);
        }
        return launch(type, next);
    }

    /** The next activity the given one starts, waiting for it. */
    public static Intent nextStarted(Activity from) {
        // A one-element array lets the lambda keep the intent it popped, since the condition
        // itself consumes the start.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The next activity started for a result, waiting for it. Robolectric lists every start there,
     * plain starts with request code -1, which are skipped.
     */
    public static ShadowActivity.IntentForResult nextStartedForResult(Activity from) {
        // Plain starts (request code -1) are popped and dropped inside the condition, so waitFor
        // only ends on a real for-result start.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            do {
                next[0] = shadowOf(from).getNextStartedActivityForResult();
            } while (next[0] != null && next[0].requestCode < 0);
            return next[0] != null;
        });
        Intent start;
        // Pops the all-starts list up to and including the same Intent object, so a later
        // nextStarted or follow does not see this start again; starts listed before it are dropped
        // as well.
        do { // the same start, from the list of all starts
            start = shadowOf(from).getNextStartedActivity();
        } while (start != null && start != next[0].intent);
        return next[0];
    }

    /** Starts a background task screen with the given user data, as the screen before it does. */
    public static <T extends BackgroundTask> T task(Class<T> type, String... keysAndValues) {
        // Keys and values alternate; for example task(T, "username", "a", "password", "b") stores
        // two entries, and an odd count throws on the last key. The screen gets an empty intent
        // because its input comes from mUserData.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            BaseActivity.mUserData.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return launch(type, new Intent());
    }

    /** The error screen's message, asserting that the activity went there. */
    public static String errorMessage(Activity from) {
        // Waits for the next start, requires it to be ShowErrorActivity and returns its "message"
        // extra.
        Intent error = nextStarted(from);
        if (!ShowErrorActivity.class.getName().equals(error.getComponent().getClassName())) {
            throw new AssertionError("expected the error screen but started " + error);
        }
        return error.getStringExtra("message");
    }
}
