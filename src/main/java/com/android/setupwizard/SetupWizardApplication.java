package com.android.setupwizard;

import android.app.Application;

/**
 * Application to the Setup Wizard 
 */
public class SetupWizardApplication extends Application {

    /**
     * Adds nothing to the default Application start-up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
    }
}
