/*
 * Checks that FilteredCursorWrapper exposes only rows whose name contains the filter text
 * regardless of case, that it moves among those rows by filtered position, and that an empty
 * filter keeps every row.
 */
package com.prinolix.cmx.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilteredCursorWrapperTest {

    @Test
    public void showsOnlyTheMatchingRowsAndMovesAmongThem() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        String[] names = {"Report.pdf", "photo.jpg", "old REPORT.doc", "notes.txt"};
        for (int i = 0; i < names.length; i++) {
            cursor.addRow(new Object[] {i, names[i]});
        }

        // "report" matches rows 0 and 2, "Report.pdf" and "old REPORT.doc", so case is ignored.
        FilteredCursorWrapper filtered = new FilteredCursorWrapper(cursor, "report", cursor.getColumnIndex("name"));

        assertEquals(2, filtered.getCount());
        // Filtered position 1 maps to underlying row 2, which is also the last match.
        assertTrue(filtered.moveToPosition(1));
        assertEquals("old REPORT.doc", filtered.getString(1));
        assertTrue(filtered.isLast());
        assertTrue(filtered.moveToPrevious());
        // Moving back from there reaches underlying row 0, whose _id is 0.
        assertEquals(0, filtered.getLong(0));
        // Asking for position 2 of two matches fails and leaves the cursor after the last row.
        assertFalse(filtered.moveToPosition(2));
        assertTrue(filtered.isAfterLast());
        // An empty filter string matches all 4 rows.
        assertEquals(4, new FilteredCursorWrapper(cursor, "", 1).getCount());
    }
}
