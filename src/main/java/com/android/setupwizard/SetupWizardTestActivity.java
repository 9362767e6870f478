package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 *
 * Test version of SetupWizard that shows the
 * real SetupWizard but returns a value in onActivityResult(). So
 * that the launcher who launched this activity can get the
 * status of the setup.
 *
 */
public class SetupWizardTestActivity extends SetupWizardActivity {

    /**
     * Keep the wizard from exiting even when setup is disabled.
     */
    public SetupWizardTestActivity() {
        mOverrideExit = true;
    }

    /**
     * A "completed" extra ends the test run. True gives RESULT_OK; false or an unreadable value
     * gives RESULT_FIRST_USER. setIntent makes getIntent return this newest intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent.hasExtra("completed")) {
            // we are done.    
            boolean completed = intent.getBooleanExtra("completed", false);
            setResult(completed ? RESULT_OK : RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Runs before super.onCreate, so the base activity always sees the device as not
        // provisioned.
        Settings.Secure.putInt(getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0);

        if (LOCAL_LOGV) Log.v("SetupWizard", "SetupWizardTestActivity - starting ...");

        // Note that the wizard was started directly from this test activity.
        mUserData.put("startedFromTestActivity", "true");

        String testMode;
        Intent intent = getIntent();
        if (intent != null) {
            testMode = intent.getStringExtra("testMode");
        } else {
            // A missing intent yields a non-null placeholder. Only "enterpriseLogin", in any case,
            // turns on testMode, which makes the base skip the tutorial and act as a logo tap.
            testMode = "no intent";
        }
        if (testMode != null) {
            if (LOCAL_LOGV) Log.v("SetupWizard", "SetupWizardTestActivity : testMode = " + testMode);
            if (testMode.equalsIgnoreCase("enterpriseLogin")) {
                if (LOCAL_LOGV) 
                    Log.v("SetupWizard", "SetupWizardTestActivity - testing enterprise");
                mUserData.put("testMode", "true");
            }
        }
        // Called last so the mUserData entries exist before the base reads "testMode".
        super.onCreate(icicle);
    }
}
