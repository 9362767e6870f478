package com.android.setupwizard;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Checkin;
import android.provider.Checkin.Events.Tag;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.setupwizard.BackendStub.Key;
import com.android.setupwizard.BackendStub.Status;
import com.google.android.googleapps.IGoogleLoginService;

/**
 * A state machine for executing a background task. This class will manage
 * the process of executing the backend command, and handling the different
 * cases (success, failure, retry, timeout, no-network, etc...). It provides
 * callbacks which implementors should use to act based on the results of the
 * task.
 */
public abstract class BackgroundTask extends BaseActivity implements View.OnClickListener {
    
    /**
     * Backend actions that can be dispatched by this task.
     */
    protected enum Action {
        IDLE,
        LOGIN,
        CREATE_ACCOUNT,
        RATE_PASSWORD,
        CHECK_AVAIL,
        CHECK_DOMAIN,
    }

    // Missing app identifiers from backend stub
    private static final String MISSING_APP_CL = "cl"; // calendar
    private static final String MISSING_APP_MAIL = "mail"; // email
    private static final String MISSING_APP_TALK = "talk"; // talk
    /**
     * A MISSING_APPS entry equal to this token switches the message to the inactive-domain text.
     */
    private static final String MISSING_APP_INACTIVE_DOMAIN = "_LOGIN";

    private static final String NOT_VERIFIED = "NotVerified";

    /**
     * mCurrentAction is the action now running. mNextAction is the one deferred until the network
     * returns; onNetworkConnected dispatches it.
     */
    private Action mCurrentAction = Action.IDLE;
    private Action mNextAction = Action.IDLE;

    // Whether the network is currently known to be connected.
    private boolean mIsConnected;

    // Number of retries made after I/O errors.
    private int mRetryAttempts;
    /**
     * After MAX_RETRIES I/O failures in a row, doRetry gives up and resets the count to 0.
     */
    private static final int MAX_RETRIES = 5;

    // Thread which is executing the task action (LOGIN, CREATE_ACCOUNT, etc..)
    protected CancelableCallbackThread mTaskThread;

    Button mCancelButton;
    boolean mCancelable = true;

    // View timeout is the amount of time we wait before we will actually exit
    // the task activity and launch the result activity.
    private static final int VIEW_TIMEOUT = 3000;
    /**
     * The what codes posted here are negative, so they stay apart from the positive reply codes
     * passed to the backend calls.
     */
    private static final int VIEW_TIMEOUT_REPLY = -100;

    // Network timeout is the amount of time to wait before we timeout our immediate network request
    // attempt.
    private static final int NETWORK_TIMEOUT = 60000;
    private static final int NETWORK_FAILURE_REPLY = -1;

    // This boolean is only used by the view timeout logic.
    private boolean mTimeExpired = false;

    /**
     * Sentinel for "no result requested yet". It differs from RESULT_OK (-1), RESULT_CANCELED (0)
     * and RESULT_FIRST_USER (1).
     */
    private static final int RESULT_NONE = -101;

    protected static final int RESULT_TASK_FAILED = RESULT_FIRST_USER;

    // These should only be set via requestFinish().
    private int mResult = RESULT_NONE;
    private Intent mLaunchIntent;

    private TextView mSimpleMessage;
    private TextView mVerboseMessage;
    
    protected void setSimpleMessage(int resId) {
        mSimpleMessage.setText(resId);
    }
    
    protected void setVerboseMessage(int resId) {
        mVerboseMessage.setText(resId);
    }

    /* 
     * Convenience methods. Each of these methods is proxied to requestFinish, and is 
     * almost always what should be done in the corresponding reply callbacks. Typically
     * a subclass will either call one of these, or call requestFinish directly,
     * optionally with RESULT_OK. All of these methods will return the user to the
     * calling activity.
     */
    protected void showErrorAndFinish(String title, String message, Intent fallback) {
        requestFinish(RESULT_TASK_FAILED, ShowErrorActivity.createIntent(
                this, title, message, fallback), false);
    }

    protected void showErrorAndFinish(String title, String message) {
        requestFinish(RESULT_TASK_FAILED, ShowErrorActivity.createIntent(
                this, title, message, null), false);
    }
    
