/*
 * Talks to the setup backend with JSON-over-HTTP requests, and to a login service binder, to rate
 * passwords, create accounts, check username availability, log in, and check whether an enterprise
 * domain uses web (SAML) login. Each operation has a Sync method that builds a JSON body from a
 * shared userData map keyed by Key wire names, sends it through HttpHelper, and maps the response
 * "status" string onto Status by name. It then copies selected response fields back into that same
 * map, so the map serves as both input and output. A matching async method runs the Sync method on
 * a CancelableCallbackThread and puts the status name into the result Message's data Bundle.
 * createAccountSync chains into loginSync after a successful create, and setGls must be called
 * before any login or loginSync reports NETWORK_ERROR.
 */
package com.android.setupwizard;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.googleapps.IGoogleLoginService;
import com.google.android.googleapps.LoginData;
import com.google.android.googlelogin.SAMLUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Backend for the setup client, encapsulates network comms.
 */
public class BackendStub {

    /**
     * Shared log tag for every Log call in this class.
     */
    private static final String TAG = "SetupWizard";
    /**
     * Gates only the verbose log of the server's failure detail in the LOGIN_FAIL branch of
     * loginSync.
     */
    protected static final boolean LOCAL_LOGV = true;
    protected static final boolean LDEBUG = true;
    protected static final boolean USE_CHECKIN_SERVER_FOR_SAML_DOMAIN_CHECK = true;

    /**
     * Binder to the login service; it stays null until setGls is called, and loginSync checks for
     * that before use.
     */
    private IGoogleLoginService mGls;

    /**
     * Sent as the "version" field by copyData(HashMap, JSONStringer, Key[]), so every request
     * built through that helper carries it; the checkdomain request is built by hand and has no
     * version.
     */
    private static final String SERVER_PROTOCOL_VERSION = "3";

    /**
     * Endpoint paths below are formed by appending a segment to this base, e.g. BASE_URL +
     * "/create" for account creation.
     */
    private static final String BASE_URL = "https://android.clients.google.com/setup";
    private static final String BACKEND_CREATE_PATH = BASE_URL + "/create";
    private static final String BACKEND_CHECKAVAIL_PATH = BASE_URL + "/checkavail";
    private static final String BACKEND_LOGIN_PATH = BASE_URL + "/login";
    private static final String BACKEND_CHECKDOMAIN_PATH = BASE_URL + "/checkdomain";
	private static final String BACKEND_RATE_PASSWORD_PATH = BASE_URL + "/ratepw";
	private static final String BACKEND_REGISTER_PATH = BASE_URL + "/register";
	
    /** @return true if this setup wizard should run against the test gaia services */
    public static boolean useTestGaia() {
        // Reads a boolean system property, false when unset. When true, SAMLUtils builds the test
        // start URL, and a 200 reply in checkDomainIsSAMLSync stores that URL in userData.
        return SystemProperties.getBoolean(Constants.TEST_GAIA_FOR_SAML, false);
    }

    /**
     * Various status codes that can be returned from the setup-service. Note
     * that these don't have anything to do with the 'Status' of a cursor.
     */
    public enum Status {
        SUCCESS,
        ACCOUNT_DISABLED,
        ALREADY_HAS_GMAIL,
        BAD_PASSWORD,
        BAD_REQUEST,
        BAD_USERNAME,
        CAPTCHA,
        LOGIN_FAIL,
        MISSING_APPS,
        NOT_LOGGED_IN,
        NO_GMAIL,
        REQUEST_DENIED,
        SERVER_ERROR,
        USERNAME_UNAVAILABLE,
        DELETED_GMAIL,
        SOCKET_TIMEOUT,
        NETWORK_ERROR
    }

