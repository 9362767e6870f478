/*
 * Background step that verifies an enterprise domain with the backend. start() dispatches
 * CHECK_DOMAIN. A successful reply with what 7 finishes with RESULT_OK and no intent, while a
 * failed one clears the stored domain and shows an error.
 */
package com.android.setupwizard;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

public class CheckDasherDomainTask extends BackgroundTask implements View.OnClickListener {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setSimpleMessage(R.string.now_verifying_domain);
        setVerboseMessage(R.string.communicating_message_domain);
    }

    @Override
    public void start() {
        super.start();
        dispatchAction(Action.CHECK_DOMAIN);
    }

    @Override
    protected void onReplySuccess(BackendStub.Status status, Message msg) {
        switch (msg.what) {
            case 7:
                requestFinish(RESULT_OK, null, true);
        }
    }

    @Override
    public void onReplyServerMessage(BackendStub.Status status, Message msg) {
        switch (msg.what) {
            case 7:
                String replymsg;

                // BAD_USERNAME gets its own unmanaged-domain text, and every other status falls
                // back to the generic reply text.
                if (status == BackendStub.Status.BAD_USERNAME) {
                    replymsg = getString(R.string.enterprise_unmanaged_domain);
                } else {
                    replymsg = getReplyMessage(status);
                }

                // Reset the domain name
                mUserData.put(BackendStub.Key.ENTERPRISE_DOMAIN_NAME.getWire(), null);
                showErrorAndFinish(getString(R.string.submission_title), replymsg);
                break;

            default:
                super.onReplyServerMessage(status, msg);
        }
    }

}
