/*
 * Reads shortcut_trains rows, each a key group placed in a train by a numeric position column.
 * Lists always come back sorted by position ascending, and getMinOrder asks the provider for the
 * lowest position with a MIN aggregate.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

import java.util.ArrayList;
import java.util.List;

public class ShortcutsTrainDBAdapter extends DbAdapterAbstract<ShortcutsTrainDBModel> {

    public static final String TABLE = "shortcut_trains";
    /**
     * Column that orders the train; it is read as a double, so positions can be fractional.
     */
    private static final String POSITION = "position";

    public ShortcutsTrainDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public ShortcutsTrainDBModel createItemFromCursor(Cursor cursor) {
        return new ShortcutsTrainDBModel(cursor);
    }

    @Override
    public ShortcutsTrainDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    /**
     * The key groups in their order in the train.
     */
    @Override
    public List<ShortcutsTrainDBModel> getItemList(String selection, String[] selectionArgs) {
        List<ShortcutsTrainDBModel> items = new ArrayList<>();
        // Queries the provider directly with all columns (null projection) so an ORDER BY can be
        // added; selection and its args pass through unchanged.
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, selectionArgs,
                POSITION + " ASC");
        if (cursor != null) {
            // An empty result leaves the list empty, and a null cursor does too.
            if (cursor.moveToFirst()) {
                do {
                    items.add(createItemFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            // Closed here once every row has been copied into a model.
            cursor.close();
        }
        return items;
    }

    /**
     * The smallest position in the train, 0 when the train is empty.
     */
    public double getMinOrder() {
        double min = 0;
        // A MIN aggregate projection returns one row with one column.
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"MIN(" + POSITION + ")"},
                null, null, null);
        if (cursor != null) {
            // MIN over no rows is SQL NULL, which the isNull check turns into the 0 default; for
            // positions 3.0, -1.5 and 7.25 the result is -1.5.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                min = cursor.getDouble(0);
            }
            cursor.close();
        }
        return min;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}
