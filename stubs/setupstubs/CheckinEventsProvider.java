// Stand-in for the checkin service's events provider (not available here): keeps the logged rows
// in memory and answers queries on tag, ordered by date.
package setupstubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CheckinEventsProvider extends ContentProvider {
    private static final String[] COLUMNS = { "_id", "tag", "value", "date" };
    private final List<Object[]> mRows = new ArrayList<Object[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = mRows.size() + 1;
        mRows.add(new Object[] { id, values.getAsString("tag"), values.getAsString("value"),
                values.getAsLong("date") });
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    /** The selection is "tag IN (?, ...)" or none; "date" as the sort order sorts by date. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object[] row : mRows) {
            if (selection == null || Arrays.asList(selectionArgs).contains(row[1])) {
                rows.add(row);
            }
        }
        if ("date".equals(sortOrder)) {
            rows.sort(Comparator.comparingLong(row -> (Long) row[3]));
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
