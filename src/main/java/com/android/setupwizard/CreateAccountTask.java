/*
 * Sends the account-creation request and routes the user according to the reply. start()
 * dispatches CREATE_ACCOUNT; replies arrive in onReplySuccess or onReplyServerMessage, with
 * message.what telling which request answered (4 for create account, 1 for login, per the case
 * labels). A taken username with no stored SID becomes a LOGIN attempt, whose reply re-enters the
 * same two handlers. Success on either request finishes with RESULT_OK and an intent for
 * CloseAndLaunchActivity carrying the reply's loginData.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

/**
 * Activity which creates the account or calls out to login.
 */
public class CreateAccountTask extends BackgroundTask implements View.OnClickListener {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setSimpleMessage(R.string.creating_account);
    }

    @Override
    public void start() {
        super.start();

        // A missing username is only logged; the create request is sent regardless.
        String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
        if (TextUtils.isEmpty(username)) {
            Log.e("SetupWizard", "username empty in CreateAccountTask");
        }
        dispatchAction(Action.CREATE_ACCOUNT);
    }

    @Override
    public void onReplySuccess(BackendStub.Status status, Message message) {
        // Login and create-account replies share one path; other what values are not handled here.
        switch (message.what) {
            case 1 : // login reply, fall through
            case 4 : { // create account reply
                // Set even when the reply came from the login fallback rather than from account
                // creation.
                isNewAccount = true;
                Intent intent = new Intent();
                intent.putExtra("primaryMessage", getString(R.string.your_account_was_created));
                intent.putExtra("optionalMessage", getString(R.string.close_keyboard_message));
                // The reply's loginData parcelable is passed on as is; if the reply bundle lacks
                // it, the extra is null.
                intent.putExtra("loginData", (Parcelable) message.getData().getParcelable("loginData"));
                intent.setClass(CreateAccountTask.this, CloseAndLaunchActivity.class);
                requestFinish(RESULT_OK, intent, true);
                break;
            }
        }
    }

    @Override
    public void onReplyServerMessage(BackendStub.Status status, Message message) {
        switch (message.what) {
            case 4 : { // create account reply
                switch (status) {
                    case USERNAME_UNAVAILABLE : {
                        // without a SID yet, try logging in to the existing account
                        if (mUserData.get(BackendStub.Key.SID.getWire()) == null) {
                            if (LOCAL_LOGV) Log.v("SetupWizard", "CREATE_ACCOUNT returned USERNAME_UNAVAILABLE, trying login...");
                            dispatchAction(Action.LOGIN);
                        } else {
                            Log.e("SetupWizard", "USERNAME_UNAVAILABLE, but we have a SID. Continuing...");
                            onReplySuccess(BackendStub.Status.SUCCESS, message);
                        }
                        break;
                    }
                    case NOT_LOGGED_IN : {
                        showErrorAndFinish(getString(R.string.submission_title),
                                getString(R.string.submission_error_text));
                        break;
                    }
                    case BAD_PASSWORD : {
                        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing ChoosePasswordActivity in
                        // the back stack and clears the activities above it instead of stacking a
                        // new copy.
                        final Intent intent =
                                new Intent(CreateAccountTask.this, ChoosePasswordActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        showErrorAndFinish(getString(R.string.submission_title),
                                getString(R.string.error_bad_password), intent);
                        break;
                    }
                    case ALREADY_HAS_GMAIL : {
                        // the account already has Gmail, so treat it as a success
                        onReplySuccess(BackendStub.Status.SUCCESS, message);
                        break;
                    }
                    // Any other create-account status falls back to the base class handling.
                    default : {
                        super.onReplyServerMessage(status, message);
                        break;
                    }
                }
                break;
            }
            case 1 : { // login reply
                // Any non-success login reply, whatever its status, sends the user to
                // SuggestUsernameActivity.
                requestFinish(RESULT_OK, new Intent(this, SuggestUsernameActivity.class), true);
                break;
            }
            default : {
                Log.e("SetupWizard", "Invalid reply in ChoosePasswordActivity: " + message.what);
                super.onReplyServerMessage(status, message);
                break;
            }
        }
    }
}
