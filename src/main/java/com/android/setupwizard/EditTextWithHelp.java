/*
 * Shows a one-time help popup anchored to the field until the user first dismisses it, remembering
 * that in the default shared preferences. The constructor decides whether help is eligible and
 * inflates the popup view; the first onLayout shows it, because placement needs the field's width
 * and height. A key press, touch, focus change or detach dismisses it, and the dismissal stores
 * has_shown_help so later instances skip the popup entirely.
 */
package com.android.setupwizard;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * An edit text that shows a popup that describes the task at hand when
 * there isn't an error on the edit text, otherwise it shows the error.
 * It stops showing help text when the popup is tapped, the keyboard is
 * used, the edit text is touched, focused or unfocused.
 */
public class EditTextWithHelp extends EditText {
    private static final boolean LDEBUG = false;

    private boolean mShowPopupWhenAttached;
    private PopupWindow mPopupWindow;
    private View mPopupView;

    private static final String HAS_SHOWN_HELP = "has_shown_help";

    public EditTextWithHelp(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Help is prepared only if it was never dismissed before and SetupWizardActivity is in its
        // default or explicitly enabled state; a disabled component means no popup.
        if (!getBoolean(HAS_SHOWN_HELP)) {
            ComponentName setupWizardComponent = new ComponentName(context, SetupWizardActivity.class);
            PackageManager packageManager = context.getPackageManager();
            int setupWizardState = packageManager.getComponentEnabledSetting(setupWizardComponent);

            boolean packageEnabled = setupWizardState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || setupWizardState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

            if (packageEnabled) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                mPopupView = inflater.inflate(R.layout.edit_text_hint_popup, null);

                // Deferred to onLayout because the field has no size yet in the constructor.
                mShowPopupWhenAttached = true;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The flag is cleared even if showPopup declines because of an error, so this instance
        // never retries; the preference stays unset, so a later instance can still show help.
        if (mShowPopupWhenAttached) {
            showPopup();
            mShowPopupWhenAttached = false;
        }
    }

    private void dismissPopup() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            // The preference is written only when a popup was actually showing, which makes this
            // safe to call from every event handler.
            putBoolean(HAS_SHOWN_HELP, true);
            mPopupWindow = null;
        }
    }

    private void showPopup() {
        // An existing error message takes the popup's place.
        if (mPopupView != null && TextUtils.isEmpty(getError())) {
            mPopupWindow = new PopupWindow(mPopupView);
            mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            mPopupView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopup();
                }
            });

            // Measured unconstrained to get its natural width. The offset aligns the popup's right
            // edge with the field's: a 400 px field and a 150 px popup give 250; a popup wider
            // than the field is clamped to 0, left aligned.
            mPopupView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int xOffset = getWidth() - mPopupView.getMeasuredWidth();
            if (xOffset < 0) {
                xOffset = 0;
            }
            // A negative y offset of half the field height lifts the popup so it overlaps the
            // lower half of the field.
            mPopupWindow.showAsDropDown(this, xOffset, -getHeight() / 2);
        }
    }

    private void putBoolean(String key, boolean value) {
        // commit() writes synchronously, so the flag is stored before any later instance reads it.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(key, value).commit();
    }

    private boolean getBoolean(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(key, false);
    }

    @Override
    public void onDetachedFromWindow() {
        // Dismissing on detach keeps the popup window from outliving the field.
        super.onDetachedFromWindow();
        dismissPopup();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        dismissPopup();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        dismissPopup();
        return super.onTouchEvent(motionEvent);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        dismissPopup();
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
}
