/*
 * Shows an introduction screen with three choices: go back, skip Wi-Fi setup, or start it. Back
 * finishes with `RESULT_FIRST_USER`. Skip launches any forwarded `NEXT_INTENT` and finishes with
 * `RESULT_FIRST_USER + 1`. Setting up Wi-Fi hands `NEXT_INTENT` on to `SetupWirelessActivity`. A
 * result for request code 2 completes setup without a success flag.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class SetupWirelessIntroActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wireless_intro);

        String alternateIntroText = getIntent().getStringExtra("introText");
        if (!TextUtils.isEmpty(alternateIntroText)) {
            TextView msg = (TextView) findViewById(R.id.wifi_intro_text);
            msg.setText(alternateIntroText);
        }

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.setupwifi_button).setOnClickListener(this);
        final View skipButton = findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this);
        // `INVISIBLE` rather than `GONE` keeps the layout space, and skip is offered only when the
        // mode is not `REQUIRED` and this is the home activity.
        if (getMode() == Mode.REQUIRED || !isHomeActivity()) {
            skipButton.setVisibility(View.INVISIBLE);
        }
        overrideAllowBackHardkey();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                setResult(RESULT_FIRST_USER);
                finish();
                break;

            case R.id.skip_button: {
                // When no next intent was supplied, skip simply finishes with its own result code.
                Intent nextIntent = getIntent().getParcelableExtra(NEXT_INTENT);
                if (nextIntent != null) {
                    startActivity(nextIntent);
                }
                setResult(RESULT_FIRST_USER + 1);
                finish();
                break;
            }

            case R.id.setupwifi_button:
                Intent intent = new Intent(this, SetupWirelessActivity.class);
                // The cast picks the `Parcelable` overload of `putExtra`, which passes the same
                // next intent along, or null if there is none.
                intent.putExtra(NEXT_INTENT, (Parcelable) getIntent().getParcelableExtra(NEXT_INTENT));
                
                startActivity(intent); 
                
                // Only on Wi-Fi-only builds does this screen finish after starting Wi-Fi setup;
                // otherwise it stays beneath it.
                if (isWifiOnlyBuild()) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 2 is handled; other results are dropped without calling the
        // superclass.
        switch (requestCode) {
            case 2: {
                onSetupComplete(false);
            } break;
        }
    }
}
