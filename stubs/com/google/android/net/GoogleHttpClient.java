// Stand-in for the platform HTTP client (not available here): an Apache HttpClient with the
// given user agent that sends every request to the server named by the system property
// setupwizard.server (host:port) when it is set.
package com.google.android.net;

import android.content.ContentResolver;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class GoogleHttpClient extends DefaultHttpClient {
    public GoogleHttpClient(ContentResolver resolver, String userAgent, boolean gzip) {
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
    }

    /** Shared by the wizard's threads, as the platform's client is. */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        return new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
    }

    @Override
    protected HttpRoutePlanner createHttpRoutePlanner() {
        final HttpRoutePlanner direct = super.createHttpRoutePlanner();
        return new HttpRoutePlanner() {
            public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context)
                    throws org.apache.http.HttpException {
                String server = System.getProperty("setupwizard.server");
                if (server == null) {
                    return direct.determineRoute(target, request, context);
                }
                return new HttpRoute(HttpHost.create("http://" + server));
            }
        };
    }
}
