/*
 * Presents only the matching rows of a wrapped cursor by scanning it once in the constructor and
 * recording the positions that match. Every move is then translated through that table, and this
 * wrapper keeps its own position from -1 to count. Column reads go to the wrapped cursor, which
 * sits on the mapped row.
 */
package com.prinolix.cmx.android.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Locale;

/**
 * Shows only the rows of a cursor whose column contains the filter, ignoring case. An empty filter shows all rows.
 * 
 */
public class FilteredCursorWrapper extends CursorWrapper
{
	private final String filter;
	/** Positions in the wrapped cursor of the rows shown. */
	private final int[] rows;
	/**
	 * Number of filled entries in rows; the array has room for every row of the wrapped cursor,
	 * and only the first count entries are valid.
	 */
	private int count;
	/**
	 * Starts before the first row, as a fresh cursor does.
	 */
	private int position = -1;

	public FilteredCursorWrapper(final Cursor cursor, final String filter, final int columnIndex)
	{
		super(cursor);
		this.filter = filter;
		rows = new int[cursor.getCount()];
		// Filter and values are both lower-cased with the default locale, so "Doc" matches "my
		// docs"; a null filter is treated as empty and shows every row.
		final String match = filter == null ? "" : filter.toLowerCase(Locale.getDefault());
		if (cursor.moveToFirst())
		{
			do
			{
				final String value = cursor.getString(columnIndex);
				// A null column value matches only when the filter is empty.
				if (match.isEmpty() || (value != null && value.toLowerCase(Locale.getDefault()).contains(match)))
				{
					// After the scan the wrapped cursor is past its last row, while this wrapper's
					// position stays -1 until the first move.
					rows[count++] = cursor.getPosition();
				}
			}
			while (cursor.moveToNext());
		}
	}

	public String getFilter()
	{
		return filter;
	}

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public int getPosition()
	{
		return position;
	}

	@Override
	public boolean moveToPosition(final int newPosition)
	{
		if (newPosition < 0 || newPosition >= count)
		{
			// An out-of-range target clamps to -1 or count; with 3 matches, moveToPosition(5)
			// leaves position 3, so isAfterLast becomes true.
			position = newPosition < 0 ? -1 : count;
			return false;
		}
		position = newPosition;
		// Translates through the table: if only wrapped rows 1 and 4 match, rows begins {1, 4},
		// and position 1 moves the wrapped cursor to row 4.
		return super.moveToPosition(rows[newPosition]);
	}

	@Override
	public boolean move(final int offset)
	{
		return moveToPosition(position + offset);
	}

	@Override
	public boolean moveToFirst()
	{
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast()
	{
		return moveToPosition(count - 1);
	}

	@Override
	public boolean moveToNext()
	{
		return moveToPosition(position + 1);
	}

	@Override
	public boolean moveToPrevious()
	{
		return moveToPosition(position - 1);
	}

	@Override
	public boolean isFirst()
	{
		return count > 0 && position == 0;
	}

	@Override
	public boolean isLast()
	{
		return count > 0 && position == count - 1;
	}

	@Override
	public boolean isBeforeFirst()
	{
		// With no matching rows, both isBeforeFirst and isAfterLast report true.
		return count == 0 || position == -1;
	}

	@Override
	public boolean isAfterLast()
	{
		return count == 0 || position == count;
	}
}