    protected void showErrorAndFinish(String title, String message, boolean showWifi) {
        requestFinish(RESULT_TASK_FAILED, ShowErrorActivity.createIntent(
                this, title, message, showWifi, null), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress view is built, and the task started, only when no content view exists yet.
        if (getActivityContentView() == null) {
            addContentView(R.layout.task_progress_view);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mCancelButton.setOnClickListener(this);
            mSimpleMessage = (TextView) findViewById(R.id.simple_message);
            mVerboseMessage = (TextView) findViewById(R.id.verbose_message);
            start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LOCAL_LOGV) Log.v("SetupWizard", "onResume(), class=" + this.toString());
        requestAnyKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Treat the network as down while paused. A dispatchAction before the next
        // onNetworkConnected then defers instead of starting a thread.
        mIsConnected = false;
        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "onPause(), class=" + this.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelTaskThread();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 is the captcha launched by onReplyCaptchaRequired. Only an OK result
            // retries; any other result leaves the task waiting.
            case 0:
                if (resultCode == RESULT_OK) {
                    if (LOCAL_LOGV) {
                        Log.v("SetupWizard", "Captcha answered, retry with mNextAction="
                                + mNextAction + "thread=" + Thread.currentThread().getId());
                    }
                    Checkin.logEvent(getContentResolver(), Tag.SETUP_REQUIRED_CAPTCHA,
                            "with action=" + mCurrentAction);
                    onRetry();
                } else {
                    if (LOCAL_LOGV) {
                        Log.v("SetupWizard", "Captcha failed with resultCode = " + resultCode);
                    }
                }
                break;
            default:
                Log.e("SetupWizard", "Unknown request: " + requestCode);
                break;
        }
    }

