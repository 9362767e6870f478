/*
 * Checks the welcome screen and AccountIntroActivity under Robolectric by launching through Host
 * and reading the intents the activity started from its shadow, not by showing real follow-on
 * screens. The covered paths are: the logo tap to tutorial to account chooser, cleanup on a rerun,
 * waiting for the login service, CDMA activation through a fake phone binder, the emergency and
 * language buttons, modes that end setup at once, and the debug corner-tap bypass. Setup is judged
 * complete when DEVICE_PROVISIONED becomes 1 and the activity has disabled its own component,
 * which wizardEnabled reads.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Rule
    public final Host host = new Host();

    /**
     * Only an explicit DISABLED state counts as finished, so DEFAULT, the state of a fresh
     * install, and ENABLED both read as enabled.
     */
    private boolean wizardEnabled() {
        return host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(host.app,
                SetupWizardActivity.class)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    @Test
    public void welcomeShowsModelAndLogoTapStartsTutorialThenAccountSetup() {
        SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class, new Intent());
        TextView title = (TextView) welcome.findViewById(R.id.welcome_title);
        assertEquals("Welcome to your robolectric", title.getText().toString());
        // Runs a second of main-looper work so the hand has been shown and sized before its size
        // and position are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View logo = welcome.findViewById(R.id.android_logo);
        View hand = welcome.findViewById(R.id.the_hand);
        assertEquals(View.VISIBLE, hand.getVisibility());
        assertTrue(hand.getWidth() > 0);
        int[] l = new int[2];
        int[] h = new int[2];
        logo.getLocationInWindow(l);
        hand.getLocationInWindow(h);
        // Centres are compared with integer halves. For example, a logo at x=100 with width 80 has
        // its centre at 140, so a hand of width 40 must sit at x=120.
        assertEquals(l[0] + logo.getWidth() / 2, h[0] + hand.getWidth() / 2);
        assertEquals(l[1] + logo.getHeight() / 2, h[1] + hand.getHeight() / 2);
        logo.performClick();
        // The tutorial is started for a result, and feeding RESULT_OK back must start the account
        // chooser with allowSkip and firstRun set.
        Intent tutorial = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.SYSTEM_TUTORIAL", tutorial.getAction());
        assertTrue(tutorial.getBooleanExtra("isSetupWizard", false));

        shadowOf(welcome).receiveResult(tutorial, SetupWizardActivity.RESULT_OK, null);
        Intent accounts = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.accounts.ChooseAccount", accounts.getAction());
        assertTrue(accounts.getBooleanExtra("allowSkip", false));
        assertTrue(accounts.getBooleanExtra("firstRun", false));
    }

    @Test
    public void rerunResetsProvisionedAndDeletesOldAccountsBeforeGoingOn() {
        // DEVICE_PROVISIONED=1 and an existing com.google account make this a rerun. Launching
        // must reset the flag to 0 and remove the account before the logo leads on.
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
        AccountManager accounts = AccountManager.get(host.app);
        accounts.addAccountExplicitly(new Account("old@gmail.com", "com.google"), "pw", null);

        SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class, new Intent());
        assertEquals(0, Settings.Secure.getInt(host.app.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, -1));
        assertEquals(0, accounts.getAccountsByType("com.google").length);
        welcome.findViewById(R.id.android_logo).performClick();
        assertEquals("android.intent.action.SYSTEM_TUTORIAL",
                shadowOf(welcome).getNextStartedActivity().getAction());
    }

    @Test
    public void rerunHoldsLogoWhileTheLoginServiceIsNotConnected() {
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
        // Binding for the login service's action fails, so the service never connects and the logo
        // tap must start nothing.
        shadowOf(host.app).declareActionUnbindable("com.google.android.googleapps.GoogleLoginService");
        SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class, new Intent());
        welcome.findViewById(R.id.android_logo).performClick();
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void cdmaActivationComesFirstAndASkipGoesOnToTheTutorial() {
        // A one-element array lets the proxy lambda read a value that the finally block changes
        // later.
        boolean[] needsProvisioning = { true };
        // Registers a dynamic proxy as the "phone" service. needsOtaServiceProvisioning returns
        // the flag, and every other method returns null.
        ShadowServiceManager.addBinderService("phone", ITelephony.class, (ITelephony) Proxy
                .newProxyInstance(ITelephony.class.getClassLoader(), new Class<?>[] { ITelephony.class },
                        (proxy, method, args) -> method.getName().equals("needsOtaServiceProvisioning")
                                ? needsProvisioning[0] : null));
        // A controller is kept so the test can pause, resume and deliver new intents to this same
        // welcome instance.
        ActivityController<SetupWizardActivity> controller =
                Robolectric.buildActivity(SetupWizardActivity.class).setup();
        Host.idle();
        SetupWizardActivity welcome = controller.get();
        try {
            welcome.findViewById(R.id.android_logo).performClick();
        Intent activation = shadowOf(welcome).getNextStartedActivity();
        assertEquals("com.android.phone.InCallScreen.SHOW_ACTIVATION", activation.getAction());
        // The activation intent carries a PendingIntent that is fired when the user skips
        // activation.
        assertTrue(activation.getParcelableExtra("ota_user_skip_pending_intent") instanceof PendingIntent);

        // A plain pause and resume without the skip extra must start nothing, so the welcome
        // screen waits for the result of activation.
        controller.pause().resume();
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // The activity only goes on to the tutorial once a new intent carrying ota_user_skipped
        // arrives and it resumes.
        controller.pause().newIntent(new Intent().putExtra("ota_user_skipped", 0)).resume();
        assertEquals("android.intent.action.SYSTEM_TUTORIAL",
                shadowOf(welcome).getNextStartedActivity().getAction());
        } finally {
            needsProvisioning[0] = false; // the service stays registered for later tests
        }
    }

    @Test
    public void emergencyAndLanguageButtonsStartTheirPages() {
        SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class, new Intent());
        welcome.findViewById(R.id.welcome_emergency_dial).performClick();
        assertEquals("com.android.phone.EmergencyDialer.DIAL",
                shadowOf(welcome).getNextStartedActivity().getAction());
        // The emergency button is checked by its action, and the language button by its explicit
        // component class.
        welcome.findViewById(R.id.welcome_change_language).performClick();
        assertEquals("com.android.settings.LocalePickerInSetupWizard",
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disabledAndEmulatorModesCompleteSetupAtOnce() {
        // Both modes run in one test, so each pass resets DEVICE_PROVISIONED to 0 and ends by
        // returning the component to DEFAULT, and the second pass starts from the same state as
        // the first.
        for (String mode : new String[] { "DISABLED", "EMULATOR" }) {
            Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0);
            ShadowSystemProperties.override("ro.setupwizard.mode", mode);
            SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class, new Intent());
            assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(),
                    Settings.Secure.DEVICE_PROVISIONED, 0));
            assertFalse(wizardEnabled());
            // Finishing at once means starting the home screen: the first category of the next
            // started intent must be HOME.
            assertEquals(Intent.CATEGORY_HOME, shadowOf(welcome).getNextStartedActivity()
                    .getCategories().iterator().next());
            host.app.getPackageManager().setComponentEnabledSetting(new ComponentName(host.app,
                    SetupWizardActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        }
    }

    /**
     * Only an ACTION_UP, with equal down and event times, is sent through the activity's own
     * dispatchTouchEvent, so the bypass is expected to act on that event alone.
     */
    private static void tap(BaseActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bypassNeedsTheFourCornersInOrderAndRestartsOnAWrongOne() {
        // The bypass is exercised with ro.debuggable set to 1.
        ShadowSystemProperties.override("ro.debuggable", "1");
        SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class, new Intent());
        View frame = welcome.getActivityContentView();
        // Corners are taken 1 px inside the content frame. For a 480-wide frame, the right edge is
        // x=479.
        float w = frame.getWidth() - 1;
        float h = frame.getHeight() - 1;
        // top-left, top-right, then a wrong corner (bottom-left) resets the sequence
        tap(welcome, 1, 1);
        tap(welcome, w, 1);
        tap(welcome, 1, h);
        // After the wrong corner resets the count, bottom-right followed by bottom-left is not a
        // valid start, so the wizard must stay enabled.
        tap(welcome, w, h);
        tap(welcome, 1, h);
        assertTrue(wizardEnabled());
        // Top-left, top-right, bottom-right and bottom-left in that order must complete the
        // bypass, disabling the wizard and setting DEVICE_PROVISIONED to 1.
        tap(welcome, 1, 1);
        tap(welcome, w, 1);
        tap(welcome, w, h);
        tap(welcome, 1, h);
        assertFalse(wizardEnabled());
        assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0));
    }

    @Test
    public void bootstrapModeFollowsGlsOptionDataElseHome() {
        Bundle options = new Bundle();
        // isBootstrapMode=false inside the glsOptionData bundle turns bootstrap mode off, which
        // hides the title area and shows the add-account message.
        options.putBoolean("isBootstrapMode", false);
        AccountIntroActivity notBootstrap = Host.launch(AccountIntroActivity.class,
                new Intent().putExtra("glsOptionData", options));
        assertFalse(notBootstrap.isBootstrapMode());
        assertEquals(View.GONE, notBootstrap.findViewById(R.id.title_area).getVisibility());
        assertEquals(notBootstrap.getString(R.string.add_account_message),
                ((TextView) notBootstrap.findViewById(R.id.common_message)).getText().toString());

        // With no option bundle at all, the activity defaults to bootstrap mode and shows the
        // title area.
        AccountIntroActivity home = Host.launch(AccountIntroActivity.class, new Intent());
        assertTrue(home.isBootstrapMode());
        assertEquals(View.VISIBLE, home.findViewById(R.id.title_area).getVisibility());
    }
}
