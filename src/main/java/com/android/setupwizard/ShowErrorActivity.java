/*
 * Shows an error screen built from intent extras, with a way out. Try again relaunches a fallback
 * intent, Back simply closes the screen, and a Wi-Fi setup button can also appear. createIntent
 * packs the title, message, Wi-Fi flag and fallback intent. onCreate reads them back and keeps the
 * fallback only when it resolves to an activity in this app's package, which also decides whether
 * Try again or Back is shown.
 */
package com.android.setupwizard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShowErrorActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTitle;
    private TextView mExplanation;
    private Button mTryAgain;
    private Button mBack;
    private Button mSetupWifi;
    private Intent mNewIntent;

    /**
     * Overload without the Wi-Fi button: passes showWifi as false.
     */
    public static Intent createIntent(Context context, String title, String message,
            Intent fallback) {
        return createIntent(context, title, message, false, fallback);
    }

    public static Intent createIntent(Context context, String title, String message,
            boolean showWifi, Intent fallback) {
        return new Intent(context, ShowErrorActivity.class).putExtra("title", title)
                .putExtra("message", message).putExtra("wifi", showWifi)
                .putExtra("intent", fallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addContentView(R.layout.submission_error_view);
        mTitle = (TextView) findViewById(R.id.title);
        mExplanation = (TextView) findViewById(R.id.explanation);
        mTryAgain = (Button) findViewById(R.id.try_again_button);
        mTryAgain.setOnClickListener(this);
        mBack = (Button) findViewById(R.id.back_button);
        mBack.setOnClickListener(this);
        mSetupWifi = (Button) findViewById(R.id.setupwifi_button);
        mSetupWifi.setOnClickListener(this);

        Intent intent = getIntent();
        // The Wi-Fi button is shown only on request; otherwise it keeps the visibility set in the
        // layout.
        if (intent.getBooleanExtra("wifi", false)) {
            mSetupWifi.setVisibility(View.VISIBLE);
        }
        String title = intent.getStringExtra("title");
        // A null title or message leaves the layout's text in place.
        if (title != null) {
            mTitle.setText(title);
        }
        String explanation = intent.getStringExtra("message");
        if (explanation != null) {
            mExplanation.setText(explanation);
        }
        mNewIntent = intent.getParcelableExtra("intent");
        // A fallback that does not resolve, or resolves outside this package, is dropped, so only
        // Back is offered.
        if (mNewIntent != null && !targetsOwnActivity(mNewIntent)) {
            mNewIntent = null;
        }
        if (mNewIntent != null) {
            mBack.setVisibility(View.GONE);
            mTryAgain.setVisibility(View.VISIBLE);
        } else {
            mBack.setVisibility(View.VISIBLE);
            mTryAgain.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the intent and, when the activity is in this package, pins the resolved component
     * onto the passed intent itself, so the later launch goes to that same activity.
     */
    private boolean targetsOwnActivity(Intent target) {
        ComponentName component = target.resolveActivity(getPackageManager());
        if (component == null || !getPackageName().equals(component.getPackageName())) {
            return false;
        }
        target.setComponent(component);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAnyKeyboard();
    }

    public void onClick(View v) {
        // Both buttons report RESULT_OK. Only Try again can have a fallback to launch, since Back
        // is shown only when mNewIntent is null.
        if (v == mTryAgain || v == mBack) {
            setResult(RESULT_OK);
            if (mNewIntent != null) {
                startActivity(mNewIntent);
            }
            finish();
        } else if (v == mSetupWifi) {
            // Wi-Fi setup replaces this screen rather than opening on top of it.
            startActivity(new Intent(this, SetupWirelessActivity.class));
            finish();
        }
    }
}
