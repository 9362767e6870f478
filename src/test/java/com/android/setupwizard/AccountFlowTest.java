/*
 * Drives the account screens end to end under Robolectric. Each test launches a screen, clicks its
 * buttons, reads the intent that screen started, and feeds results back by hand in place of the
 * next screen finishing. Shared state lives in BaseActivity's static user data map and in the
 * secure settings, which the tests read to see what each step recorded. The Host rule supplies the
 * application and the launch, follow and idle helpers.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.googleapps.LoginData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** Account intro, Skip and the finishing steps. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void accountIntroOpensChooserAndItsResultReachesWelcome() {
        // Clicking the logo starts the tutorial for a result. Returning RESULT_OK makes the
        // welcome screen start its next step, whose intent is resolved through the package manager
        // to show that it lands on AccountIntroActivity.
        SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class, new Intent());
        welcome.findViewById(R.id.android_logo).performClick();
        Intent tutorial = shadowOf(welcome).getNextStartedActivityForResult().intent;
        shadowOf(welcome).receiveResult(tutorial, Activity.RESULT_OK, null);
        Intent accounts = shadowOf(welcome).getNextStartedActivityForResult().intent;
        ComponentName handler = accounts.resolveActivity(host.app.getPackageManager());
        assertEquals(AccountIntroActivity.class.getName(), handler.getClassName());

        AccountIntroActivity intro = Host.launch(AccountIntroActivity.class,
                new Intent(accounts).setComponent(handler));
        intro.findViewById(R.id.next_button).performClick();
        Host.follow(intro, ChooseAccountActivity.class);
        // Represents a sign-in on the chooser: the username goes straight into the shared map
        // before the intro finishes.
        BaseActivity.mUserData.put("username", "alex.tester@gmail.com");
        intro.finish();

        // The intro's own result code and intent are relayed to the welcome screen. The welcome
        // screen then launches CloseAndLaunchActivity, and the username is still in the shared
        // map.
        shadowOf(welcome).receiveResult(accounts, shadowOf(intro).getResultCode(),
                shadowOf(intro).getResultIntent());
        assertEquals(CloseAndLaunchActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals("alex.tester@gmail.com", BaseActivity.mUserData.get("username"));
    }

    @Test
    public void skipRecordsLocationChoicesThenDateTimeThenCompletes() {
        ChooseAccountActivity choose = Host.launch(ChooseAccountActivity.class, new Intent());
        choose.findViewById(R.id.skip_button).performClick();
        Intent location = shadowOf(choose).getNextStartedActivityForResult().intent;
        // The intent that Skip started is launched as is, so the sharing screen runs with what the
        // chooser sent.
        LocationSharingActivity sharing = Host.launch(LocationSharingActivity.class, location);
        ((CheckBox) sharing.findViewById(R.id.agree_location_sharing)).setChecked(true);
        ((CheckBox) sharing.findViewById(R.id.agree_use_location)).setChecked(true);
        sharing.findViewById(R.id.next_button).performClick();
        assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(),
                LocationSharingActivity.USE_LOCATION_FOR_SERVICES, 0));
        assertEquals(LocationManager.NETWORK_PROVIDER, Settings.Secure.getString(
                host.app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        assertEquals(Activity.RESULT_OK, shadowOf(sharing).getResultCode());

        // After location comes the Settings date and time screen. Its RESULT_OK completes setup,
        // which shows as device_provisioned set to 1.
        shadowOf(choose).receiveResult(location, Activity.RESULT_OK, null);
        Intent dateTime = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals("com.android.settings.DateTimeSettingsSetupWizard",
                dateTime.getComponent().getClassName());
        shadowOf(choose).receiveResult(dateTime, Activity.RESULT_OK, null);
        assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0));
    }

    @Test
    public void finishAsHomeSavesAccountWalksStepsAndHandsOverToHome() {
        LoginData login = new LoginData();
        login.mUsername = "new.person@gmail.com";
        // Marks the account as new before the activity starts. The login data carries only the
        // username, which the finishing screen saves as a com.google account.
        BaseActivity.isNewAccount = true;
        ActivityController<CloseAndLaunchActivity> controller = Robolectric.buildActivity(
                CloseAndLaunchActivity.class,
                new Intent().putExtra("loginData", login).putExtra("primaryMessage", "Done")).setup();
        // Idles so that work the finishing screen queued has run before the account is checked.
        Host.idle();
        CloseAndLaunchActivity close = controller.get();
        assertEquals("new.person@gmail.com", AccountManager.get(host.app)
                .getAccountsByType("com.google")[0].name);
        Intent dateTime = shadowOf(close).getNextStartedActivityForResult().intent;
        assertEquals("com.android.settings.DateTimeSettingsSetupWizard",
                dateTime.getComponent().getClassName());

        // Recreation in the middle of the date step checks that the primary message is shown again
        // and that the new instance can still receive the result.
        close = controller.recreate().get(); // turned while the date is being set
        Host.idle();
        assertEquals("Done", ((TextView) close.findViewById(R.id.primary_message_label)).getText());
        shadowOf(close).receiveResult(dateTime, Activity.RESULT_OK, null);
        assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0));
        assertEquals("eclair_1", Settings.Secure.getString(host.app.getContentResolver(),
                "last_setup_shown"));
        // Finishing as home disables SetupWizardActivity, starts a home intent and asks for the
        // process to be killed, which the shadow records instead of killing it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(host.app, SetupWizardActivity.class)));
        assertTrue(shadowOf(close).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void finishNotAsHomeBringsBackTheTestActivityWithCompleted() {
        // SetupWizardActivity is disabled first. Launching the test activity then leaves
        // startedFromTestActivity set to "true" in the shared map.
        host.app.getPackageManager().setComponentEnabledSetting(new ComponentName(host.app,
                SetupWizardActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ActivityController<SetupWizardTestActivity> test =
                Robolectric.buildActivity(SetupWizardTestActivity.class).setup();
        Host.idle();
        assertEquals("true", BaseActivity.mUserData.get("startedFromTestActivity"));

        // With that mark set, the finishing screen returns to the test activity with completed set
        // to true and finishes itself. Delivering that intent as a new intent makes the test
        // activity finish with RESULT_OK.
        CloseAndLaunchActivity close = Host.launch(CloseAndLaunchActivity.class, new Intent());
        Intent back = shadowOf(close).getNextStartedActivity();
        assertEquals(SetupWizardTestActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("completed", false));
        assertTrue(close.isFinishing());

        test.newIntent(back);
        assertTrue(test.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(test.get()).getResultCode());
    }
}
