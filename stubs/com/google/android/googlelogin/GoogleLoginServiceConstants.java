// Stand-in for the login service's constants (not available here): the intent that binds it. It
// names the service's package, since only explicit service intents can be bound.
package com.google.android.googlelogin;

import android.content.Intent;

public class GoogleLoginServiceConstants {
    public static final Intent SERVICE_INTENT =
            new Intent("com.google.android.googleapps.GoogleLoginService")
                    .setPackage("com.google.android.googleapps");
}
