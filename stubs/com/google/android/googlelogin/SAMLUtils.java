// Stand-in for the web-login helper (not available here): the domain's web-login page on the
// setup server's host.
package com.google.android.googlelogin;

import android.net.Uri;

public class SAMLUtils {
    public static String makeWebLoginStartUrl(boolean testGaia, String domain) {
        String host = System.getProperty("setupwizard.server", "android.clients.google.com");
        return (host.contains(":") ? "http://" : "https://") + host + "/setup/weblogin?domain="
                + Uri.encode(domain) + (testGaia ? "&test=1" : "");
    }
}
