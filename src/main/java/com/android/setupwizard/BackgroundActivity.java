/*
 * Runs the setup wizard's backend requests (login, account creation, password rating, name
 * availability) on a background thread and routes each reply to abstract hooks that subclasses
 * implement. A subclass calls dispatchAction, which starts the matching BackendStub call with a
 * message from mHandler. The reply comes back through mHandler, and onReply clears the action
 * state before choosing a hook by status. The fields mCurrentAction, mNextAction, mIsConnected and
 * mTaskThread are shared by the lifecycle and network callbacks. If the network drops during a
 * request, the action is parked and a timeout is armed, and reconnecting replays the action.
 */
package com.android.setupwizard;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Checkin;
import android.text.TextUtils;
import android.util.Log;

import com.android.setupwizard.BackendStub.Key;
import com.android.setupwizard.BackendStub.Status;
import com.google.android.googleapps.IGoogleLoginService;

public abstract class BackgroundActivity extends BaseActivity {
    private static final String NOT_VERIFIED = "NotVerified";

    /**
     * Tokens matched against the entries of the APPS array in mUserData; the underscore token
     * marks an inactive domain rather than an app.
     */
    private static final String MISSING_APP_INACTIVE_DOMAIN = "_LOGIN";
    private static final String MISSING_APP_CL = "cl";
    private static final String MISSING_APP_MAIL = "mail";
    private static final String MISSING_APP_TALK = "talk";

    /**
     * Caps reissues after I/O errors: five retries follow the first failure, and the sixth
     * consecutive failure reports exhaustion.
     */
    private static final int MAX_RETRIES = 5;
    private static final int NETWORK_TIMEOUT = 60 * 1000;
    /**
     * Negative so it cannot clash with the positive what codes that the async requests attach to
     * their reply messages.
     */
    private static final int NETWORK_FAILURE_REPLY = -1;
    /**
     * Counts reissues since the last exhaustion and returns to zero only inside doRetry when the
     * cap is reached.
     */
    private int mRetryAttempts;

    protected static int RESULT_TASK_FAILED = RESULT_FIRST_USER;

    protected enum Action { IDLE, LOGIN, CREATE_ACCOUNT, RATE_PASSWORD, CHECK_AVAIL }
    /**
     * Action to replay once the network returns; it is set only when a disconnect interrupts an
     * action.
     */
    private Action mNextAction = Action.IDLE;
    /**
     * Action in flight, or one that was requested while offline; it is read by the disconnect
     * handler and by captcha logging.
     */
    private Action mCurrentAction = Action.IDLE;
    private boolean mIsConnected = false;
    protected CancelableCallbackThread mTaskThread;

    /**
     * Runs on the thread that created the activity, so the hooks below may touch UI state.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NETWORK_FAILURE_REPLY:
                    // Both actions are cleared so that a later reconnect does not replay a request
                    // that has already timed out.
                    mCurrentAction = mNextAction = Action.IDLE;
                    cancelTaskThread();
                    Checkin.logEvent(getContentResolver(), Checkin.Events.Tag.SETUP_SERVER_TIMEOUT,
                            null);
                    onNetworkFailed();
                    break;
                default:
                    onReply(msg);
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        cancelTaskThread();
    }

    protected void cancelTaskThread() {
        if (mTaskThread != null) {
            mTaskThread.cancel();
            mTaskThread = null;
            // The pending timeout is dropped along with the thread, because no request remains for
            // it to guard.
            mHandler.removeMessages(NETWORK_FAILURE_REPLY);
        }
    }

    @Override
    protected void hideDialogs() {
        super.hideDialogs();
    }

    /**
     * Stops any asynchronous tasks.
     */
    public void stop() {
        cancelTaskThread();
    }

    /**
     * Called to reissue the current request.
     */
    private void onRetry() {
        start();
    }

    /**
     * Retries the current request against the backend, up to a maximum number
     * of retries.
     * @return true if the request was retried
     */
    private boolean doRetry() {
        boolean rv = false;
        if (mRetryAttempts < MAX_RETRIES) {
            rv = true;
            // Example: with counts 0 through 4, each failure retries and raises the count to 5,
            // and the next failure takes the else branch.
            mRetryAttempts++;
            onRetry();
        } else {
            mRetryAttempts = 0;
            onRetriesExhausted();
        }
        return rv;
    }

    private String getDomain(String username) {
        int pos = TextUtils.indexOf(username, "@");
        if (pos != -1) {
            return TextUtils.substring(username, pos + 1, username.length());
        } else {
            return null;
        }
    }

