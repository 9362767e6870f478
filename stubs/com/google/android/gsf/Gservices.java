// Stand-in for the Gservices settings reader (not available here): reads a key from the Gservices
// content provider, null when the provider or the key is missing.
package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class Gservices {
    public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

    public static String getString(ContentResolver resolver, String key) {
        Cursor c = resolver.query(CONTENT_URI, null, null, new String[] { key }, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(1) : null;
        } finally {
            c.close();
        }
    }
}