    /**
     * Called by the parent class if the network comes online.
     */
    @Override
    public void onNetworkConnected(IGoogleLoginService gls) {
        super.onNetworkConnected(gls);

        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Network came up with currentaction="
                    + mCurrentAction + " nextAction=" + mNextAction + " mTaskThread="
                    + mTaskThread);
        }
        mIsConnected = true;
        // The network is back, so the timeout set when it went down no longer applies.
        mHandler.removeMessages(NETWORK_FAILURE_REPLY);

        // Only dispatch the next action if one hasn't already been dispatched.
        if (mTaskThread == null) {
            dispatchAction(mNextAction);
        }
    }

    /**
     * Called by the parent class if the network goes offline.
     */
    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();

        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Network went down with currentaction="
                    + mCurrentAction + " nextAction=" + mNextAction);
        }

        mIsConnected = false;

        // If the thread was executing, cancel it and set a one-shot network
        // timeout. Also, update the next action to do to be the current action.
        if (mCurrentAction != Action.IDLE) {
            // This must come before posting the timeout. cancelTaskThread removes pending
            // NETWORK_FAILURE_REPLY messages, so calling it afterwards would drop the new timeout.
            cancelTaskThread();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(NETWORK_FAILURE_REPLY),
                    NETWORK_TIMEOUT);
            // Move the interrupted action to mNextAction so a reconnect re-dispatches it. If no
            // reconnect happens within 60 s, the timeout ends the task.
            mNextAction = mCurrentAction;

            mCurrentAction = Action.IDLE;
        }
    }
    
    protected void cancelTaskThread() {
        if (mTaskThread != null) {
            mTaskThread.cancel();
            mTaskThread = null;
            // The network timeout is cleared only when a thread existed. A timeout posted while no
            // thread was running stays pending.
            mHandler.removeMessages(NETWORK_FAILURE_REPLY);
        }        
    }

    @Override
    protected void hideDialogs() {
        super.hideDialogs();
    }

    public void stop() {
        cancelTaskThread();
    }

    private void onRetry() {
        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Retry...");
        }
        start();
    }

    /**
     * Returns true if another attempt was started. Returns false once MAX_RETRIES is reached;
     * onRetriesExhausted has then been called.
     */
    private boolean doRetry() {
        if (mRetryAttempts < MAX_RETRIES) {
            if (LOCAL_LOGV) {
                Log.v("SetupWizard", "Retry #" + mRetryAttempts);
            }
            mRetryAttempts++;
            onRetry();
            return true;
        } else {
            if (LOCAL_LOGV) {
                Log.v("SetupWizard", "Maximum retries reached");
            }
            mRetryAttempts = 0;
            onRetriesExhausted();
            return false;
        }
    }

    protected void onViewTimeout() {
        // Finishing needs both the view timer to have fired and a result from requestFinish.
        // Either may happen first, and whichever comes second does the finish.
        if (mTimeExpired && mResult != RESULT_NONE) {
            if (mLaunchIntent != null) {
                startActivity(mLaunchIntent);
            }
            setResult(mResult);
            // If we get some other thread calling onViewTimeout, don't want to send this again.
            mTaskEventHandler.removeMessages(VIEW_TIMEOUT_REPLY);
            mLaunchIntent = null;
            // Resetting to RESULT_NONE makes a repeated call do nothing.
            mResult = RESULT_NONE;
            finish();
        }
    }

    private void showNetworkErrorAndFinish() {
        boolean noNetwork = !hasNetworkConnection();
        String errorMessage;
        String errorToast;
        // With no connection at all, the error offers Wi-Fi settings, because noNetwork is passed
        // as showWifi. Otherwise the network exists but the server did not answer in time.
        if (noNetwork) {
            Checkin.logEvent(getContentResolver(), Tag.SETUP_NO_DATA_NETWORK, null);
            errorMessage = getString(R.string.no_network);
            errorToast = getString(R.string.no_network_help);
        } else {
            Checkin.logEvent(getContentResolver(), Tag.SETUP_SERVER_TIMEOUT, null);
            errorMessage = getString(R.string.network_unreliable);
            errorToast = getString(R.string.network_unreliable_help);
        }
        showErrorAndFinish(errorMessage, errorToast, noNetwork);
    }

    protected void onNetworkFailed() {
        showNetworkErrorAndFinish();
    }

    protected void onRetriesExhausted() {
        Checkin.logEvent(getContentResolver(), Tag.SETUP_RETRIES_EXHAUSTED, null);
        showNetworkErrorAndFinish();
    }

    protected void onReplyServerError(Status status, Message msg) {
        // Note: This is basically a catch-all that catches all server error
        // cases,
        // regardless of status. This makes things simpler, but could one day
        // become a control-flow problem as the backend changes. Note to future
        // maintainers: check the status in this method.
        Checkin.logEvent(getContentResolver(), Tag.SETUP_SERVER_ERROR, null);
        showErrorAndFinish(getString(R.string.server_error),
                getString(R.string.server_error_help));
    }

    /**
     * Only logs. onReply calls doRetry right after this.
     */
    protected void onReplyIoError(Status status, Message msg) {
        Checkin.logEvent(getContentResolver(), Tag.SETUP_IO_ERROR, "status=" + status);
    }

    protected void onReplyCaptchaRequired(Status status, Message msg) {
        Intent intent = new Intent();
        intent.setClass(BackgroundTask.this, CaptchaActivity.class);
        // Request code 0 must match the case in onActivityResult.
        startActivityForResult(intent, 0);
    }

    /*
     * Request finish at the earliest possible moment. If waitForTimeout is true, then the activity
     * will only wake up once the timeout has elapsed. If a fallback Intent is provided, then it
     * will be started upon finishing. The result is always set, and will be delivered to the calling
     * activity.
     */
    protected void requestFinish(int result, Intent fallback, boolean waitForTimeout) {
        mResult = result;
        mLaunchIntent = fallback;
        // false finishes right away. true waits until VIEW_TIMEOUT has passed since the last
        // start(), and finishes at once if it has already passed, since mTimeExpired stays set.
        if (!waitForTimeout) {
            mTimeExpired = true;
        }
        onViewTimeout();
    }
    
    @Override
    public void start() {
        super.start();
        // Restarting the timer removes the old message first, so only one view timeout is ever
        // pending. Each retry then gets a fresh 3 s minimum.
        mTaskEventHandler.removeMessages(VIEW_TIMEOUT_REPLY);
        mTaskEventHandler.sendMessageDelayed(mTaskEventHandler.obtainMessage(VIEW_TIMEOUT_REPLY),
                VIEW_TIMEOUT);
    }

    public void onCancel() {
        requestFinish(RESULT_CANCELED, null, false);
    }

    /**
     * Listens for the "Cancel" button.
     */
    @Override
    public void onClick(View v) {
        // mCancelable lets subclasses ignore the Cancel button.
        if (v == mCancelButton && mCancelable) {
            onCancel();
        }
    }

    public void onReplyServerMessage(Status status, Message msg) {
        Log.e("SetupWizard", "** Class " + this + " should handle reply: " + msg.what);
        // Waits for the view timeout, so the progress screen stays up for at least VIEW_TIMEOUT ms
        // before finishing.
        requestFinish(RESULT_TASK_FAILED, null, true);
    }

    protected abstract void onReplySuccess(Status status, Message msg);

    /**
     * The handler used to detect timeouts and force at least VIEW_TIMEOUT ms to
     * elapse before dispatching the results. This is needed for tasks which may
     * complete too fast, such that the user sees the "Loading..." screen only
     * for a flash, or not at all.
     */
    private Handler mTaskEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VIEW_TIMEOUT_REPLY:
                    mTimeExpired = true;
                    onViewTimeout();
                    break;
            }
        }
    };

    /**
     * Handler used to handle network and server errors generically by forcing
     * the user to acknowledge the setbacks.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NETWORK_FAILURE_REPLY: {
                    if (LOCAL_LOGV) {
                        Log.v("SetupWizard", "Network not responding after 60s");
                    }
                    // Clearing both actions keeps a later reconnect from re-dispatching the
                    // timed-out action.
                    mNextAction = mCurrentAction = Action.IDLE;
                    cancelTaskThread();
                    Checkin.logEvent(getContentResolver(),
                            Checkin.Events.Tag.SETUP_SERVER_TIMEOUT, null);
                    onNetworkFailed();
                    break;
                }
                default: {
                    // If we get here, then the task has completed, and one of
                    // the 'onReply' handlers will be called.
                    onReply(msg);
                }
            }
        }
    };

    /** Returns the part of the account after the '@', or null if there is none. */
    private String getDomain(String account) {
        // The first '@' is used. For "a@b@c" the domain is "b@c", and "user@" gives "".
        int atIndex = TextUtils.indexOf(account, "@");
        if (atIndex != -1) {
            String domain = TextUtils.substring(account, atIndex + 1, account.length());
            return domain;
        } else {
            return null;
        }
    }

    /** Generate a readable message for the MISSING_APP status. */
    private String generateMissingAppMessage() {
        // Each wire token becomes a localized app name, and the names are joined with ", ".
        // Unknown tokens are kept as they are.
        String[] missingApps = (String[]) mUserData.get(Key.APPS.getWire());
        String domain = getDomain((String) mUserData.get(Key.USERNAME.getWire()));
        if (domain == null) {
            domain = (String) mUserData.get(Key.ENTERPRISE_DOMAIN_NAME.getWire());
        }
        String appDesc = "";
        boolean isInactiveDomain = false;
        for (int i = 0; i < missingApps.length; i++) {
            String app = missingApps[i];
            if (app.equals(MISSING_APP_CL)) {
                app = getString(R.string.calendar);
            } else if (app.equals(MISSING_APP_MAIL)) {
                app = getString(R.string.email);
            } else if (app.equals(MISSING_APP_TALK)) {
                app = getString(R.string.talk);
            } else if (app.equals(MISSING_APP_INACTIVE_DOMAIN)) {
                isInactiveDomain = true;
                // Stops at the inactive-domain token. Any partial app list is then discarded.
                break;
            } else {
                Log.w("SetupWizard", "Unknown app token for MISSING_APPS: " + app);
            }
            appDesc += app;
            if (i != missingApps.length - 1) {
                appDesc += ", ";
            }
        }
        if (isInactiveDomain) {
            String errorFormat = getResources().getString(R.string.inactive_domain);
            return TextUtils.expandTemplate(errorFormat, domain).toString();
        } else {
            // The plural form is chosen from the full token count, unknown tokens included.
            String errorFormat =
                getResources().getQuantityString(R.plurals.error_missing_apps_plurals,
                        missingApps.length);
            return TextUtils.expandTemplate(errorFormat, appDesc, domain).toString();
        }
    }

    protected String getReplyMessage(Status s) {
        switch (s) {
            case BAD_USERNAME:
                return getResources().getString(R.string.error_bad_username);
            case BAD_PASSWORD:
                return getResources().getString(R.string.error_bad_password);
            case ACCOUNT_DISABLED:
                return getResources().getString(R.string.error_account_disabled);
            case NOT_LOGGED_IN:
                return getResources().getString(R.string.error_not_logged_in);
            case USERNAME_UNAVAILABLE:
                return getResources().getString(R.string.error_username_unavailable);
            case MISSING_APPS:
                return generateMissingAppMessage();
            case ALREADY_HAS_GMAIL:
                return getResources().getString(R.string.account_already_has_gmail);
            case NO_GMAIL:
                return getResources().getString(R.string.doesnt_use_gmail);
            case LOGIN_FAIL: {
                String detail = (String) mUserData.get(Key.DETAIL.getWire());
                // A LOGIN_FAIL with detail "NotVerified" gets its own message. Any other or
                // missing detail gets the generic login failure.
                if (detail != null && detail.equals(NOT_VERIFIED)) {
                    return getResources().getString(R.string.error_account_not_verified);
                }
                return getResources().getString(R.string.error_login_failed);
            }
            default:
                // Statuses without a case, such as DELETED_GMAIL, get this unlocalized text.
                Log.e("SetupWizard", "Unknown status: " + s.toString());
                return "Internal Error: " + s.toString();
        }
    }

    private void onReply(Message msg) {
        // State is reset and the thread cancelled before any callback runs. A callback can then
        // dispatch a new action or retry from a clean state, and the pending network timeout is
        // removed.
        mNextAction = mCurrentAction = Action.IDLE;
        cancelTaskThread();
        // Enum.valueOf throws on a missing or unknown status string.
        BackendStub.Status status = BackendStub.Status
                .valueOf(msg.getData().getString(Key.STATUS.name()));

        // Subclasses handle the outcome through the reply callbacks.
        switch (status) {
            case SUCCESS:
                onReplySuccess(status, msg);
                break;
            case BAD_PASSWORD:
            case BAD_USERNAME:
            case ACCOUNT_DISABLED:
            case NOT_LOGGED_IN:
            case USERNAME_UNAVAILABLE:
            case MISSING_APPS:
            case ALREADY_HAS_GMAIL:
            case DELETED_GMAIL:
            case NO_GMAIL:
            case LOGIN_FAIL:
                onReplyServerMessage(status, msg);
                break;
            case CAPTCHA:
                onReplyCaptchaRequired(status, msg);
                break;
            case SOCKET_TIMEOUT:
            case NETWORK_ERROR:
                onReplyIoError(status, msg);
                // Retries go through start(), which also restarts the view timer.
                doRetry();
                break;
            case REQUEST_DENIED:
            case BAD_REQUEST:
            case SERVER_ERROR:
                onReplyServerError(status, msg);
                break;
            default:
                Log.e("SetupWizard", "Unknown status: " + status.toString());
        }
    }

    // Dispatches the login task.
    private void loginAsync() {
        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Logging in...");
        }
        // Every reply code used here is positive, so mHandler routes the reply to onReply.
        mTaskThread = mBackendStub.login(mUserData, mHandler.obtainMessage(1));
    }

    private void createAccountAsync() {
        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Creating account...");
        }
        ContentResolver cr = getContentResolver();
        mTaskThread = mBackendStub.createAccount(cr, mUserData, mHandler
                .obtainMessage(4));
    }

    private void ratePasswordAsync() {
        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Rate password...");
        }
        ContentResolver cr = getContentResolver();
        mTaskThread = mBackendStub.ratePassword(cr, mUserData, mHandler
                .obtainMessage(5));
    }

    private void checkAvailableAsync() {
        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Checking username availability...");
        }
        ContentResolver cr = getContentResolver();
        mTaskThread = mBackendStub.checkLoginName(cr, mUserData, mHandler
                .obtainMessage(6));
    }

    private void checkDomainAsync() {
        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Checking enterprise domain...");
        }
        ContentResolver cr = getContentResolver();
        mTaskThread = mBackendStub.checkDomainIsSAML(cr, mUserData, mHandler
                .obtainMessage(7));
    }

    /**
     * Records the action as the current one and, if the network is connected,
     * starts it on a background thread. Otherwise the action is deferred until
     * the network comes back, with a network timeout pending.
     */
    protected void dispatchAction(Action action) {       
        if (mUserData.size() == 0 && action != Action.IDLE) {
            Log.e("SetupWizard", "*** Userdata is empty! Action '" + action + "' may fail.");
        }
        // This is set before the connectivity check, so onNetworkDisconnected can move it to
        // mNextAction and defer it.
        mCurrentAction = action;

        // If the network is clearly down, go ahead and cancel the thread.
        if (!mIsConnected) {
            onNetworkDisconnected();
            return;
        }

        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "Network appears to be available, dispatching action " + action);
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
            case CHECK_DOMAIN:
                checkDomainAsync();
                break;
            // Dispatching IDLE only records the state. No thread is started.
            case IDLE:
                if (LOCAL_LOGV) {
                    Log.v("SetupWizard", "doing idle state");
                }
                break;
            default:
                if (LOCAL_LOGV) {
                    Log.e("SetupWizard", "Internal error in dipatchAction(): unknown action " + action);
                }
                break;
        }
    }

}