    protected String getReplyMessage(Status status) {
        // Any status not listed below falls to the default case, which logs an error and returns
        // an "Internal Error: " text naming the status.
        String message = "";
        switch (status) {
            case ACCOUNT_DISABLED:
                message = getResources().getString(R.string.error_account_disabled);
                break;
            case ALREADY_HAS_GMAIL:
                message = getResources().getString(R.string.account_already_has_gmail);
                break;
            case BAD_PASSWORD:
                message = getResources().getString(R.string.error_bad_password);
                break;
            case BAD_USERNAME:
                message = getResources().getString(R.string.error_bad_username);
                break;
            case LOGIN_FAIL:
                // use a more specific message for unverified accounts
                String info = (String) mUserData.get(Key.DETAIL.getWire());
                if (info != null && info.equals(NOT_VERIFIED)) {
                    message = getResources().getString(R.string.error_account_not_verified);
                } else {
                    message = getResources().getString(R.string.error_login_failed);
                }
                break;
            case MISSING_APPS:
                message = generateMissingAppMessage();
                break;
            case NO_GMAIL:
                message = getResources().getString(R.string.doesnt_use_gmail);
                break;
            case NOT_LOGGED_IN:
                message = getResources().getString(R.string.error_not_logged_in);
                break;
            case USERNAME_UNAVAILABLE:
                message = getResources().getString(R.string.error_username_unavailable);
                break;
            default:
                Log.e("SetupWizard", "Unknown status: " + status.toString());
                message = "Internal Error: " + status.toString();
                break;
        }
        return message;
    }

    private String generateMissingAppMessage() {
        String message = null;
        // Expects a string array under APPS; a null array would throw at apps.length.
        String[] apps = (String[]) mUserData.get(Key.APPS.getWire());
        String username = (String) mUserData.get(Key.USERNAME.getWire());
        String domain = getDomain(username);
        boolean inactive = false;
        String app = "";
        // Example: for {"mail","talk"}, app becomes the email label, a comma and space, then the
        // talk label.
        for (int i = 0; i < apps.length; i++) {
            if (apps[i].equals(MISSING_APP_CL)) {
                app += getString(R.string.calendar);
            } else if (apps[i].equals(MISSING_APP_MAIL)) {
                app += getString(R.string.email);
            } else if (apps[i].equals(MISSING_APP_TALK)) {
                app += getString(R.string.talk);
            } else if (apps[i].equals(MISSING_APP_INACTIVE_DOMAIN)) {
                inactive = true;
                // Stops scanning, because an inactive domain replaces the per-app message
                // entirely.
                break;
            } else {
                Log.w("SetupWizard", "Unknown app token for MISSING_APPS: " + apps[i]);
                app += apps[i];
            }

            // Add separator, if this isn't the last app in the list
            if (i != apps.length - 1) app += ", ";
        }

        if (inactive) {
            String template = getResources().getString(R.string.inactive_domain);
            message = TextUtils.expandTemplate(template, domain).toString();
        } else {
            int len = apps.length;
            // The plural form is chosen by the total token count, including any unknown tokens
            // that were appended raw.
            String template = getResources().getQuantityString(R.plurals.error_missing_apps_plurals, len);
            message = TextUtils.expandTemplate(template, app, domain).toString();
        }

        return message;
    }