    /**
     * Various keys used in the client and in the server.
     */
    public enum Key {
        ACCOUNTS("accounts"),
        ACCOUNTS_LEFT("accountsLeft"),
        ACCOUNT_ID("accountId"),
        ANDROID_ID("androidId"),
        APPS("apps"),
        ARCHIVE("archive"),
        AUTH_TOKEN("authToken"),
        CAPTCHA_ANSWER("captchaAnswer"),
        CAPTCHA_DATA("captchaData"),
        CAPTCHA_MIME_TYPE("captchaMime"),
        CAPTCHA_TOKEN("captchaToken"),
        DETAIL("detail"),
        DOMAIN("domain"),
        EMAIL("email"),
        ERROR_CODE("errorCode"),
        FIRST_NAME("firstName"),
        FLAGS("flags"),
        FRIENDLY_NAME("friendlyName"),
        HARDWARE("hardware"),
        HOST("host"),
        IMEI("imei"),
        LABEL("label"),
        LAST_FETCH("lastFetch"),
        LAST_NAME("lastName"),
        LEAVE_MESSAGES("leaveMessages"),
        LOCALE("locale"),
        MIN_SECONDS("minSeconds"),
        NEW_PASSWORD("newPassword"),
        NICKNAME("nickname"),
        OPERATOR_COUNTRY("operatorCountry"),
        OTHER_SID("otherSID"),
        PASSWORD("password"),
        PORT("port"),
        PROTOCOL("protocol"),
        SECONDARY_EMAIL("secondaryEmail"),
        SECURITY_ANSWER("securityAnswer"),
        SECURITY_QUESTION("securityQuestion"),
        SID("SID"),
        SIM_COUNTRY("simCountry"),
        STATUS("status"),
        STRENGTH("strength"),
        SUGGESTIONS("suggestions"),
        TIME_ZONE("timeZone"),
        USERNAME("username"),
        USER_ID("userId"),
        USE_GOOGLE_MAIL("useGoogleMail"),
        USE_SSL("useSsl"),
        WEB_LOGIN("webLogin"),
        CAPTCHA_BITMAP("captchaBitmap"),
        ACCOUNT_TYPE("accountType"),
        /**
         * Used only as a map key: loginSync treats any non-null value stored under its wire name
         * as marking an enterprise login.
         */
        ACCOUNT_TYPE_GAIA("GAIA"),
        ACCOUNT_TYPE_GMAIL("GMAIL"),
        ACCOUNT_TYPE_ENTERPRISE("enterprise"),
        ENTERPRISE_DOMAIN_NAME("enterpriseDomain"),
        SAML_LOGIN_START_URL("SAMLStartUrl"),
        SAML_LOGIN_COOKIE("SAMLCookie"),
        LOCATION("location"),
        EXTERNAL_USERNAME("externalUsername"),
        EXTERNAL_PASSWORD("externalPassword"),
        EXTERNAL_FLAGS("externalFlags"),
        MSISDN("msisdn"),
        OLD_USERNAME("old_username"),
        VERSION("version");

        /**
         * JSON field name and userData key; it is fixed at construction and can differ from the
         * constant name in case, e.g. OLD_USERNAME -> "old_username".
         */
        private final String wireKey;

        Key(String wireKey) {
            this.wireKey = wireKey;
        }

        /** @return the key's name on the wire */
        public String getWire() {
            return wireKey;
        }
    }
    
    /**
     * Maps detail codes about a rejected username to hint string resources. TOO_SMALL and TOO_BIG
     * share one size hint, while the address-format and availability problems all share
     * is_not_available, the same resource defaultMessageId returns.
     */
    public enum Detail {
        TOO_SMALL(R.string.hint_size),
        TOO_BIG(R.string.hint_size),
        NUMBERS_ONLY(R.string.hint_numbers_only),
        ILLEGAL_CHARS(R.string.hint_illegal_chars),
        ADDRESS_NOT_AVAILABLE(R.string.is_not_available),
        NOT_GMAIL_DOMAIN(R.string.is_not_available),
        SEPARATOR_FIRST(R.string.is_not_available),
        SEPARATOR_LAST(R.string.is_not_available),
        CONSECUTIVE_SEPARATORS(R.string.is_not_available),
        INVALID_DOMAIN(R.string.is_not_available),
        EMPTY(R.string.is_not_available),
        NO_AT_SIGN(R.string.is_not_available),
        NO_USER(R.string.is_not_available),
        NO_DOMAIN(R.string.is_not_available),
        TOO_MANY_AT_SIGNS(R.string.is_not_available);
        
        private final int mResId;
        
        private Detail(int resId) {
            mResId = resId;
        }
        
        public int getMessageId() {
            return mResId;
        }
        
        public static int defaultMessageId() {
            return R.string.is_not_available;
        }
        
    }
    
    private static final String UNMANAGED_DOMAIN_MARKER = "<a href=\"http://www.google.com/support/a/bin/answer.py?hl=en&answer=33419\">";

    /**
     * The Context is ignored, and the object can do HTTP calls right away, but login needs setGls
     * first.
     */
    public BackendStub(Context context) {
        // nothing to do here, user of this class must
        // call setGls() to set the gls service
    }

    public void setGls(IGoogleLoginService gls) {
        mGls = gls;
    }

    /**
     * Convenience method for getting whatever is before the '@' sign in an
     * email address string
     *
     * @param email a full email address, such as foo@example.com
     * @return foo if param was foo@example.com
     */
    public static String usernameOnly(String email) {
        String result;
        if (email != null) {
            int pos = email.indexOf('@');
            result = pos != -1 ? email.substring(0, pos) : email;
        } else {
            result = email;
        }
        return result;
    }

