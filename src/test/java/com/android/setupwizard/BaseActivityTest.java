/*
 * Checks behaviour shared through BaseActivity: whether the keyboard prompt or the content shows,
 * how the policy URLs are resolved, and the user name and domain helpers. Screens are launched
 * under Robolectric. The keyboard state is changed through resource qualifiers and configuration
 * changes, and a fake Gservices provider supplies settings values for the URL lookup.
 */
package com.android.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

/** The rules the screens share: keyboard prompts, policy URLs, name and domain checks. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Rule
    public final Host host = new Host();

    /**
     * Reads the frame that holds the content view. Child 0 is treated as the keyboard prompt and
     * child 2 as the content, as the assertions below use them; child 1 is not checked.
     */
    private static int[] visibilities(BaseActivity activity) {
        FrameLayout frame = (FrameLayout) activity.getActivityContentView().getParent();
        return new int[] { frame.getChildAt(0).getVisibility(), frame.getChildAt(2).getVisibility() };
    }

    @Test
    public void keyboardPromptOrContentFollowsKeyboardStateAndRequest() {
        // A screen asking for the open keyboard shows the prompt while the keyboard is closed.
        RuntimeEnvironment.setQualifiers("+keyshidden-nokeys");
        // On a first launch, LoginActivity asks for the open keyboard, so with no keyboard the
        // prompt is visible and the content is gone.
        ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        assertEquals(View.VISIBLE, visibilities(login)[0]);
        assertEquals(View.GONE, visibilities(login)[1]);

        Configuration open = new Configuration(login.getResources().getConfiguration());
        open.keyboard = Configuration.KEYBOARD_QWERTY;
        open.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // Opening a hardware QWERTY keyboard swaps the two.
        controller.configurationChange(open);
        assertEquals(View.GONE, visibilities(login)[0]);
        assertEquals(View.VISIBLE, visibilities(login)[1]);

        // A request for any keyboard state shows the content with the keyboard closed too.
        RuntimeEnvironment.setQualifiers("+keyshidden-nokeys");
        ChooseAccountActivity choose = Host.launch(ChooseAccountActivity.class, new Intent());
        assertEquals(View.GONE, visibilities(choose)[0]);
        assertEquals(View.VISIBLE, visibilities(choose)[1]);
    }

    /** A Gservices provider holding the given values, as the device's settings service would. */
    public static class GservicesProvider extends ContentProvider {
        /**
         * Static so the test can fill it before registration and clear it at the end. It is shared
         * by every instance of the provider.
         */
        static final java.util.Map<String, String> VALUES = new java.util.HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // Uses only the first selection argument as the key and returns at most one key/value
            // row. An unknown key gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" });
            if (VALUES.containsKey(args[0])) {
                cursor.addRow(new Object[] { args[0], VALUES.get(args[0]) });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void policyUrlComesFromGservicesThenPropertyThenFallbackWithPlaceholders() {
        android.content.ContentResolver cr = host.app.getContentResolver();
        // With neither a Gservices value nor a property, the built-in fallback is used with the
        // en_us locale filled in.
        assertEquals("http://www.google.com/intl/en_us/mobile/android/google-privacy.html",
                BaseActivity.AndroidPolicy.GOOGLE_PRIVACY_POLICY.getSecureUrl(cr));
        ShadowSystemProperties.override("ro.url.legal.google_privacy", "http://prop.example/%y/%z");
        // A property wins over the fallback. In it, %y becomes the language "en" and %z the
        // country "us".
        assertEquals("http://prop.example/en/us",
                BaseActivity.AndroidPolicy.GOOGLE_PRIVACY_POLICY.getSecureUrl(cr));

        // Here %s becomes "en_us", and the Gservices value wins even though a property for the
        // terms is also set.
        GservicesProvider.VALUES.put("setup_google_tos_url", "http://gservices.example/%s/tos");
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        ShadowSystemProperties.override("ro.url.legal.google_tos", "http://prop.example/tos");
        assertEquals("http://gservices.example/en_us/tos",
                BaseActivity.AndroidPolicy.GOOGLE_TERMS_OF_SERVICE.getSecureUrl(cr));
        // Cleared because the static map outlives this test.
        GservicesProvider.VALUES.clear();
    }

    @Test
    public void userAndDomainChecks() {
        BaseActivity activity = Host.launch(ChooseAccountActivity.class, new Intent());
        // A bare name gets @gmail.com appended, and a full address is kept as is. "sam@", with
        // nothing after the at sign, gives null.
        assertEquals("alex@gmail.com", activity.validateUsername("alex"));
        assertEquals("sam@mail.example", activity.validateUsername("sam@mail.example"));
        assertNull(activity.validateUsername("sam@"));
        assertTrue(activity.isUsernameValid("a.b@corp.example"));
        assertFalse(activity.isUsernameValid("a b@corp.example"));

        assertEquals("corp.example", activity.validateDomainNameOnly(" Jo@Corp.Example "));
        assertTrue(activity.isDomainNameValid("corp.example"));
        assertFalse(activity.isDomainNameValid("corp"));
        assertFalse(activity.isDomainNameValid("corp..example"));
        assertEquals("jo", activity.validateUserNameOnly("jo@corp.example"));
    }
}
