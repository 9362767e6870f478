/*
 * Checks the agreement text's clickable links, the dialog they open and when it may open, then the
 * backup-consent screen and the restore service behind it. Each test gets a fresh Host and an open
 * keyboard; links are found as BaseActivity.LinkSpan spans on the agreement labels and clicked
 * directly. Backup calls are observed through a recording IBackupManager proxy registered with
 * Robolectric's ServiceManager, and restore is checked from both ends: the consent screen starting
 * START_RESTORE, and BeginBackupService handling it.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.app.backup.IBackupManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

/** Policy links and their dialog; backup consent and the restore service. */
@RunWith(RobolectricTestRunner.class)
public class PolicyAndBackupTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        // These screens expect an open hardware keyboard; the keyboard-prompt test overrides it
        // with qualifiers.
        host.openKeyboard();
    }

    /**
     * Returns the label's LinkSpans as getSpans gives them, after checking that the first covers
     * exactly the words "privacy policy", so a retitled or reordered text fails here before any
     * click.
     */
    private static BaseActivity.LinkSpan[] links(Activity activity, int id) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
        BaseActivity.LinkSpan[] spans = text.getSpans(0, text.length(), BaseActivity.LinkSpan.class);
        assertEquals("privacy policy", text.subSequence(text.getSpanStart(spans[0]),
                text.getSpanEnd(spans[0])).toString());
        return spans;
    }

    @Test
    public void agreementLinksOpenThePolicyDialogAndCloseDismissesIt() {
        // Each of these agreement labels must carry two links.
        assertEquals(2, links(Host.launch(SetupWizardActivity.class, new Intent()), R.id.android_agreement).length);
        assertEquals(2, links(Host.launch(CreateAccountActivity.class, new Intent()), R.id.agreement_label).length);
        assertEquals(2, links(Host.launch(LoginActivity.class, new Intent()), R.id.agreement_label).length);
        ChooseAccountActivity choose = Host.launch(ChooseAccountActivity.class, new Intent());
        // The click goes straight to the span, without touch events; the dialog then shows the
        // policy page in a WebView that is its content's first child.
        links(choose, R.id.android_agreement)[0].onClick(choose.findViewById(R.id.android_agreement));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(choose.getString(R.string.google_privacy_policy_title),
                shadowOf(dialog).getTitle().toString());
        WebView page = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("http://www.google.com/intl/en_us/mobile/android/google-privacy.html",
                shadowOf(page).getLastLoadedUrl());
        // Close is the positive button; the idle runs anything the click posted before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void policyDialogWaitsWhileTheKeyboardPromptCoversTheScreen() {
        // The "+" adds these qualifiers to the current ones, so this activity starts with the
        // keyboard hidden, overriding setUp.
        RuntimeEnvironment.setQualifiers("+keyshidden-nokeys");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        links(login, R.id.agreement_label)[1].onClick(login.findViewById(R.id.agreement_label));
        // While the keyboard prompt covers the screen, the click shows no dialog. Opening the
        // keyboard through a configuration change then shows the dialog for the second link, the
        // Android policy.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        Configuration open = new Configuration(login.getResources().getConfiguration());
        open.keyboard = Configuration.KEYBOARD_QWERTY;
        open.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        controller.configurationChange(open);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.android_privacy_policy_title),
                shadowOf(dialog).getTitle().toString());
    }

    /**
     * Registers a backup binder proxy that appends each setBackupEnabled argument in call order
     * and answers false for boolean methods and null for others. The returned list is live, so
     * calls made later in the test show up in it.
     */
    private List<Boolean> recordBackupEnabled() {
        List<Boolean> calls = new ArrayList<>();
        ShadowServiceManager.addBinderService("backup", IBackupManager.class, (IBackupManager) Proxy
                .newProxyInstance(IBackupManager.class.getClassLoader(), new Class<?>[] { IBackupManager.class },
                        (proxy, method, args) -> {
                            if (method.getName().equals("setBackupEnabled")) {
                                calls.add((Boolean) args[0]);
                            }
                            return method.getReturnType() == boolean.class ? false : null;
                        }));
        return calls;
    }

    @Test
    public void backupConsentOffersRestoreOnFirstRunAndStartsTheRestoreService() {
        // Registered before any launch so the activities find the recording binder.
        List<Boolean> backupEnabled = recordBackupEnabled();
        BackupConsentActivity created = Host.launch(BackupConsentActivity.class, new Intent()
                .putExtra("firstRun", true).putExtra("EXTRA_ACCOUNT_WAS_NEWLY_CREATED", true));
        // For a newly created account the restore checkbox is hidden; unchecking backup and
        // tapping Next disables backup once and sets RESULT_OK.
        assertEquals(View.GONE, created.findViewById(R.id.checkbox_agree_restore).getVisibility());
        ((CheckBox) created.findViewById(R.id.agree_backup)).setChecked(false);
        created.findViewById(R.id.next_button).performClick();
        assertEquals(Arrays.asList(false), backupEnabled);
        assertEquals(Activity.RESULT_OK, shadowOf(created).getResultCode());

        // Without the new-account extra, both boxes start checked.
        BackupConsentActivity consent = Host.launch(BackupConsentActivity.class,
                new Intent().putExtra("firstRun", true));
        assertTrue(((CheckBox) consent.findViewById(R.id.agree_backup)).isChecked());
        assertTrue(((CheckBox) consent.findViewById(R.id.agree_restore)).isChecked());
        consent.findViewById(R.id.next_button).performClick();
        Intent restore;
        // The first service matching START_RESTORE must resolve through the package manager to
        // BeginBackupService.
        do { // the login service's binding is listed too
            restore = shadowOf(consent).getNextStartedService();
        } while (!"android.intent.action.START_RESTORE".equals(restore.getAction()));
        assertEquals(BeginBackupService.class.getName(), host.app.getPackageManager()
                .queryIntentServices(restore, 0).get(0).serviceInfo.name);
        // Next stays disabled while the restore runs.
        assertFalse(consent.findViewById(R.id.next_button).isEnabled());

        // The restore service stops once the restore is done.
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        // The last bound connection is taken as the restore service's. Host turned off the
        // automatic disconnect on unbind, so the test reports the disconnect by hand.
        bound.get(bound.size() - 1).onServiceDisconnected(
                new ComponentName(host.app, BeginBackupService.class));
        Host.idle();
        // The list holds false from the first screen, then true once the restore has ended; the
        // screen then finishes.
        assertEquals(Arrays.asList(false, true), backupEnabled);
        assertTrue(consent.isFinishing());
    }

    @Test
    public void upgradePassesThroughWhenAlreadyProvisionedAtThisVersion() {
        // With backup already provisioned, the UPGRADE_SETUP action finishes the screen at once
        // and records the version string in last_setup_shown.
        Settings.Secure.putInt(host.app.getContentResolver(), "backup_provisioned", 1);
        BackupConsentActivity upgrade = Host.launch(BackupConsentActivity.class,
                new Intent("android.intent.action.UPGRADE_SETUP"));
        assertTrue(upgrade.isFinishing());
        assertEquals("eclair_1", Settings.Secure.getString(host.app.getContentResolver(),
                "last_setup_shown"));
    }

    @Test
    public void restoreServiceRestoresTheFirstSetOnceAndStops() {
        // One restore set with token 7. Binding twice must still restore once, so the count is 1,
        // and the service then stops itself.
        shadowOf(new BackupManager(host.app)).addAvailableRestoreSets(7L, Arrays.asList("com.example.notes"));
        ServiceController<BeginBackupService> controller =
                Robolectric.buildService(BeginBackupService.class).create();
        BeginBackupService service = controller.get();
        service.onBind(new Intent("android.intent.action.START_RESTORE"));
        service.onBind(new Intent("android.intent.action.START_RESTORE"));
        Host.idle();
        assertEquals(7L, shadowOf(new BackupManager(host.app)).getPackageRestoreToken("com.example.notes"));
        assertEquals(1, shadowOf(new BackupManager(host.app)).getPackageRestoreCount("com.example.notes"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With null restore sets there is nothing to restore, and the service still stops itself.
        BeginBackupService empty = Robolectric.buildService(BeginBackupService.class).create().get();
        shadowOf(new BackupManager(host.app)).setNullAvailableRestoreSets(true);
        empty.onBind(new Intent("android.intent.action.START_RESTORE"));
        Host.idle();
        assertTrue(shadowOf(empty).isStoppedBySelf());
    }
}
