// Stand-in for the platform's checkin events API (not available here): logEvent inserts a row
// (tag, value, date) into the events provider.
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public final class Checkin {
    public static final class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://android.server.checkin/events");

        public enum Tag {
            CHECKIN_SUCCESS, CHECKIN_FAILURE, SETUP_IO_ERROR, SETUP_NO_DATA_NETWORK,
            SETUP_REQUIRED_CAPTCHA, SETUP_RETRIES_EXHAUSTED, SETUP_SERVER_ERROR,
            SETUP_SERVER_TIMEOUT
        }
    }

    public static Uri logEvent(ContentResolver resolver, Events.Tag tag, String value) {
        ContentValues values = new ContentValues();
        values.put("tag", tag.toString());
        values.put("value", value);
        values.put("date", System.currentTimeMillis());
        return resolver.insert(Events.CONTENT_URI, values);
    }
}
