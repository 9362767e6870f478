/*
 * Background step that asks the backend whether the chosen username is free, then routes the user
 * on from the reply. start() dispatches the CHECK_AVAIL action. A successful reply with what 6
 * moves on to choosing a password. A server reply with USERNAME_UNAVAILABLE opens username
 * suggestions, and any other status shows an error and finishes. Replies with other what codes go
 * to the base class.
 */
package com.android.setupwizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

public class CheckAvailTask extends BackgroundTask implements View.OnClickListener {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setSimpleMessage(R.string.checking_account);

        // Sanity check
        String username = (String)mUserData.get(BackendStub.Key.USERNAME.getWire());
        // An empty username is only logged: creation carries on, and start() still dispatches the
        // check.
        if (TextUtils.isEmpty(username)) {
            Log.e("SetupWizard", "CheckAvailTask: username was empty");
        }
    }

    @Override
    public void start() {
        super.start();
        dispatchAction(Action.CHECK_AVAIL);
    }

    @Override
    public void onReplySuccess(BackendStub.Status status, Message msg) {
        switch (msg.what) {
            case 6:
                requestFinish(Activity.RESULT_OK, new Intent(this, ChoosePasswordActivity.class), true);
        }
    }

    @Override
    public void onReplyServerMessage(BackendStub.Status status, Message msg) {

        String replymsg;

        switch (msg.what) {
            case 6:
                switch (status) {
                    case USERNAME_UNAVAILABLE:

                        requestFinish(Activity.RESULT_OK,
                                new Intent(this, SuggestUsernameActivity.class), true);
                        break;

                    default:
                        // The status is turned into user-facing text through the base class before
                        // it is shown on the error screen.
                        replymsg = getReplyMessage(status);
                        if (LOCAL_LOGV) Log.v("SetupWizard", "Error checking account availability: "
                            + replymsg);
                        showErrorAndFinish(getString(R.string.submission_title), replymsg);
                }
                break;

            default:
                super.onReplyServerMessage(status, msg);
        }
    }
}
