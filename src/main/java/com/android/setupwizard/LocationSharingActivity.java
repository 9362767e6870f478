/*
 * Records the two location choices when the user presses Next and then finishes with RESULT_OK for
 * the screen that started it. The sharing box becomes the use_location_for_services secure
 * setting, and the apps box decides the allowed location providers.
 */
package com.android.setupwizard;

import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;

/**
 * Asks whether to share the location and whether apps may use it; Next records both choices and
 * returns RESULT_OK.
 */
public class LocationSharingActivity extends BaseActivity {
    static final String USE_LOCATION_FOR_SERVICES = "use_location_for_services";

    private CheckBox mAgreeLocationSharing;
    private CheckBox mAgreeUseLocation;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.location_sharing_activity);
        mAgreeLocationSharing = (CheckBox) findViewById(R.id.agree_location_sharing);
        mAgreeUseLocation = (CheckBox) findViewById(R.id.agree_use_location);
        setDefaultButton(findViewById(R.id.next_button), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAnyKeyboard();
    }

    @Override
    protected void start() {
        // Checked stores 1 and unchecked stores 0. For the providers, checked allows only the
        // network provider, and unchecked writes an empty string in place of a provider name. Both
        // settings are written on every Next, whatever they held before.
        Settings.Secure.putInt(getContentResolver(), USE_LOCATION_FOR_SERVICES,
                mAgreeLocationSharing.isChecked() ? 1 : 0);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                mAgreeUseLocation.isChecked() ? LocationManager.NETWORK_PROVIDER : "");
        setResult(RESULT_OK);
        finish();
    }
}