    private void onReply(Message msg) {
        // State is cleared before any hook runs, so a hook can call dispatchAction for a follow-up
        // request.
        mCurrentAction = Action.IDLE;
        mNextAction = Action.IDLE;
        cancelTaskThread();

        // Status.valueOf throws if the reply carries a name that is not a Status constant, or no
        // name at all.
        Status status = Status.valueOf(msg.getData().getString(Key.STATUS.name()));

        switch (status) {
            // Successful result code
            case SUCCESS:
                onReplySuccess(status, msg);
                break;

            // Missing/bad parameter codes
            case ACCOUNT_DISABLED:
            case ALREADY_HAS_GMAIL:
            case BAD_PASSWORD:
            case BAD_USERNAME:
            case LOGIN_FAIL:
            case MISSING_APPS:
            case NO_GMAIL:
            case NOT_LOGGED_IN:
            case USERNAME_UNAVAILABLE:
            case DELETED_GMAIL:
                onReplyServerMessage(status, msg);
                break;

            case CAPTCHA:
                onReplyCaptchaRequired(status, msg);
                break;

            // Error responses from server
            case REQUEST_DENIED:
            case BAD_REQUEST:
            case SERVER_ERROR:
                onReplyServerError(status, msg);
                break;

            case SOCKET_TIMEOUT:
            case NETWORK_ERROR:
                onReplyIoError(status, msg);
                // The hook runs first so the subclass can report the error, and then the request
                // is reissued or exhaustion is reported.
                doRetry();
                break;
            default:
                Log.e("SetupWizard", "Unknown status: " + status.toString());
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check which activity responded and retry command.
        switch (requestCode) {
            // Request code 0 is the captcha screen; only RESULT_OK reissues the request, and any
            // other result is ignored.
            case 0:
                if (resultCode == RESULT_OK) {
                    Checkin.logEvent(getContentResolver(),
                        Checkin.Events.Tag.SETUP_REQUIRED_CAPTCHA,
                        "with action=" + mCurrentAction);
                    onRetry();
                }
                break;
            default:
                Log.e("SetupWizard", "Unknown request: " + requestCode);
                break;
        }
    }

    protected void dispatchAction(Action action) {
        if (mUserData.size() == 0 && action != Action.IDLE) {
            Log.e("SetupWizard", "*** Userdata is empty! Action '" + action + "' may fail.");
        }
        // The action is recorded before the connection check so that onNetworkDisconnected can
        // move it into mNextAction and replay it after reconnecting.
        mCurrentAction = action;

        if (!mIsConnected) {
            onNetworkDisconnected();
            return;
        }

        switch (action) {
            case LOGIN:
                loginAsync();
                break;
            case CREATE_ACCOUNT:
                createAccountAsync();
                break;
            case RATE_PASSWORD:
                ratePasswordAsync();
                break;
             case CHECK_AVAIL:
                 checkAvailableAsync();
                 break;
            // IDLE starts no thread, which makes a reconnect with nothing pending a no-op.
            case IDLE:
                break;
            default:
                break;
       }
   }

    @Override
    public void onPause() {
        super.onPause();
        // Only the connection flag is dropped, and the actions are kept; the next
        // onNetworkConnected sets it again and replays mNextAction.
        mIsConnected = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNetworkConnected(IGoogleLoginService gls) {
        super.onNetworkConnected(gls);
        mIsConnected = true;
        // The network is back, so the timeout set when it went down no longer applies.
        mHandler.removeMessages(NETWORK_FAILURE_REPLY);
        // A running request is left alone, so the parked action is dispatched only when no reply
        // is outstanding.
        if (mTaskThread == null) {
          dispatchAction(mNextAction);
        }
    }

    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
        mIsConnected = false;
        if (mCurrentAction != Action.IDLE) {
          // The thread is cancelled before the timeout is posted, because cancelTaskThread removes
          // NETWORK_FAILURE_REPLY messages and would otherwise remove the new timeout too.
          cancelTaskThread();
          mHandler.sendMessageDelayed(
              mHandler.obtainMessage(NETWORK_FAILURE_REPLY), NETWORK_TIMEOUT);
          mNextAction = mCurrentAction;
          mCurrentAction = Action.IDLE;
        }
    }

    private void loginAsync() {
        // The returned thread is kept so that it can be cancelled; the message's what value is
        // other than NETWORK_FAILURE_REPLY, so the reply reaches onReply.
        mTaskThread = mBackendStub.login(mUserData,
            mHandler.obtainMessage(1));
    }

    private void createAccountAsync() {
        ContentResolver resolver = getContentResolver();
        mTaskThread = mBackendStub.createAccount(resolver, mUserData,
            mHandler.obtainMessage(4));
    }

    private void ratePasswordAsync() {
        ContentResolver resolver = getContentResolver();
        mTaskThread = mBackendStub.ratePassword(resolver, mUserData,
            mHandler.obtainMessage(5));
    }

    private void checkAvailableAsync() {
        ContentResolver resolver = getContentResolver();
        mTaskThread = mBackendStub.checkLoginName(resolver, mUserData,
            mHandler.obtainMessage(6));
    }

    /**
     * Hooks that subclasses implement: the handler calls onNetworkFailed on timeout, onReply calls
     * the onReply hooks by status, and doRetry calls onRetriesExhausted.
     */
    protected abstract void onNetworkFailed();
    protected abstract void onReplyCaptchaRequired(Status status, Message msg);
    protected abstract void onReplyServerError(Status status, Message msg);
    protected abstract void onReplyServerMessage(Status status, Message msg);
    protected abstract void onReplyIoError(Status status, Message msg);
    protected abstract void onReplySuccess(Status status, Message msg);
    protected abstract void onRetriesExhausted();
}