    /**
     * Posts msisdn (if known), username, password and names to the ratepw endpoint. Only on
     * SUCCESS are detail and strength copied back into userData. Parse, bad-status and HttpHelper
     * failures fall through to BAD_REQUEST at the end.
     */
    public Status ratePasswordSync(final ContentResolver cr,
            final HashMap<String, Object> userData,
            final Message resultMessage) {
        Status result = null;
        try {
            HttpHelper httpHelper = HttpHelper.getInstance(cr);
            JSONStringer json = new JSONStringer();
            json.object();
            // The msisdn field is written only when HttpHelper has a number; otherwise the key is
            // left out of the request entirely.
            String msisdn = httpHelper.getMsisdn();
            if (msisdn != null) {
                json.key(Key.MSISDN.getWire()).value(msisdn);
            }
            copyData(userData, json, new Key[] { Key.USERNAME, Key.PASSWORD, Key.FIRST_NAME, Key.LAST_NAME });
            json.endObject();

            JSONObject jsonObject = new JSONObject(httpHelper.requestJson(BACKEND_RATE_PASSWORD_PATH, json));
            // valueOf throws IllegalArgumentException for a status name not in Status; that
            // exception is caught below and reported as BAD_REQUEST.
            result = Status.valueOf((String) jsonObject.get(Key.STATUS.getWire()));
            if (Status.SUCCESS == result) {
                copyData(jsonObject, userData, new Key[] { Key.DETAIL, Key.STRENGTH });
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (HttpHelperException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (SocketTimeoutException e) {
            return Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            return Status.NETWORK_ERROR;
        }
        return Status.BAD_REQUEST;
    }

    /**
     * Runs ratePasswordSync on a CancelableCallbackThread. The runnable only fills resultMessage's
     * data; it never sends the message itself.
     */
    public CancelableCallbackThread ratePassword(final ContentResolver cr,
            final HashMap<String, Object> userData,
            final Message resultMessage) {
        return CancelableCallbackThread.startThread(new Runnable() {
            public void run() {
            	Status result = ratePasswordSync(cr, userData, resultMessage);
            	if (result != null) {
                    // The Bundle key is Key.STATUS.name(), i.e. "STATUS", not the wire string
                    // "status"; the value is the Status constant's name.
                    resultMessage.getData().putString(Key.STATUS.name(), result.name());
            	}
            }
        }, resultMessage);
    }

    /**
     * Adds MCC and SIM country to json
     *
     * @param json
     * @throws JSONException
     */
    private void addCountryInfo(JSONStringer json) throws JSONException {
        // Adds operator and SIM country codes from telephony system properties; only
        // createAccountSync calls this.
        json.key(Key.OPERATOR_COUNTRY.getWire()).value(
                SystemProperties.get("gsm.operator.iso-country")).key(Key.SIM_COUNTRY.getWire())
                .value(SystemProperties.get("gsm.sim.operator.iso-country"));
    }

    /**
     * Fills loginData from userData, asks the login service to try the account, then copies
     * status-specific fields from the service's JSON reply back into userData. RemoteException
     * maps to NETWORK_ERROR; JSON and bad-enum failures fall through to BAD_REQUEST.
     */
    public LoginData.Status loginSync(
            final HashMap<String, Object> userData, final LoginData loginData) {
        try {
            loginData.mUsername = (String)userData.get(Key.USERNAME.getWire());
            // For an enterprise login without a SAML cookie, the domain is appended to the
            // username. With a cookie, the plain username is kept, and the cookie travels in mSid
            // with a flag bit set.
            if (userData.get(Key.ACCOUNT_TYPE_ENTERPRISE.getWire()) != null) {
                String samlLoginCookie = (String)userData.get(Key.SAML_LOGIN_COOKIE.getWire());
                if (samlLoginCookie == null) {
                    String enterpriseDomainName = userData.get(
                            Key.ENTERPRISE_DOMAIN_NAME.getWire()).toString();
                    loginData.mUsername = loginData.mUsername + "@" + enterpriseDomainName;
                } else {
                    loginData.mSid = samlLoginCookie;
                    // flag: mSid holds a SAML login cookie
                    loginData.mFlags = loginData.mFlags | 8;
                }
            }
            loginData.mPassword = (String)userData.get(Key.PASSWORD.getWire());
            loginData.mCaptchaToken = (String)userData.get(Key.CAPTCHA_TOKEN.getWire());
            loginData.mCaptchaAnswer = (String)userData.get(Key.CAPTCHA_ANSWER.getWire());

            // Without a bound service, the status is stored in loginData as well as returned, so
            // callers reading loginData.mStatus see the same value.
            if (mGls == null) {
                // service hasn't connected so we tell user there is network trouble
                Log.w(TAG, "GoogleLoginService not available");
                loginData.mStatus = LoginData.Status.NETWORK_ERROR;
                return loginData.mStatus;
            }

            // The switch below reads mStatus, mJsonString and the captcha fields that the service
            // fills into loginData.
            mGls.tryNewAccount(loginData);
            switch (loginData.mStatus) {
                case SUCCESS: {
                    JSONObject jsonObject = new JSONObject(loginData.mJsonString);
                    // copyData stores values via toString, so numeric fields such as flags arrive
                    // in userData as strings.
                    copyData(jsonObject, userData, new Key[] {
                            Key.USERNAME, Key.SID, Key.FIRST_NAME, Key.LAST_NAME, Key.NICKNAME,
                            Key.TIME_ZONE, Key.FLAGS });
                    break;
                }
                case MISSING_APPS: {
                    JSONObject jsonObject = new JSONObject(loginData.mJsonString);
                    // The apps array is converted to a String[] by hand because copyData only
                    // handles single values.
                    if (jsonObject.has(Key.APPS.getWire())) {
                        JSONArray jsonArray = jsonObject.getJSONArray(Key.APPS.getWire());
                        String[] stringArray =  new String[jsonArray.length()];
                        for(int i = 0; i < stringArray.length; i++) {
                            stringArray[i] = jsonArray.getString(i);
                        }
                        userData.put(Key.APPS.getWire(), stringArray);
                    }
                    copyData(jsonObject, userData,
                            new Key[] { Key.FIRST_NAME, Key.LAST_NAME, Key.NICKNAME });
                    break;
                }

                // Besides the suggestions, the reply's SID and profile fields are kept so later
                // steps can use them.
                case NO_GMAIL: {
                    // the server gives us a list of usernames we could use
                    JSONObject jsonObject = new JSONObject(loginData.mJsonString);
                    copyData(jsonObject, userData,
                            new Key[] { Key.SID, Key.FIRST_NAME, Key.LAST_NAME,
                            Key.NICKNAME, Key.TIME_ZONE });
                    if (jsonObject.has(Key.SUGGESTIONS.getWire())) {
	                    JSONArray jsonArray = jsonObject.getJSONArray(Key.SUGGESTIONS.getWire());
	                    String[] stringArray =  new String[jsonArray.length()];
	                    for(int i = 0; i < stringArray.length; i++) {
	                        stringArray[i] = jsonArray.getString(i);
	                    }
	                    userData.put(Key.SUGGESTIONS.getWire(), stringArray);
                    }
                    break;
                }

                case DELETED_GMAIL: {
                	JSONObject jsonObject = new JSONObject(loginData.mJsonString);
                    // For a deleted mailbox, the reply's username is the old one and is stored
                    // under old_username. If it is missing, SERVER_ERROR is returned, although
                    // loginData.mStatus still holds DELETED_GMAIL.
                    copyData(jsonObject, userData, new Key[] { Key.SID });
                    if (jsonObject.has(Key.USERNAME.getWire())) {
	                    userData.put(Key.OLD_USERNAME.getWire(),
	                            jsonObject.get(Key.USERNAME.getWire()).toString());
                    } else {
                    	Log.e(TAG, "DELETED_GMAIL is missing old username");
                    	return LoginData.Status.SERVER_ERROR;
                    }
                    break;
                }
                
                case CAPTCHA: {
                    // Captcha bytes come from the service as raw image data, unlike
                    // copyCaptchaData, which Base64-decodes a string. A null bitmap is still
                    // stored, replacing any earlier one.
                    byte[] image = loginData.mCaptchaData;
                    Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
                    if (bm == null) {
                        Log.e(TAG, "Failed to read bitmap");
                    }
                    userData.put(Key.CAPTCHA_BITMAP.getWire(), bm);
                    // Storing the token lets the next loginSync send it back along with the user's
                    // captcha answer.
                    userData.put(Key.CAPTCHA_TOKEN.getWire(), loginData.mCaptchaToken);
                    break;
                }
                
                case LOGIN_FAIL: {
                	JSONObject jsonObject = new JSONObject(loginData.mJsonString);
                	// getString throws when the reply has no detail, which makes the method return
                	// BAD_REQUEST instead of LOGIN_FAIL.
                	String errorString = jsonObject.getString(Key.DETAIL.getWire());
                	if (LOCAL_LOGV) Log.v(TAG, "Failed to login because: "+errorString);
                	userData.put(Key.DETAIL.getWire(), errorString);
                	break;
                }
                
                default: {
                    // we don't do anything with the json
                    break;
                }
            }
            // Returns whatever status the service set, including ones the switch does not handle.
            return loginData.mStatus;

        } catch (RemoteException e) {
            // we can't talk to the login service so there must be network
            // problems on the phone 
            Log.e(TAG, e.toString());
            return LoginData.Status.NETWORK_ERROR;
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // Reached only after a JSONException or IllegalArgumentException has been logged.
        return LoginData.Status.BAD_REQUEST;
    }

    /**
     * Logs in on a background thread, using the values in userData.
     *
     * 1. Calls GLS.tryNewAccount 2. adds certain results to userData
     *
     * @param userData input and output to method
     * @param resultMessage where we actually write the result
     */
    public CancelableCallbackThread login(
            final HashMap<String, Object> userData, final Message resultMessage) {
        // Uses a fresh LoginData for each attempt, so fields from an earlier login never leak into
        // this one.
        return CancelableCallbackThread.startThread(new Runnable() {
            public void run() {
                LoginData loginData = new LoginData();
                LoginData.Status result = loginSync(userData, loginData);
                if (result != null) {
                    Bundle b = resultMessage.getData();
                    // The LoginData status is mapped onto Status by its name. The filled LoginData
                    // is attached as a parcelable under "loginData" for the receiver.
                    b.putString(Key.STATUS.name(), Status.valueOf(result.name()).name());
                    b.putParcelable("loginData", loginData);
                    Log.i(TAG, "Got response: " + result.toString());
                }
            }
        }, resultMessage);
    }

    /**
     * Create Google account.
     *
     * @param userData HashMap containing user entered data, such as username and password,
     * but this also returns data from the call/login.
     * @param resultMessage receives the login data after a successful login
     * @return the resulting Status
     */
    public Status createAccountSync(
            final ContentResolver cr,
            final HashMap<String, Object> userData, final Message resultMessage) {
        // Posts the sign-up fields, the locale and country info to the create endpoint. On SUCCESS
        // or ALREADY_HAS_GMAIL it immediately logs in with the same userData, which loginSync also
        // writes into. On CAPTCHA or BAD_REQUEST it copies the extra reply data into userData.
        Status result = null;

        try {
            HttpHelper httpHelper = HttpHelper.getInstance(cr);
            JSONStringer json = new JSONStringer();
            json.object();
            String msisdn = httpHelper.getMsisdn();
            if (msisdn != null) {
                json.key(Key.MSISDN.getWire()).value(msisdn);
            }
            copyData(userData, json, new Key[] {
                    Key.USERNAME, Key.PASSWORD, Key.SECURITY_QUESTION, Key.SECURITY_ANSWER,
                    Key.SECONDARY_EMAIL, Key.SID, Key.FIRST_NAME, Key.LAST_NAME,
                    Key.CAPTCHA_TOKEN, Key.CAPTCHA_ANSWER });
            // Locale in Locale.toString form, e.g. "en_US".
            String localeAsString = Locale.getDefault().toString();
            Log.v(TAG, "Creating account with locale '" + localeAsString + "'");
            json.key(Key.LOCALE.getWire()).value(localeAsString);
            addCountryInfo(json);
            json.endObject();

            JSONObject jsonObject = new JSONObject(httpHelper.requestJson(
                    BACKEND_CREATE_PATH, json));
            result = Status.valueOf((String) jsonObject.get(Key.STATUS.getWire()));
            // An account that already exists is treated like a new one: both proceed to a login,
            // and the method reports SUCCESS only if that login succeeds.
            if (Status.SUCCESS == result || Status.ALREADY_HAS_GMAIL == result) {
                LoginData loginData = new LoginData();
                LoginData.Status loginStatus = loginSync(userData, loginData);
                // Tests loginData.mStatus rather than loginStatus. The two differ when loginSync
                // returns SERVER_ERROR for a DELETED_GMAIL reply without a username, and this test
                // sees DELETED_GMAIL there.
                if (LoginData.Status.SUCCESS == loginData.mStatus) {
                    resultMessage.getData().putParcelable("loginData", loginData);
                    result = Status.SUCCESS;
                } else {
                    Log.w(TAG, "login failed after creating account, " + "status = " + loginStatus);
                    // Only a network failure during the follow-up login keeps its own status;
                    // every other login outcome becomes SERVER_ERROR.
                    if (loginData.mStatus != null &&
                    	loginData.mStatus == LoginData.Status.NETWORK_ERROR) {
                    	result = Status.NETWORK_ERROR;
                    } else {
	                    Log.e(TAG, "unexpected status in createAccountSync: " + (loginData.mStatus != null ?
	                            loginData.mStatus.toString() : "null"));
	                    result = Status.SERVER_ERROR;
                    }
                }
            } else if (Status.CAPTCHA == result) {
                copyCaptchaData(jsonObject, userData);
            } else if (Status.BAD_REQUEST == result) {
                // The detail is optional; when it is absent the JSONException is swallowed, and
                // BAD_REQUEST is still returned.
                try {
                    String detail = jsonObject.getString(Key.DETAIL.getWire());
                    Log.v(TAG, "BAD_REQUEST detail: " + detail);
                    userData.put(Key.DETAIL.getWire(), detail);
                } catch (JSONException je) {
                    // ignore
                }
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (HttpHelperException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (SocketTimeoutException e) {
            return Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            return Status.NETWORK_ERROR;
        }
        return Status.BAD_REQUEST;
    }

    /**
     * Create Google account.
     *
     * @param userData HashMap containing user entered data, such as username and password,
     * but this also returns data from the call/login.
     * @param resultMessage where we write the result of the call
     * @return CancelableCallbackThread
     */
    public CancelableCallbackThread createAccount(
            final ContentResolver cr, final HashMap<String, Object> userData,
            final Message resultMessage) {
        return CancelableCallbackThread.startThread(new Runnable() {
            public void run() {
                Status result = createAccountSync(cr, userData, resultMessage);
                if (result != null) {
                    resultMessage.getData().putString(Key.STATUS.name(), result.name());
                    Log.i(TAG, "createAccount: Got response: " + result.toString());
                }
            }
        }, resultMessage);
    }

    /**
     * Posts username, names and any captcha answer to the availability endpoint. It copies
     * suggestions, detail and captcha data from the reply into userData, and maps every failure to
     * a status rather than falling through.
     */
    public Status checkLoginNameSync(final ContentResolver cr,
            final HashMap<String, Object> userData, 
            final Message resultMessage) {
        Status result;
        try {
            HttpHelper httpHelper = HttpHelper.getInstance(cr);
            JSONStringer json = new JSONStringer();
            json.object();
            String msisdn = httpHelper.getMsisdn();
            if (msisdn != null) {
                json.key(Key.MSISDN.getWire()).value(msisdn);
            }
            copyData(userData, json, new Key[] { Key.USERNAME, Key.FIRST_NAME, Key.LAST_NAME, Key.CAPTCHA_TOKEN, Key.CAPTCHA_ANSWER });
            json.endObject();

            JSONObject jsonObject = new JSONObject(httpHelper.requestJson(
            		BACKEND_CHECKAVAIL_PATH, json));
            // Suggestions are stored only when present, so an earlier list in userData stays if
            // this reply has none.
            if (jsonObject.has(Key.SUGGESTIONS.getWire())) {
	            JSONArray jsonArray = jsonObject.getJSONArray(Key.SUGGESTIONS.getWire());
	            String[] stringArray =  new String[jsonArray.length()];
	            for(int i = 0; i < stringArray.length; i++) {
	                stringArray[i] = jsonArray.getString(i);
	            }
	            userData.put(Key.SUGGESTIONS.getWire(), stringArray);
            }
            String detail = null;
            // Detail is kept only for USERNAME_UNAVAILABLE; any other status stores null.
            Status status = Status.valueOf((String)jsonObject.get(Key.STATUS.getWire()));
            if (status == Status.USERNAME_UNAVAILABLE && jsonObject.has(Key.DETAIL.getWire())) {
            	detail = (String) jsonObject.get(Key.DETAIL.getWire());
            }
            // Writing null clears a detail left by an earlier check, so the UI does not show a
            // stale hint.
            userData.put(Key.DETAIL.getWire(), detail);
            // Runs on every reply; when the reply has no captcha fields, it logs an error but
            // still returns normally.
            copyCaptchaData(jsonObject, userData);
            // Parses the status a second time; the result is the same value computed above.
            result = Status.valueOf((String)jsonObject.get(Key.STATUS.getWire()));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = Status.BAD_REQUEST;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = Status.BAD_REQUEST;
        } catch (HttpHelperException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = Status.BAD_REQUEST;
        } catch (SocketTimeoutException e) {
            result = Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            result = Status.NETWORK_ERROR;
        }
        return result;
    }

    public CancelableCallbackThread checkLoginName(final ContentResolver cr,
            final HashMap<String, Object> userData, final Message resultMessage) {
        return CancelableCallbackThread.startThread(new Runnable() {
            public void run() {
                Status result = checkLoginNameSync(cr, userData, resultMessage);
                if (result != null) {
                    resultMessage.getData().putString(Key.STATUS.name(), result.name());
                    Log.i(TAG, "Got response: " + result.toString());
                }
            }
        }, resultMessage);
    }

    /**
     * Helper method to check if the jsonObject contains captcha info and, if
     * so, copy the optional info that is there.
     *
     * @param from a jsonObject that you think *might* contain captcha info,
     * for example, a response from a server
     * @param to where you want the captcha info, if present, copied to
     * @throws JSONException
     */
    private static void copyCaptchaData(JSONObject from, HashMap<String, Object> to)
            throws JSONException {
        copyData(from, to, new Key[] { Key.CAPTCHA_DATA, Key.CAPTCHA_MIME_TYPE, Key.CAPTCHA_TOKEN });
        String datastr = (String)to.get(Key.CAPTCHA_DATA.getWire());
        if (datastr == null) {
            Log.e(TAG, "**** NO CAPTCHA DATA ***");
        } else {
            // Here the server sends the image as a Base64 string in the JSON, which is decoded to
            // bytes before BitmapFactory builds the bitmap.
            byte[] image = Base64.decodeBase64(datastr.getBytes());
            Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bm == null) {
                Log.e(TAG, "Failed to read bitmap");
            }
            to.put(Key.CAPTCHA_BITMAP.getWire(), bm);
        }
    }

    /**
     * Copy data from the userData map to a json object, given a set of keys.
     * The protocol version is always added.
     *
     * @param from a map of strings, in this app they'll always be strings
     * @param to the json object we're putting the values in
     * @param keys the keys that identify the strings we're putting
     * in the json object
     * @throws JSONException if something goes wrong
     */
    private static void copyData(HashMap<String, Object> from, JSONStringer to, Key[] keys)
            throws JSONException {
        // Writes version before the copied fields; the caller must have opened the JSON object
        // already.
        to.key(Key.VERSION.getWire()).value(SERVER_PROTOCOL_VERSION);
        for (Key key: keys) {
            String keyStr = key.getWire();
            // Values are cast to String; null or empty values are skipped, so the server sees the
            // field as absent rather than blank.
            String valueStr = (String)from.get(keyStr);
            if (!TextUtils.isEmpty(valueStr)) {
                to.key(keyStr).value(valueStr);
            }
        }
    }

    /**
     * Copy data from a json object to the userData map, given a set of keys.
     *
     * @param from the json object we're reading
     * @param to a map of strings, in this app they'll always be strings
     * @param keys the keys that identify the strings we're reading
     * @throws JSONException
     */
    private static void copyData(JSONObject from, HashMap<String, Object> to,
            Key[] keys) throws JSONException {
        for (Key key : keys) {
            String keyStr = key.getWire();

            // as long as the 'from' has the key, copy it to userData
            if (from.has(keyStr)) {
                // Any JSON value becomes its string form, e.g. the number 3 becomes "3". Empty
                // strings are skipped, so an earlier map value under that key survives.
                String jsonValue = from.get(keyStr).toString();
                if (!TextUtils.isEmpty(jsonValue)) {
                    to.put(keyStr, jsonValue);
                }
            }
        }
    }

    /**
     * Runs the check through the checkdomain endpoint (checkDomainIsSAMLViaCheckinServer), not
     * through checkDomainIsSAMLSync's direct request.
     */
    public CancelableCallbackThread checkDomainIsSAML(
            final ContentResolver cr,
            final HashMap<String, Object> userData,
            final Message resultMessage) {
        return CancelableCallbackThread.startThread(new Runnable() {
            public void run() {
                Status result = checkDomainIsSAMLViaCheckinServer(cr, userData, resultMessage);
                if (result != null) {
                    resultMessage.getData().putString(Key.STATUS.name(), result.name());
                    Log.i(TAG, "Got response: " + result.toString());
                }
            }
        }, resultMessage);
    }

    /**
     * Requests the web-login start URL for the domain directly and classifies the HTTP reply. A
     * redirect whose Location has a SAMLRequest parameter becomes the stored start URL; 400 and
     * 500 map to BAD_REQUEST and SERVER_ERROR; other codes map to NETWORK_ERROR.
     */
    public Status checkDomainIsSAMLSync(
            final ContentResolver cr,
            final HashMap<String, Object> userData,
            final Message resultMessage) {
        Status result;
        HttpResponse response = null;
        try {
            Log.i(TAG, "checkDomainIsSAMLSync ");
            HttpHelper httpHelper = HttpHelper.getInstance(cr);
            String domain = (String) userData.get(Key.ENTERPRISE_DOMAIN_NAME.getWire());
            if (domain == null) {
                result = Status.BAD_REQUEST;
            } else {
                String action = SAMLUtils.makeWebLoginStartUrl(useTestGaia(), domain);
                Log.i(TAG, "Requesting " + action);
                response = httpHelper.requestUrl(action);
                String content = "";
                // The body is read only for a 200 reply, and it is only logged.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    content = EntityUtils.toString(response.getEntity());
                }
                Log.i(TAG, "Got " + response.getStatusLine().toString());
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Log.i(TAG, "Response content " + content);
                }
                // Clears any earlier start URL, so SUCCESS without a stored URL means the domain
                // does not use web login.
                userData.put(Key.SAML_LOGIN_START_URL.getWire(), null);
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK: {
                        if (useTestGaia()) {
                            Log.i(TAG, "Test gaia mode - returning " + action);
                            userData.put(Key.SAML_LOGIN_START_URL.getWire(), action);
                        }
                        result = Status.SUCCESS;
                        break;
                    }
                    case HttpStatus.SC_MOVED_PERMANENTLY:
                    case HttpStatus.SC_MOVED_TEMPORARILY: {
                        Header[] locations = response.getHeaders("Location");
                        // Exactly one non-empty Location header is required; zero or several
                        // headers give BAD_REQUEST.
                        if (locations == null ||
                                locations.length != 1 ||
                                locations[0].getValue() == null ||
                                locations[0].getValue().length() <= 0) {
                            result = Status.BAD_REQUEST;
                        } else {
                            String url = locations[0].getValue();
                            Uri uri = Uri.parse(url);
                            // A redirect without a SAMLRequest parameter still counts as SUCCESS,
                            // but no start URL is stored.
                            String samlRequest = uri.getQueryParameter("SAMLRequest");
                            if (samlRequest != null) {
                                userData.put(Key.SAML_LOGIN_START_URL.getWire(), url);
                            }
                            result = Status.SUCCESS;
                        }
                        break;
                    }
                    case HttpStatus.SC_BAD_REQUEST: {
                        result = Status.BAD_REQUEST;
                        break;
                    }
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                        result = Status.SERVER_ERROR;
                        break;
                    }
                    // Any other HTTP code, e.g. 403 or 404, is reported as NETWORK_ERROR.
                    default: {
                        result = Status.NETWORK_ERROR;
                        break;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = Status.BAD_REQUEST;
        } catch (HttpHelperException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = Status.BAD_REQUEST;
        } catch (SocketTimeoutException e) {
            result = Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            result = Status.NETWORK_ERROR;
        }
        return result;
    }

    /**
     * Posts the domain to the checkdomain endpoint. If the reply sets webLogin to true, a start
     * URL built from the domain is stored in userData; otherwise it stays null.
     */
    public Status checkDomainIsSAMLViaCheckinServer(
            final ContentResolver cr,
            final HashMap<String, Object> userData,
            final Message resultMessage) {
        Status result;
        try {
            // Cleared before anything else, so even a missing domain leaves no stale start URL
            // behind.
            userData.put(Key.SAML_LOGIN_START_URL.getWire(), null);
            String domain = (String) userData.get(Key.ENTERPRISE_DOMAIN_NAME.getWire());
            if (domain == null) {
                result = Status.BAD_REQUEST;
            } else {
                HttpHelper httpHelper = HttpHelper.getInstance(cr);
                JSONStringer json = new JSONStringer();
                json.object();
                // The body holds only the domain; unlike the other requests, it has no version or
                // msisdn.
                json.key(Key.DOMAIN.getWire()).value(domain);
                json.endObject();

                JSONObject jsonObject = new JSONObject(httpHelper.requestJson(
                		BACKEND_CHECKDOMAIN_PATH, json));
                result = Status.valueOf((String)jsonObject.get(Key.STATUS.getWire()));
                // BAD_REQUEST with detail "nodomain" (compared case-insensitively) becomes
                // BAD_USERNAME, and this branch skips the captcha copy.
                if (result == Status.BAD_REQUEST && jsonObject.has(Key.DETAIL.getWire()) &&
                    "nodomain".equalsIgnoreCase((String) jsonObject.get(Key.DETAIL.getWire()))) {
                    result = Status.BAD_USERNAME;
                } else {
                    // The cast to Boolean expects webLogin to be a JSON boolean; a missing field
                    // leaves the start URL null.
                    if (jsonObject.has(Key.WEB_LOGIN.getWire()) &&
                            (Boolean) jsonObject.get(Key.WEB_LOGIN.getWire())) {
                        userData.put(Key.SAML_LOGIN_START_URL.getWire(),
                                SAMLUtils.makeWebLoginStartUrl(useTestGaia(), domain));
                    }
                    copyCaptchaData(jsonObject, userData);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = Status.BAD_REQUEST;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = Status.BAD_REQUEST;
        } catch (HttpHelperException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = Status.BAD_REQUEST;
        } catch (SocketTimeoutException e) {
            result = Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            result = Status.NETWORK_ERROR;
        }
        return result;
    }
}
