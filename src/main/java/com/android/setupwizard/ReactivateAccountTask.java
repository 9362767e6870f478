/*
 * Reuses the CreateAccountTask flow with its own progress message and intercepts only the reply
 * with what 4 to report a reactivation. That reply sets isNewAccount, packs the messages and the
 * reply's loginData into an intent for CloseAndLaunchActivity, and finishes with RESULT_OK; every
 * other reply goes to the parent.
 */
package com.android.setupwizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

public class ReactivateAccountTask extends CreateAccountTask {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setSimpleMessage(R.string.reactivating_account);
    }

    @Override
    public void start() {
        // Only delegates, so the work it starts is that of CreateAccountTask.
        super.start();
    }

    @Override
    public void onReplySuccess(BackendStub.Status status, Message msg) {
        switch (msg.what) {
            case 4:
                // isNewAccount is the parent's field, set before finishing so that it holds true
                // for this reply.
                isNewAccount = true;
                // Nail fields for intent
                Intent intent = new Intent();
                intent.putExtra("primaryMessage",
                        getString(R.string.your_account_was_reactivated));
                intent.putExtra("optionalMessage",
                        getString(R.string.close_keyboard_message));
                intent.putExtra("loginData", (Parcelable)
                        msg.getData().getParcelable("loginData"));

                intent.setClass(this, CloseAndLaunchActivity.class);
                requestFinish(Activity.RESULT_OK, intent, true);
                break;
            default:
                super.onReplySuccess(status, msg);
                break;
        }
    }
}
