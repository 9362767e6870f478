/*
 * Fetches an MSISDN token over HTTP when the Gservices setting "use_msisdn_token" is "true", in
 * any case, and returns null otherwise. getToken sends a GET with the purpose as a query
 * parameter, routes it through the system default proxy from createProxy, and checks the status
 * and size of the reply before reading it. The body is capped at MAX_TOKEN_LENGTH bytes and
 * returned as an array of exactly the bytes read.
 */
package com.android.setupwizard;

import android.content.ContentResolver;
import android.net.Proxy;
import com.google.android.gsf.Gservices;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;

public class MsisdnTokenFetcher {
    private static final String MSISDN_URL = "http://android.clients.google.com/msisdn";
    private static final String PURPOSE_PARAM = "purpose";
    /**
     * Upper bound in bytes for a token, checked against the declared length and again against the
     * bytes actually read.
     */
    private static final int MAX_TOKEN_LENGTH = 100;

    private final ContentResolver mContentResolver;
    private final HttpClient mHttpClient;

    public MsisdnTokenFetcher(ContentResolver contentResolver, HttpClient httpClient) {
        mContentResolver = contentResolver;
        mHttpClient = httpClient;
    }

    /**
     * Returns null when either the default host or the default port (-1) is not set.
     */
    private HttpHost createProxy() {
        String proxyHost = Proxy.getDefaultHost();
        int proxyPort = Proxy.getDefaultPort();
        if (proxyHost != null && proxyPort != -1) {
            return new HttpHost(proxyHost, proxyPort);
        }
        return null;
    }

    public byte[] getToken(String purpose) throws IOException, HttpException {
        final byte[] token;
        String act = Gservices.getString(mContentResolver, "use_msisdn_token");
        boolean msisdnTokenRequired
                = (act != null) && act.equalsIgnoreCase("true");
        if (!msisdnTokenRequired) {
            token = null;
        } else {
            // The purpose is appended as given, with no URL encoding.
            String url = MSISDN_URL + "?" + PURPOSE_PARAM + "=" + purpose;
            final HttpGet method = new HttpGet(url);
            HttpParams params = method.getParams();
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, createProxy());
            final HttpResponse response = mHttpClient.execute(method);
            final StatusLine status = response.getStatusLine();
            final HttpEntity entity = response.getEntity();
            // The body of a rejected reply is consumed before throwing, so the connection is not
            // left holding unread content.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                if (entity != null) {
                    entity.consumeContent();
                }
                throw new HttpException("Server rejected getToken request: " + status);
            }
            if (entity.getContentLength() > MAX_TOKEN_LENGTH) {
                entity.consumeContent();
                throw new IOException("Token too long");
            }
            // An unknown length (-1) reads up to one byte past the limit
            byte[] buffer = new byte[entity.getContentLength() < 0
                    ? MAX_TOKEN_LENGTH + 1 : (int) entity.getContentLength()];
            InputStream in = entity.getContent();
            // A single read may return only part of the token
            int pos = 0;
            int count;
            // The loop ends when the stream reports its end, or when the buffer is full, since a
            // read of length 0 returns 0; for example, a declared length of 40 fills a 40-byte
            // buffer and then stops.
            while ((count = in.read(buffer, pos, buffer.length - pos)) > 0) {
                pos += count;
            }
            in.close();

            // This can only trip when the length was unknown: 101 bytes read into the 101-byte
            // buffer gives a pos of 101, which is over the cap.
            if (pos > MAX_TOKEN_LENGTH) {
                throw new IOException("Token too long");
            }
            // A stream that ends early fails here; a declared length of 40 with only 30 bytes read
            // gives a pos of 30, not 40.
            if (entity.getContentLength() >= 0 && pos != entity.getContentLength()) {
                throw new IOException("Bad token");
            }
            token = Arrays.copyOf(buffer, pos);
        }

        return token;
    }
}
