// Stand-in for the login service (not available here). tryNewAccount asks the setup server's
// /setup/login; saved accounts are kept in the device's AccountManager list.
package com.google.android.googleapps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.net.GoogleHttpClient;

import java.io.IOException;
import java.util.Base64;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLoginService extends IGoogleLoginService.Stub {
    public static final String ACCOUNT_TYPE = "com.google";
    private static final String LOGIN_URL = "https://android.clients.google.com/setup/login";

    private final AccountManager mAccountManager;
    private final GoogleHttpClient mClient = new GoogleHttpClient(null, "GoogleLoginService/1.0", false);

    public GoogleLoginService(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    public void tryNewAccount(LoginData data) {
        try {
            JSONObject request = new JSONObject()
                    .putOpt("username", data.mUsername)
                    .putOpt("password", data.mPassword)
                    .putOpt("captchaToken", data.mCaptchaToken)
                    .putOpt("captchaAnswer", data.mCaptchaAnswer)
                    .putOpt("SID", data.mSid)
                    .put("flags", data.mFlags);
            HttpPost post = new HttpPost(LOGIN_URL);
            post.setEntity(new StringEntity(request.toString(), "UTF-8"));
            String body = EntityUtils.toString(mClient.execute(post).getEntity());
            JSONObject reply = new JSONObject(body);
            try {
                data.mStatus = LoginData.Status.valueOf(reply.getString("status"));
            } catch (IllegalArgumentException e) {
                data.mStatus = LoginData.Status.SERVER_ERROR;
            }
            data.mJsonString = body;
            if (data.mStatus == LoginData.Status.CAPTCHA) {
                data.mCaptchaData = Base64.getDecoder().decode(reply.getString("captchaData"));
                data.mCaptchaToken = reply.getString("captchaToken");
            } else if (data.mStatus == LoginData.Status.SUCCESS) {
                data.mUsername = reply.optString("username", data.mUsername);
            }
        } catch (IOException e) {
            data.mStatus = LoginData.Status.NETWORK_ERROR;
        } catch (JSONException e) {
            data.mStatus = LoginData.Status.SERVER_ERROR;
        }
    }

    public void saveNewAccount(LoginData data) {
        Account account = new Account(data.mUsername, ACCOUNT_TYPE);
        mAccountManager.removeAccountExplicitly(account);
        mAccountManager.addAccountExplicitly(account, data.mPassword, null);
    }

    public void deleteOneAccount(String username) {
        mAccountManager.removeAccountExplicitly(new Account(username, ACCOUNT_TYPE));
    }

    public void deleteAllAccounts() {
        for (Account account : mAccountManager.getAccountsByType(ACCOUNT_TYPE)) {
            mAccountManager.removeAccountExplicitly(account);
        }
    }

    public int waitForAndroidId() {
        return mAccountManager.getAccountsByType(ACCOUNT_TYPE).length > 0 ? 0 : -1;
    }
}
