/*
 * Base class for the setup wizard's screens. Each screen's window holds a FrameLayout whose
 * children are, in order, an open-keyboard prompt, a close-keyboard prompt and the screen's own
 * content, and only one of these is visible at a time. onCreate reads system properties and the
 * intent to set the provisioning mode, home-activity status, bypass and back-key rules, and it
 * must finish before subclasses call addContentView, setDefaultButton or the other view helpers.
 * Subclasses override start, updateWidgetState and the other hooks. onSetupComplete marks the
 * device provisioned and then either starts the home screen or returns to the wizard's main
 * activity. Policy agreements are found through AndroidPolicy URL lookup and shown in a dialog
 * from links that LinkSpan builds.
 */
package com.android.setupwizard;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.app.IActivityManager;
import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.Annotation;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.common.GoogleWebContentHelper;
import com.google.android.gsf.Gservices;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class BaseActivity extends NetworkMonitoringActivity implements TextWatcher {

    /**
     * Read once when the class loads, so a later change to the log level takes effect only after
     * the process restarts.
     */
    protected static final boolean LOCAL_LOGV = Log.isLoggable("SetupWizard", Log.VERBOSE);

    /**
     * An explicit component in the phone app. onPrepareOptionsMenu uses it to decide whether the
     * APN item is shown, and onOptionsItemSelected uses it to launch that item.
     */
    private static final Intent sWirelessSettingsIntent = new Intent()
            .setClassName("com.android.phone", "com.android.phone.Settings");

    /**
     * Static, so every screen in the process shares it. Options item 1 toggles it.
     */
    static boolean doRestore = true;

    static boolean isNewAccount = false;

    /**
     * Static map shared by every screen in the process. onSetupComplete checks only whether the
     * "startedFromTestActivity" key is present, to choose which activity to return to.
     */
    protected static HashMap<String, Object> mUserData = new HashMap<String, Object>();

    /**
     * Static, so a request made on one screen carries into the next screen's updateView. With 0,
     * the open-keyboard prompt shows while no hardware keyboard is out. With 2, the content always
     * shows. With 1, the close-keyboard prompt would show while a keyboard is out.
     */
    private static int mRequestedView = 0;

    /**
     * Set by showAgreement. The dialog's close button and cancel listener set it back to null, so
     * showDialogs does not show a dialog the user has already dismissed.
     */
    private AlertDialog mAgreementView;

    /**
     * Children by index: 0 is the open-keyboard prompt, 1 is the close-keyboard prompt, and 2 is
     * the content added by addContentView. updateView, isActivityVisible and
     * getActivityContentView all rely on this order.
     */
    private FrameLayout mFrameLayout;
    /**
     * Set only when setDefaultButton is called with indicatePrimary true. Its enabled state
     * decides whether a default-button click runs start.
     */
    private View mPrimaryButton;
    /**
     * How far the user has got through the corner-tap bypass sequence, from 0 to 4. See
     * dispatchTouchEvent.
     */
    private int mState = 0;
    /**
     * Set in onCreate from whether the SetupWizardActivity component is enabled.
     */
    private boolean mIsHomeActivity = false;
    protected boolean mEnterpriseMode = false;
    protected Mode mProvisioningMode = Mode.OPTIONAL;
    /**
     * True on debuggable builds or when the bypass property is set. Only then does
     * dispatchTouchEvent track corner taps.
     */
    private boolean mEnableBypass = false;
    private Handler mHandler = new Handler();
    /**
     * Null until isBootstrapMode first works it out from the intent. After that the cached value
     * is used.
     */
    protected Boolean mBootstrapMode = null;

    private View mTitleArea;

    /**
     * Set to true to let the user go back in the flow
     * by pressing hard back.
     */
    protected boolean mAllowBackHardKey;

    protected TextView mOpenKeyboardTitle;
    protected TextView mCloseKeyboardTitle;

    private View.OnClickListener mOnLanguageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            changeLanguage();
        }
    };

    private View.OnClickListener mOnEmergencyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            placeEmergencyCall();
        }
    };

    protected View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };
    
    /**
     * Shared by every view given to setDefaultButton. If no primary button was registered, a click
     * does nothing.
     */
    private View.OnClickListener mOnDefaultButtonClicked = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPrimaryButton != null) {
                if (mPrimaryButton.isEnabled()) {
                    start();
                } else {
                    updateWidgetState();
                }
            }
        }
    };

    /**
     * TextUtils.expandTemplate fills the ^1 placeholder of the resource with Build.MODEL, or with
     * the default device name when the model is empty. For example, a template "Set up your ^1"
     * with model "X1" gives "Set up your X1".
     */
    protected String getStringWithDeviceName(int resid) {
        String device = Build.MODEL;
        if (TextUtils.isEmpty(device)) {
            device = getString(R.string.default_device_name);
        }
        CharSequence msg = TextUtils.expandTemplate(getText(resid), device);
        return msg.toString();
    }

    /**
     * Value 2 matches neither prompt branch in updateView, so the content shows whether or not a
     * keyboard is out.
     */
    protected void requestAnyKeyboard() {
        mRequestedView = 2;
        updateView();
    }

    /**
     * With 0, the open-keyboard prompt covers the content until a hardware keyboard is exposed.
     */
    protected void requestOpenKeyboard() {
        mRequestedView = 0;
        updateView();
    }

    /**
     * A null view, where a layout has no back button, is skipped.
     */
    protected void setBackButton(View backButton) {
        if (backButton != null) {
            backButton.setOnClickListener(mBackButtonClickListener);
        }
    }

    /**
     * A name without "@" gets the mail host, e.g. "alex" gives "alex@gmail.com". Returns null
     * when the result is not a well-formed address.
     */
    protected String validateUsername(String username) {
        // The input is trimmed before the '@' check, so " alex " also becomes "alex@" plus the
        // host. Input that already contains '@' is only checked against the pattern. A null
        // username throws NullPointerException here.
        String fullUsername = username.trim();
        if (fullUsername.indexOf('@') == -1) {
            fullUsername = fullUsername + "@" + getString(R.string.gmail_host_name);
        }
        return isUsernameValid(fullUsername) ? fullUsername : null;
    }

    protected boolean isUsernameValid(String username) {
        // A null argument gives false instead of throwing.
        return username != null && Patterns.EMAIL_ADDRESS.matcher(username).matches();
    }

    /**
     * The domain part alone, trimmed and lowercased: "Me@Corp.Example " gives "corp.example".
     */
    protected String validateDomainNameOnly(String name) {
        // Lowercasing with Locale.ROOT does not depend on the device locale. With no '@',
        // lastIndexOf gives -1, so the whole trimmed string comes back: "corp.example" gives
        // "corp.example".
        String domain = name.trim().toLowerCase(Locale.ROOT);
        return domain.substring(domain.lastIndexOf('@') + 1);
    }

    protected boolean isDomainNameValid(String name) {
        return DOMAIN_NAME.matcher(validateDomainNameOnly(name)).matches();
    }

    /**
     * The user part alone, for a domain that is already known: "jo@corp.example" gives "jo".
     */
    protected String validateUserNameOnly(String name) {
        String user = name.trim();
        int at = user.indexOf('@');
        // With no '@', the trimmed input is returned whole. With several, the cut is at the first
        // one, so "a@b@c" gives "a".
        return at == -1 ? user : user.substring(0, at);
    }

    /**
     * Accepts lowercase letters only, so callers must lowercase first, as validateDomainNameOnly
     * does. The last label must be at least two characters long.
     */
    private static final Pattern DOMAIN_NAME =
            Pattern.compile("([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z][a-z0-9-]*[a-z0-9]");

    /**
     * The result comes back to onActivityResult with request code 6.
     */
    protected void showLocationSharing() {
        startActivityForResult(new Intent(this, LocationSharingActivity.class), 6);
    }

    protected boolean isWifiOnlyBuild() {
        // Any device without the telephony feature counts as Wi-Fi-only.
        return !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
    
    protected boolean isActivityVisible() {
        // Child 2 exists only after addContentView. Before that this returns false, so
        // showAgreement does not show its dialog yet.
        View activity = mFrameLayout.getChildAt(2);
        return activity != null && activity.getVisibility() == View.VISIBLE;
    }

    protected boolean isKeyboardShowing() {
        Configuration config = getResources().getConfiguration();
        // True only when the hardware keyboard is QWERTY and currently exposed. A hidden or
        // non-QWERTY keyboard counts as not showing.
        return Configuration.KEYBOARD_QWERTY == config.keyboard
                && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    protected void stopAnimation(final AnimationDrawable animation) {
        if (animation != null) {
            // The Handler was created with the activity, so it posts to the activity's looper. The
            // stop therefore runs on that thread whichever thread calls this. The isRunning check
            // skips animations that have already stopped.
            mHandler.post(new Runnable() {
                public void run() {
                    if (animation.isRunning()) {
                        animation.stop();
                    }
                }
            });
        }
    }

    /**
     * Makes exactly one of the three children visible. Trace: with no keyboard and mRequestedView
     * 0, the open prompt shows and the content and dialogs are hidden. With a keyboard out and 0,
     * the else branch runs, so the content shows and dialogs return. Missing children are skipped,
     * so this can run before addContentView.
     */
    private void updateView() {
        View activityView = mFrameLayout.getChildAt(2);
        View openKeyboardView = mFrameLayout.getChildAt(0);
        View closeKeyboardView = mFrameLayout.getChildAt(1);

        int openVisibility;
        int closeVisibility;
        int appVisibility;
        boolean keyboardVisible = isKeyboardShowing();
        if (keyboardVisible && mRequestedView == 1) {
            openVisibility = View.GONE;
            closeVisibility = View.VISIBLE;
            appVisibility = View.GONE;
            // The agreement dialog is hidden along with the content so it does not float over a
            // prompt. The else branch shows it again.
            hideDialogs();
        } else if (!keyboardVisible && mRequestedView == 0) {
            openVisibility = View.VISIBLE;
            closeVisibility = View.GONE;
            appVisibility = View.GONE;
            hideDialogs();
        } else {
            openVisibility = View.GONE;
            closeVisibility = View.GONE;
            appVisibility = View.VISIBLE;
            showDialogs();
        }

        if (openKeyboardView != null) {
            openKeyboardView.setVisibility(openVisibility);
        }
        if (closeKeyboardView != null) {
            closeKeyboardView.setVisibility(closeVisibility);
        }
        if (activityView != null) {
            activityView.setVisibility(appVisibility);
        }
    }
    
    /**
     * Lets a home-activity screen, where onCreate turns back off, accept the back key.
     */
    protected void overrideAllowBackHardkey() {
        mAllowBackHardKey = true;
    }
    
    /**
     * Hook for subclasses. It runs when a default button is clicked while the primary button is
     * enabled, and does nothing here.
     */
    protected void start() {

    }
    
    /**
     * Every view passed here gets the shared click listener. Only with indicatePrimary true does
     * the view become the primary button, replacing any earlier one.
     */
    protected void setDefaultButton(View view, boolean indicatePrimary) {
        if (indicatePrimary) {
            mPrimaryButton = view;
        }
        view.setOnClickListener(mOnDefaultButtonClicked);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only ACTION_UP events count, and each is tested against the outer thirds of the frame.
        // Taps at top-left, top-right, bottom-right and bottom-left, in that order, reach state 4.
        // Any other tap resets to 0, but a top-left tap always restarts at 1. Example: in a
        // 300x600 frame at the origin the tolerances are 100 and 200, so a tap at (50,150) counts
        // as left and top.
        if (mEnableBypass && ev.getAction() == MotionEvent.ACTION_UP) {

            float x = ev.getX();
            float y = ev.getY();
            float x_tolerance = (mFrameLayout.getRight() - mFrameLayout.getLeft()) / 3.0f;
            float y_tolerance = (mFrameLayout.getBottom() - mFrameLayout.getTop()) / 3.0f;
            boolean left = ((x - mFrameLayout.getLeft()) < x_tolerance);
            boolean right = ((mFrameLayout.getRight() - x) < x_tolerance);
            boolean top = ((y - mFrameLayout.getTop()) < y_tolerance);
            boolean bottom = ((mFrameLayout.getBottom() - y) < y_tolerance);
            if (left && top) {
                mState = 1;
            } else if (mState == 1 && right && top) {
                mState = 2;
            } else if (mState == 2 && right && bottom) {
                mState = 3;
            } else if (mState == 3 && left && bottom) {
                mState = 4;
            } else {
                mState = 0;
            }

            // Finishes setup without restoring apps. The touch event still goes on to super below.
            if (mState == 4) {
                setResult(BaseActivity.RESULT_CANCELED);
                enableNotifications();
                onSetupComplete(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Back is set apart only when mAllowBackHardKey is true. Otherwise it is treated like any
        // other system key and swallowed below.
        final boolean isBackKey = ev.getKeyCode() == KeyEvent.KEYCODE_BACK && mAllowBackHardKey;
        final boolean isMenuKey = ev.getKeyCode() == KeyEvent.KEYCODE_MENU;
        final boolean isCallKey = ev.getKeyCode() == KeyEvent.KEYCODE_CALL;
        boolean handled = true;
        // System keys, other than an allowed back or menu, stay handled and never reach super. The
        // call key is the exception: it goes to super when this is not the home activity.
        if (ev.isSystem() && !isBackKey && !isMenuKey) {
            if (isCallKey) {
                if (!isHomeActivity()) {
                    return super.dispatchKeyEvent(ev);
                }
                // Swallow the call key and start emergency dialing on its first key down.
                if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
                    placeEmergencyCall();
                }
            }
        } else {
            handled = super.dispatchKeyEvent(ev);
        }
        return handled;
    }

    protected void placeEmergencyCall() {
        try {
            Intent emergencyIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
            // NEW_TASK puts the dialer in its own task, and EXCLUDE_FROM_RECENTS keeps that task
            // out of the recent-apps list.
            emergencyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(emergencyIntent);
        } catch (ActivityNotFoundException e) {
           Log.e("SetupWizard", "Can't find the emergency dialer: com.android.phone.EmergencyDialer.DIAL");
        }
    }

    /**
     * If the picker is missing, the failure is only logged and the screen stays as it is.
     */
    protected void changeLanguage() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings",
                    "com.android.settings.LocalePickerInSetupWizard");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("SetupWizard", "Can't find locale settings: com.android.settings.LocalePickerInSetupWizard");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A hardKeyboardHidden value other than NO or YES triggers neither hook.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            onKeyboardOpened();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            onKeyboardClosed();
        }
    }

    protected void onKeyboardOpened() {
        updateView();
    }
    
    protected void onKeyboardClosed() {
        updateView();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts focus back on the view whose id onSaveInstanceState stored. -1 covers both no
        // focused view and a focused view without an id (View.NO_ID is -1).
        int currentId = savedInstanceState.getInt("currentFocus", -1);
        if (currentId != -1) {
            View v = findViewById(currentId);
            if (v != null) {
                v.requestFocus();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View current = getCurrentFocus();
        int currentFocus = current != null ? current.getId() : -1;
        outState.putInt("currentFocus", currentFocus);
    }

    /**
     * Subclasses return true to have onCreate set the full-screen window flag. It is read before
     * the content view is set.
     */
    protected boolean isFullScreen() {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wizard counts as home while the SetupWizardActivity component is not disabled.
        // onSetupComplete disables it, so later launches see false.
        PackageManager pm = getPackageManager();
        int setupWizardComponentState = pm.getComponentEnabledSetting(new ComponentName(
                BaseActivity.this, SetupWizardActivity.class));
        mIsHomeActivity = (setupWizardComponentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        || setupWizardComponentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        // Enum.valueOf is case-sensitive and throws on unknown names. An unset, misspelled or
        // lowercase value such as "optional" therefore ends up as OPTIONAL.
        String modeString = SystemProperties.get(Constants.PROVISIONING_MODE, Mode.OPTIONAL.name());
        try {
            mProvisioningMode = Mode.valueOf(modeString);
        } catch (IllegalArgumentException e) {
            mProvisioningMode = Mode.OPTIONAL;
        }
        
        // requestWindowFeature has to come before setContentView, which is why this runs before
        // initViews. isBootstrapMode depends on mIsHomeActivity, so it runs after that has been
        // set.
        if (isBootstrapMode()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else if (shouldShowCustomTitle()) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        mEnterpriseMode = SystemProperties.getBoolean(Constants.ENTERPRISE_MODE, false);

        // The back key is off when the wizard runs as home and on when another screen launched it.
        // overrideAllowBackHardkey can change this later.
        mAllowBackHardKey = !isHomeActivity();
        
        mEnableBypass = SystemProperties.getBoolean(Constants.RO_DEBUGGABLE, false) 
                || SystemProperties.getBoolean(Constants.SETUPWIZARD_ENABLE_BYPASS, false);

        // With the monkey property and bypass both set, provisioning is forced to DISABLED
        // whatever the property above said.
        if (SystemProperties.getBoolean(Constants.RO_MONKEY, false) && mEnableBypass) {
            mProvisioningMode = Mode.DISABLED;
        }

        if (isFullScreen()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        initViews();
        setContentView(mFrameLayout);
        // Applies the title bar layout for the custom-title feature requested above.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
        // No content has been added yet, so this first pass can show only one of the prompts or
        // leave the frame empty.
        updateView();
    }

    protected boolean isBootstrapMode() {
        if (mBootstrapMode == null) {
            // An isBootstrapMode value in the option bundle overrides the default. A missing
            // bundle or key falls back to home-activity status. The first call fixes the value for
            // the life of the activity.
            Bundle option = getIntent().getBundleExtra(GLS_OPTION_DATA);
            // Default to bootstrap mode if we are the home activity.
            mBootstrapMode = option != null ? option.getBoolean("isBootstrapMode", isHomeActivity())
                    : isHomeActivity();
        }
        return mBootstrapMode;
    }
    
    protected Mode getMode() {
        return mProvisioningMode;
    }

    protected boolean isHomeActivity() {
        return mIsHomeActivity;
    }

    private void initViews() {
        // The guard builds the two prompt views only once per activity, keeping them at indices 0
        // and 1.
        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(this);

            LayoutInflater inflate = getLayoutInflater();

            View openKeyboardView = inflate.inflate(R.layout.open_keyboard_view, null);
            openKeyboardView.findViewById(R.id.open_emergency_dial).setOnClickListener(
                    mOnEmergencyClickListener);
            openKeyboardView.findViewById(R.id.open_change_language).setOnClickListener(
                    mOnLanguageClickListener);
            // Kept in fields so subclasses can set the prompt titles.
            mOpenKeyboardTitle = (TextView) openKeyboardView
                    .findViewById(R.id.open_keyboard_message_title_label);
            mFrameLayout.addView(openKeyboardView);

            View closeKeyboardView = inflate.inflate(R.layout.close_keyboard_view, null);
            closeKeyboardView.findViewById(R.id.close_emergency_dial).setOnClickListener(
                    mOnEmergencyClickListener);
            closeKeyboardView.findViewById(R.id.close_change_language).setOnClickListener(
                    mOnLanguageClickListener);
            mCloseKeyboardTitle = (TextView) closeKeyboardView
                    .findViewById(R.id.close_keyboard_message_title_label);
            mFrameLayout.addView(closeKeyboardView);
        }
    }

    /**
     * Looked up again every time content is added. Outside bootstrap mode the title area is
     * hidden. In bootstrap mode it is left as it is.
     */
    private void maybeHideTitleArea() {
        mTitleArea = findViewById(R.id.title_area);
        if (!isBootstrapMode()) {
            if (mTitleArea != null) {
                mTitleArea.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflated with no parent, so layout parameters on the resource's root element are not
     * applied.
     */
    protected void addContentView(int resource) {
        View view = getLayoutInflater().inflate(resource, null);
        addContentView(view);
    }

    /**
     * Meant to be called once per screen: the view has to become child 2, which every index-2
     * lookup expects. updateView then shows or hides it for the current keyboard state.
     */
    protected void addContentView(View view) {
        mFrameLayout.addView(view);
        updateView();
        maybeHideTitleArea();
    }

    /**
     * Null before onCreate has built the frame, or before any content has been added.
     */
    protected View getActivityContentView() {
        return mFrameLayout != null ? mFrameLayout.getChildAt(2) : null;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Subclasses register this activity as a TextWatcher on their fields, so every edit refreshes
     * widget state. The other two callbacks are left empty.
     */
    public void afterTextChanged(Editable s) {
        updateWidgetState();
    }

    /**
     * Hook for subclasses to enable or disable widgets. It runs after text changes and when a
     * disabled primary button is clicked.
     */
    public void updateWidgetState() {
    }

    /**
     * Hide any dialogs we may have showing.
     */
    protected void hideDialogs() {
        if (mAgreementView != null) {
            mAgreementView.hide();
        }
    }

    /**
     * Re-show any dialogs that we may have had showing.
     */
    protected void showDialogs() {
        if (mAgreementView != null) {
            mAgreementView.show();
        }
    }

    protected void disableNotifications() {
        // Only the home-activity wizard changes the status bar. When launched otherwise, the
        // status bar is left alone.
        if (isHomeActivity()) {
            // Disable the status bar.
            final StatusBarManager statusBar = (StatusBarManager) getApplication()
                    .getSystemService(Context.STATUS_BAR_SERVICE);
            statusBar.disable(7);
        }
    }

    protected void enableNotifications() {
        if (isHomeActivity()) {
            // Re-enable the status bar.
            final StatusBarManager statusBar = (StatusBarManager) getApplication()
                    .getSystemService(Context.STATUS_BAR_SERVICE);
            // DISABLE_NONE clears every disable flag that disableNotifications set.
            statusBar.disable(StatusBarManager.DISABLE_NONE);
        }
    }

    /**
     * Replaces any earlier dialog reference. If the content is hidden behind a prompt, the dialog
     * is not shown now, and showDialogs shows it once updateView reveals the content.
     */
    protected void showAgreement(AndroidPolicy policy) {
        mAgreementView = new WebViewDialog(this, policy);
        if (isActivityVisible()) {
            mAgreementView.show();
        }
    }

    /**
     * Copies the android.SETUP_VERSION meta-data into the secure setting "last_setup_shown". If
     * the meta-data or package is missing, the setting is left unchanged.
     */
    public void updateLastSetupShown() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                String vers = ai.metaData.getString("android.SETUP_VERSION");
                if (vers != null) {
                    Settings.Secure.putString(getContentResolver(), "last_setup_shown", vers);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Order: status bar back on, user activity, provisioned flag, setup version, then navigation.
     * The home path ends the process. The other path finishes this activity after returning to the
     * wizard with a "completed" extra that carries restoreApps.
     */
    protected void onSetupComplete(boolean restoreApps) {
        enableNotifications();

        // Send a user activity event to reset the power-save timer.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.userActivity(SystemClock.uptimeMillis(), true);
        } else {
            Log.e("SetupWizard", "Can't get powermanager");
        }
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);

        updateLastSetupShown();

        boolean updateLauncher = false;
        if (isHomeActivity()) {
            Log.v("SetupWizard", "System thinks we're the home activity. Removing SetupWizard...");
            // The component is disabled before the HOME intent is sent so that the intent resolves
            // to a launcher rather than back to the wizard. DONT_KILL_APP keeps the process alive
            // until the explicit kill below.
            getPackageManager().setComponentEnabledSetting(new ComponentName(BaseActivity.this,
                    SetupWizardActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null).addCategory(
                    Intent.CATEGORY_HOME).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launcherIntent);
            updateLauncher = true;
        }
        else {
            Intent reorderActivity = null;
            // Only whether the key is present matters, not its value.
            if (mUserData.get("startedFromTestActivity") != null) {
                reorderActivity = new Intent(this, SetupWizardTestActivity.class);
            } else {
                reorderActivity = new Intent(this, SetupWizardActivity.class);
            }
            reorderActivity.putExtra("completed", restoreApps);
            // CLEAR_TOP finishes the activities above the existing wizard instance in the task, so
            // the user lands back on it.
            reorderActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(reorderActivity);

        }
        if (LOCAL_LOGV) Log.v("SetupWizard", "*** SetupWizard completed ***");

        if (updateLauncher) {
            // End the process once the home activity has been started.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the APN entry that onPrepareOptionsMenu and onOptionsItemSelected match on.
        menu.add(0, 0, 0, R.string.add_apn).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Show the APN menu entry only if the wireless settings UI exists.
        final boolean apn = getPackageManager().resolveActivity(sWirelessSettingsIntent,
              PackageManager.MATCH_DEFAULT_ONLY) != null;
        menu.findItem(0).setVisible(apn);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                try {
                    startActivity(sWirelessSettingsIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e("SetupWizard", "Can't launch settings, intent = " + sWirelessSettingsIntent);
                }
                break;

            case 1:
                // Static toggle, so the choice holds for every later screen in the process.
                doRestore = !doRestore;
                Toast.makeText(this, doRestore ? R.string.restore_enabled :
                    R.string.restore_disabled, Toast.LENGTH_SHORT).show();
                break;

        }
        // super's result is returned even after an item has been handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the date and time aren't configured, turns off automatic time and starts
     * DateTimeSettingsSetupWizard for result.
     *
     * @return true if the date/time settings activity was started.
     */
    public boolean maybeOpenDateTimeSettings(boolean callerDisplayedDialog) {
        // Automatic time is turned off before the launch so the manual settings stay in effect. If
        // the launch fails, automatic time stays off and false is returned. The settings result
        // comes back with request code 2.
        if (timeDateConfigured()) {
            return false;
        }
        Settings.System.putInt(getContentResolver(), Settings.System.AUTO_TIME, 0);
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings",
                    "com.android.settings.DateTimeSettingsSetupWizard");
            startActivityForResult(intent, 2);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("SetupWizard",
                    "Can't find date/time settings: com.android.settings.DateTimeSettingsSetupWizard");
        }
        return false;
    }
    
    protected boolean shouldShowCustomTitle() {
        return true;
    }

    /**
     * Loads the policy page through the web content helper into an AlertDialog. Both the close
     * button and cancel clear the activity's mAgreementView.
     */
    private static class WebViewDialog extends AlertDialog {
        private GoogleWebContentHelper mHelper;

        protected WebViewDialog(final BaseActivity activity, AndroidPolicy policy) {
            super(activity);

            ContentResolver cr = activity.getContentResolver();

            mHelper = new GoogleWebContentHelper(activity);
            // The same URL is passed twice because getPrettyUrl returns getSecureUrl.
            mHelper.setUrls(policy.getSecureUrl(cr), policy.getPrettyUrl(cr))
                    .setUnsuccessfulMessage(activity.getString(R.string.url_load_unsuccessful_message))
                    .loadUrl();

            setTitle(policy.getTitleResId());

            setButton(DialogInterface.BUTTON_POSITIVE,
                    activity.getText(R.string.close_button_label), new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.mAgreementView = null;
                            dialog.cancel();
                        }
                    });

            setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.mAgreementView = null;
                }
            });

            setView(mHelper.getLayout());
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The helper sees each key first. Keys it consumes never reach the dialog's own
            // handling.
            if (mHelper.handleKey(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Clickable span that shows the agreement dialog for a policy when tapped.
     */
    public static class LinkSpan extends ClickableSpan {
        private BaseActivity mParent;
        private AndroidPolicy mPolicy;

        @SuppressWarnings("synthetic-access")
        private LinkSpan(BaseActivity parent, AndroidPolicy policy) {
            mParent = parent;
            mPolicy = policy;
        }

        public void onClick(View widget) {
            mParent.showAgreement(mPolicy);
        }

        /**
         * Only these two policies can be linked. An annotation tagged "tos" is logged as having no
         * matching policy.
         */
        private static final AndroidPolicy[] ANDROID_POLICIES = new AndroidPolicy[] {
                AndroidPolicy.GOOGLE_PRIVACY_POLICY, AndroidPolicy.ANDROID_PRIVACY_POLICY };
        
        @SuppressWarnings("synthetic-access")
        static CharSequence linkify(BaseActivity activity, int resId) {

            Resources resources = activity.getResources();
            SpannableString raw = new SpannableString(resources.getText(resId));
            Annotation spans[] = raw.getSpans(0, raw.length(), Annotation.class);
            SpannableStringBuilder linkified = new SpannableStringBuilder(raw);
            for (Annotation annotation : spans) {
                if ("id".equals(annotation.getKey())) {
                    String value = annotation.getValue();
                    try {
                        boolean policyFound = false;
                        int policy = 0;
                        // Linear search. After the break, policy holds the index of the match.
                        while (policy < ANDROID_POLICIES.length) {
                            if (ANDROID_POLICIES[policy].getTag().equals(value)) {
                                policyFound = true;
                                break;
                            }
                            policy++;
                        }
                        if (policyFound) {
                            int start = raw.getSpanStart(annotation);
                            int end = raw.getSpanEnd(annotation);
                            LinkSpan link = new LinkSpan(activity, ANDROID_POLICIES[policy]);
                            int flags = raw.getSpanFlags(annotation);
                            linkified.setSpan(link, start, end, flags);
                        }
                        if (!policyFound) {
                            Log.w("SetupWizard", "No such policy while creating link, id='" + value + "'");
                        }
                    } catch (NumberFormatException e) {
                        Log.w("SetupWizard", "Failed to convert value '" + value + "' to a number");
                    }
                }
            }
            return linkified;
        }
    }
        
    /**
     * Each constant holds a dialog title, a system property, a Gservices key, a URL template with
     * placeholders, a local asset URL and the tag linkify matches on.
     */
    protected enum AndroidPolicy {
        GOOGLE_TERMS_OF_SERVICE(R.string.google_terms_of_service_title, "ro.url.legal.google_tos",
                "setup_google_tos_url", "http://www.google.com/intl/%y_%z/mobile/android/google-tos.html",
                "file:///android_asset/html/en_us/google-tos.html", "tos"),

        GOOGLE_PRIVACY_POLICY(R.string.google_privacy_policy_title, "ro.url.legal.google_privacy",
                "setup_google_privacy_url", "http://www.google.com/intl/%s/mobile/android/google-privacy.html",
                "file:///android_asset/html/en_us/google-privacy.html", "google_privacy"),

        ANDROID_PRIVACY_POLICY(R.string.android_privacy_policy_title, "ro.url.legal.android_privacy",
                "setup_android_privacy_url", "http://www.google.com/intl/%s/mobile/android/privacy.html",
                "file:///android_asset/html/en_us/android-privacy.html", "android_privacy");

        private final int mTitleResourceId;
        private final String mSystemProperty;
        private final String mGservicesProperty;
        private final String mFallbackUrl;
        private final String mFailUrl;
        private String mTag;

        AndroidPolicy(int titleResourceId, String sysProp, String gsProp, String defUrl, String failUrl, String tag) {
            mTitleResourceId = titleResourceId;
            mSystemProperty = sysProp;
            mGservicesProperty = gsProp;
            mFallbackUrl = defUrl;
            mFailUrl = failUrl;
            mTag = tag;
        }

        public int getTitleResId() {
            return mTitleResourceId;
        }

        public String getSecureUrl(ContentResolver cr) {
            // Lookup order: Gservices key, then system property, then the template, then the local
            // asset. Each step is used only when the earlier one is empty.
            String url = Gservices.getString(cr, mGservicesProperty);
            if (TextUtils.isEmpty(url)) {
                if (LOCAL_LOGV) {
                    Log.v("SetupWizard", mGservicesProperty + " not in gservices");
                }
                url = SystemProperties.get(mSystemProperty);
            }
            if (TextUtils.isEmpty(url)) {
                if (LOCAL_LOGV) {
                    Log.v("SetupWizard", mSystemProperty + " not in sysprops, using: " + mFallbackUrl);
                }
                url = mFallbackUrl;
            }
            if (TextUtils.isEmpty(url)) {
                if (LOCAL_LOGV) {
                    Log.v("SetupWizard", mFallbackUrl + " not set, using: " + mFailUrl);
                }
                url = mFailUrl;
            }
            // %m is replaced before %s so that an MCC of 0 becomes %s and is then filled with the
            // locale. If reading the configuration throws, %m is left in the URL.
            if (url.contains("%m")) {
                try {
                    IActivityManager am = ActivityManagerNative.getDefault();
                    Configuration config = am.getConfiguration();
                    if (config.mcc != 0) {
                        url = url.replace("%m", Integer.toString(config.mcc));
                    } else {
                        url = url.replace("%m", "%s");
                    }
                } catch (Exception e) {
                }
            }
            if (url.contains("%s")) {
                Locale locale = Locale.getDefault();
                // For locale en_US, "intl/%s" becomes "intl/en_us". An empty country gives "en_".
                url = url.replace("%s", locale.getLanguage() + "_" + locale.getCountry().toLowerCase());
            }
            if (url.contains("%y")) {
                url = url.replace("%y", Locale.getDefault().getLanguage());
            }
            // With a nonzero MCC, %z takes the SIM's country property, defaulting to "us".
            // Otherwise it takes the locale country in lowercase. A thrown exception leaves %z in
            // place.
            if (url.contains("%z")) {
                try {
                    IActivityManager am = ActivityManagerNative.getDefault();
                    Configuration config = am.getConfiguration();
                    if (config.mcc != 0) {
                        url = url.replace("%z", SystemProperties.get("gsm.sim.operator.iso-country", "us"));
                    } else {
                        url = url.replace("%z", Locale.getDefault().getCountry().toLowerCase());
                    }
                } catch (Exception e) {
                }
            }
            return url;
        }

        /**
         * Returns the same URL as getSecureUrl.
         */
        public String getPrettyUrl(ContentResolver cr) {
            return getSecureUrl(cr);
        }

        public String getTag() {
            return mTag;
        }
    }
    
    /**
     * Read from the provisioning property in onCreate. Unknown values become OPTIONAL, and the
     * monkey-plus-bypass case forces DISABLED.
     */
    public enum Mode {
        REQUIRED,
        OPTIONAL,
        DISABLED,
        EMULATOR;
    }
    
}
