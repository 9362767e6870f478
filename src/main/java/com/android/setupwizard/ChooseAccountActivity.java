/*
 * First account screen, where the user can create an account, sign in, skip, or use the options
 * menu to sign in to an enterprise account. initViews picks a layout, wires whichever buttons it
 * contains and, in test mode, jumps straight to enterprise login. The enterprise path sets a flag
 * in mUserData that each button click clears again. onActivityResult completes setup for request
 * codes 6 and 2.
 */
package com.android.setupwizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Choose whether to sign in with an existing Google Account or create a new one
 */
public class ChooseAccountActivity extends BaseActivity implements View.OnClickListener {

  private static final int MENU_SIGN_IN_ENTERPRISE = Menu.FIRST + 1;

  private TextView mAndroidAgreement;

  private View mCreateButton;
  private View mSignInButton;
  private View mBackButton;
  private View mSkipButton;
  private TextView mChooseAccountTitle;

  public void onClick(View v) {
    // Cleared on every click, even skip, so an earlier enterprise choice from the menu does not
    // follow the user into the normal create or sign-in flow.
    mUserData.put(BackendStub.Key.ACCOUNT_TYPE_ENTERPRISE.getWire(), null);
    if (v == mCreateButton) {
      startActivity(new Intent(this, CreateAccountActivity.class));
    } else if (v == mSignInButton) {
      startActivity(new Intent(this, LoginActivity.class));
    } else if (v == mSkipButton) {
      // Skipping records a cancelled result and then goes on to notifications and location sharing
      // rather than to any account screen.
      setResult(Activity.RESULT_CANCELED);
      enableNotifications();
      showLocationSharing();
    }
  }

  @Override
  protected void start() {
    // Reaches the same sign-in screen as the sign-in button, but without clearing the enterprise
    // flag first.
    startActivity(new Intent(this, LoginActivity.class));
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    initViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, MENU_SIGN_IN_ENTERPRISE, 0, R.string.sign_in_enterprise)
        .setIcon(R.drawable.ic_menu_account);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The enterprise item is always added but shown only while mEnterpriseMode is set, and this
    // check runs each time the menu is about to appear.
    menu.findItem(MENU_SIGN_IN_ENTERPRISE).setVisible(mEnterpriseMode);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemFound = true;
    switch (item.getItemId()) {
      case MENU_SIGN_IN_ENTERPRISE:
        signIntoEnterprise();
        break;
      default:
        itemFound = super.onOptionsItemSelected(item);
    }
    return itemFound;
  }

  /**
   * Sign into enterprise account
   */
  private void signIntoEnterprise() {
    // Marks the flow as enterprise and wipes domain and SAML values left from any previous
    // attempt, so the enterprise login starts with none of them set.
    mUserData.put(BackendStub.Key.ACCOUNT_TYPE_ENTERPRISE.getWire(), "true");
    mUserData.put(BackendStub.Key.ENTERPRISE_DOMAIN_NAME.getWire(), null);
    mUserData.put(BackendStub.Key.SAML_LOGIN_START_URL.getWire(), null);
    mUserData.put(BackendStub.Key.SAML_LOGIN_COOKIE.getWire(), null);
    startActivity(new Intent(this, EnterpriseLoginActivity.class));
  }

  @Override
  public void onResume() {
    super.onResume();

    // Ensure the keyboard shows itself
    requestAnyKeyboard();
  }

  private void initViews() {
    // The policy layout is used only outside REQUIRED mode and when this is the home activity. The
    // skip button, title and agreement views are null-checked below because the chosen layout may
    // lack them.
    if (getMode() != BaseActivity.Mode.REQUIRED && isHomeActivity()) {
      addContentView(R.layout.choose_account_with_policy_activity);
    } else {
      addContentView(R.layout.choose_account_activity);
    }

    mChooseAccountTitle = (TextView) findViewById(R.id.choose_account_title);
    if (mChooseAccountTitle != null) {
      mChooseAccountTitle.setText(getStringWithDeviceName(R.string.setup_device_title));
    }

    mCreateButton = findViewById(R.id.create_account_button);
    mCreateButton.setOnClickListener(this);

    mSignInButton = findViewById(R.id.sign_in_button);
    mSignInButton.setOnClickListener(this);

    mSkipButton = findViewById(R.id.skip_button);
    if (mSkipButton != null) {
      mSkipButton.setOnClickListener(this);
    }

    mAndroidAgreement = (TextView) findViewById(R.id.android_agreement);
    if (mAndroidAgreement != null) {
      mAndroidAgreement.setAutoLinkMask(Linkify.ALL);
      mAndroidAgreement
          .setText(LinkSpan.linkify(this, R.string.delayed_gaia_agreement));
      mAndroidAgreement.setMovementMethod(LinkMovementMethod.getInstance());
      mAndroidAgreement.setVisibility(View.VISIBLE);
    }

    mBackButton = findViewById(R.id.back_button);
    setBackButton(mBackButton);

    // In test mode, go straight to enterprise login.
    if (mUserData.get("testMode") != null) {
      signIntoEnterprise();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request codes 6 and 2 are handled, and both end in onSetupComplete(false). For 6 that
    // call is skipped when the date/time settings screen was opened instead.
    switch (requestCode) {
      case 6:
          if (!maybeOpenDateTimeSettings(true)) {
            // Date/Time settings were not opened. Proceed with the rest of setup.
            onSetupComplete(false);
          }
          break;
      case 2:
          onSetupComplete(false);
          break;
    }
  }
}
