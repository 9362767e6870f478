/*
 * Tutorial screen for accounts. It loads its own layout and fills the title with a
 * device-name-specific string from getStringWithDeviceName. initViews runs before super.onCreate,
 * so the content view and title already exist when the base class's onCreate runs.
 */
package com.android.setupwizard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tutorial screen for setting up an account in SetupWizard.
 */

public class AccountTutorialActivity extends TutorialBaseActivity implements View.OnClickListener {
    private TextView mAboutAccountsTitle;

    @Override
    protected void onCreate(Bundle icicle) {
        initViews();
        super.onCreate(icicle);
    }

    private void initViews() {
        setContentView(R.layout.account_tutorial_activity);
        mAboutAccountsTitle = (TextView) findViewById(R.id.about_title);

        mAboutAccountsTitle.setText(getStringWithDeviceName(R.string.setup_device_title));
    }
}
