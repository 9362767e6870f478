package com.android.setupwizard;

/**
 * Keys of system properties read by the wizard. These are property names, not values, so renaming
 * one changes which property is read.
 */
public class Constants {

    /**
     *  System property holding the provisioning mode.
     *  <br>
     */
    static final String PROVISIONING_MODE = "ro.setupwizard.mode";

    /**
     *  System property for the enterprise mode.
     *  <br>
     */
    static final String ENTERPRISE_MODE = "ro.setupwizard.enterprise_mode";

    /**
     * System property that makes the bypass functionality possible.
     */
    static final String SETUPWIZARD_ENABLE_BYPASS = "ro.setupwizard.enable_bypass";

    /**
     * System property selecting the test GAIA for SAML SSO.
     */
    static final String TEST_GAIA_FOR_SAML = "ro.setupwizard.test_gaia";

    /**
     * System property that marks a debuggable build.
     */
    static final String RO_DEBUGGABLE = "ro.debuggable";

    /**
     * System property that is set when running monkey.
     */
    static final String RO_MONKEY = "ro.monkey";

}
