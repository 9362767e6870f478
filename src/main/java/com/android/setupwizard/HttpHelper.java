/*
 * Shares one HTTP client, set up with a user agent and 30-second timeouts, for posting JSON,
 * fetching URLs, downloading terms of service and obtaining an MSISDN token. Unknown-host and
 * connection-refused failures are wrapped in HttpHelperException, while other I/O errors propagate
 * unchanged. getInstance creates the shared instance lazily, and the MSISDN token is cached in a
 * static field once fetched.
 */
package com.android.setupwizard;

import android.content.ContentResolver;
import android.util.Log;

import com.google.android.net.GoogleHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

/**
 * Helper to handle JSON updates and HTTP requests.
 */
public class HttpHelper {
    private static HttpHelper mSingleton = null;
    private final HttpClient mHttpClient;
    private final ContentResolver mContentResolver;

    /**
     * Static, so a fetched token is shared by all instances; it stays null after a failed fetch,
     * so the next getMsisdn call tries again.
     */
    private static byte[] mMsisdnToken = null;

    private static final boolean LDEBUG = false;
    private static final String TAG = "SetupWizard";

    private static final String USER_AGENT =
        "Android-SetupWizard/1.0";

    /** Default timeout for connections. */
    private final int TIMEOUT = 30000;

    private static final String MSISDN_PURPOSE = "register";

    public HttpHelper(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
        mHttpClient = new GoogleHttpClient(contentResolver, USER_AGENT, LDEBUG);
        // The same 30000 ms limit applies to connecting, to waiting for socket data, and to
        // waiting for a pooled connection.
        HttpParams params = mHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        ConnManagerParams.setTimeout(params, TIMEOUT);
    }

    /**
     * The ContentResolver is used only on the first call; later calls return the existing instance
     * and ignore their argument.
     */
    public static HttpHelper getInstance(ContentResolver contentResolver) throws HttpHelperException {
        if (mSingleton == null) {
            mSingleton = new HttpHelper(contentResolver);
        }
        return mSingleton;
    }

    public String requestJson(String url, JSONStringer jsonRequest)
            throws HttpHelperException, IOException {
        try {
            HttpPost post = new HttpPost(url);
            // The JSON text is sent as a UTF-8 string entity in the POST body.
            StringEntity content = new StringEntity(jsonRequest.toString(), "UTF-8");
            post.setEntity(content);
            // The body is read as a string whatever the status code.
            HttpResponse response = mHttpClient.execute(post);
            // TODO: validate that we got a 200 and
            // handle errors.
            return EntityUtils.toString(response.getEntity());
        } catch (UnknownHostException e) {
            throw new HttpHelperException(e);
        } catch (ConnectException e) {
            throw new HttpHelperException(e);
        }
    }

    public HttpResponse requestUrl(String url) throws HttpHelperException,
            IOException {
        try {
            HttpGet get = new HttpGet(url);
            // The caller receives the response with its entity still unread.
            return mHttpClient.execute(get);
        } catch (UnknownHostException e) {
            throw new HttpHelperException(e);
        } catch (ConnectException e) {
            throw new HttpHelperException(e);
        }
    }

    String getMsisdn() {
      if (mMsisdnToken == null) {
        try {
          MsisdnTokenFetcher tokenFetcher =
              new MsisdnTokenFetcher(mContentResolver, mHttpClient);
          // Either failure is only logged, leaving the cache empty.
          mMsisdnToken = tokenFetcher.getToken(MSISDN_PURPOSE);
        } catch (IOException e) {
          Log.e(TAG,
                "Failed to get MSISDN: ", e);
        } catch (HttpException e) {
          Log.e(TAG,
                "Failed to get MSISDN: ", e);
        }
      }
      // The raw token bytes are Base64-encoded into a new string on each call; null means no token
      // could be fetched.
      return mMsisdnToken != null ?
          new String(Base64.encodeBase64(mMsisdnToken)) : null;
    }

    public TermsOfServiceActivity.Tos getTos(String tosUrl) throws IOException {
        // This turns on redirects in the shared client's parameters, so they stay on for every
        // later request through this helper.
        HttpClientParams.setRedirecting(mHttpClient.getParams(), true);
        HttpGet request = new HttpGet(tosUrl);
        HttpResponse response = mHttpClient.execute(request);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          StringBuilder sb = new StringBuilder();
          String line;
          BufferedReader reader = new BufferedReader(
              new InputStreamReader(response.getEntity().getContent()));
          // readLine drops line terminators, so the lines are joined without newlines.
          while ((line = reader.readLine()) != null) {
              sb.append(line);
          }
          // The content type is taken from the entity's header and returned with the text.
          return new TermsOfServiceActivity.Tos(sb.toString(),
              response.getEntity().getContentType().getValue());
        } else {
          // For a non-200 status, the body is copied into a buffer that is then discarded, and
          // null is returned.
          ByteArrayOutputStream ostream = new ByteArrayOutputStream();
          response.getEntity().writeTo(ostream);
          return null;
        }
    }
}
