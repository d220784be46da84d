/*
 * Read-only, forward-only Cursor over a collection of DSResource records, with the three columns
 * id, name and value. Movement is built on one iterator. moveToFirst makes a fresh iterator,
 * moveToNext advances it, and moveToPosition, moveToPrevious and moveToLast restart from the first
 * record and step forward. The typed getters read the record the iterator last returned. When
 * there is none, they return 0 or null.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ResourceCursor implements Cursor {
	/**
	 * Each id equals the constant's declaration order, so Columns.values()[i] is the column at
	 * index i.
	 */
	private enum Columns {
		ID(0, "id"),
		NAME(1, "name"),
		VALUE(2, "value");
		
		public final String name;
		public final int id;
		Columns(int id, String name) {this.name = name; this.id = id;}
	}
	
	/**
	 * A null iter means no move has happened yet, or the cursor was closed. _dsr is the current
	 * record. _position counts the records consumed, so it is 1 on the first record.
	 */
	private Iterator<DSResource> iter = null;
	DSResource _dsr = null;
	int _position = 0;
	private Collection<DSResource> values = null;

	public ResourceCursor(Collection<DSResource> values) {
		this.values = values;
	}
	/**
	 * When column is "id" in any case, each selection arg is parsed as an integer and compared
	 * with the record's id, and non-numeric args are skipped. Any other column compares the args
	 * with the record's name, ignoring case. A record matching two args is added twice. For
	 * example, args {"3","x"} on id keep every record with id 3.
	 */
	public ResourceCursor(Collection<DSResource> values, String column, String[] selectionArgs) {
		this.values = new ArrayList<DSResource>();
		if (column.equalsIgnoreCase("id")) {
			for (DSResource dsr : values) {
				for (String id : selectionArgs)
					try {
						if (Integer.valueOf(id).equals(dsr.id))
							this.values.add(dsr);
					} catch (NumberFormatException e) {
					}
			}
		} else {
			for (DSResource dsr : values) {
				for (String name : selectionArgs)
					try {
						if (name.equalsIgnoreCase(dsr.name))
							this.values.add(dsr);
					} catch (NumberFormatException e) {
					}
			}
		}
	}

	/**
	 * Dropping values makes isClosed true, and moveToFirst then returns false because iter is null
	 * as well.
	 */
	@Override
	public void close() {
		this.iter = null;
		this._dsr = null;
		this._position = 0;
		this.values = null;
	}

	@Override
	public void copyStringToBuffer(int arg0, CharArrayBuffer arg1) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deactivate() {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] getBlob(int arg0) {
		return null;
	}

	@Override
	public int getColumnCount() {
		return Columns.values().length;
	}

	/**
	 * retval counts up in step with the enum order, so the match is case-insensitive and "VALUE"
	 * gives 2. Unknown names give -1.
	 */
	@Override
	public int getColumnIndex(String columnName) {
		int retval = -1;
		for (Columns col : Columns.values()) {
			++retval;
			if (columnName.equalsIgnoreCase(col.name))
				return retval;
		}
		return -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
       int index = getColumnIndex(columnName);

        if (index < 0) {
            throw new IllegalArgumentException(columnName + " does not exist");
        }
        return index;
	}

	/**
	 * Indexes of 3 or more give null.
	 */
	@Override
	public String getColumnName(int columnIndex) {
		String colname = null;
		if (columnIndex < Columns.values().length)
			colname = Columns.values()[columnIndex].name;
		return colname;
	}

	@Override
	public String[] getColumnNames() {
		ArrayList<String> columns = new ArrayList<String>();
		for (Columns col : Columns.values())
			columns.add(col.name);
		return columns.toArray(new String[0]);
	}

	@Override
	public int getCount() {
		return this.values.size();
	}

	/**
	 * ID is widened from the record's Integer. NAME and VALUE are parsed from text, so non-numeric
	 * text throws NumberFormatException. With no current record, the result is 0.0. The same
	 * pattern holds for getFloat, getInt and getLong.
	 */
	@Override
	public double getDouble(int columnIndex) {
		Columns col = Columns.values()[columnIndex];
		if (_dsr != null) switch (col) {
		case ID:
			return _dsr.id;
		case NAME:
			return Double.valueOf(_dsr.name);
		case VALUE:
			return Double.valueOf(String.valueOf(_dsr.value));
		}
		return 0.0;
	}

	@Override
	public Bundle getExtras() {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public float getFloat(int columnIndex) {
		Columns col = Columns.values()[columnIndex];
		if (_dsr != null) switch (col) {
		case ID:
			return _dsr.id;
		case NAME:
			return Float.valueOf(_dsr.name);
		case VALUE:
			return Float.valueOf(_dsr.value);
		}
		return 0.0f;
	}

	@Override
	public int getInt(int columnIndex) {
		Columns col = Columns.values()[columnIndex];
		if (_dsr != null) switch (col) {
		case ID:
			return _dsr.id;
		case NAME:
			return Integer.valueOf(_dsr.name);
		case VALUE:
			return Integer.valueOf(_dsr.value);
		}
		return 0;
	}

	@Override
	public long getLong(int columnIndex) {
		Columns col = Columns.values()[columnIndex];
		if (_dsr != null) switch (col) {
		case ID:
			return _dsr.id;
		case NAME:
			return Long.valueOf(_dsr.name);
		case VALUE:
			return Long.valueOf(_dsr.value);
		}
		return 0;
	}

	@Override
	public Uri getNotificationUri() {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getPosition() {
		return _position;
	}

	/**
	 * The id goes through its text, so an id outside the short range throws NumberFormatException.
	 */
	@Override
	public short getShort(int columnIndex) {
		Columns col = Columns.values()[columnIndex];
		if (_dsr != null) switch (col) {
		case ID:
			return Short.valueOf(String.valueOf(_dsr.id));
		case NAME:
			return Short.valueOf(_dsr.name);
		case VALUE:
			return Short.valueOf(_dsr.value);
		}
		return 0;
	}

	@Override
	public String getString(int columnIndex) {
		Columns col = Columns.values()[columnIndex];
		if (_dsr != null) switch (col) {
		case ID:
			return String.valueOf(_dsr.id);
		case NAME:
			return _dsr.name;
		case VALUE:
			return _dsr.value;
		}
		return null;
	}

	@Override
	public int getType(int columnIndex) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * This is also true before the first move, because iter is still null then.
	 */
	@Override
	public boolean isAfterLast() {
		return iter == null || _dsr == null;
	}

	@Override
	public boolean isBeforeFirst() {
		return iter == null;
	}

	@Override
	public boolean isClosed() {
		return null == this.values;
	}

	@Override
	public boolean isFirst() {
		return 0 == _position;
	}

	@Override
	public boolean isLast() {
		return _position == getCount();
	}

	@Override
	public boolean isNull(int columnIndex) {
		return columnIndex < 0 || columnIndex >= Columns.values().length;
	}

	/**
	 * Steps forward offset times and stops at the first failed step. An offset of zero or less
	 * returns true without moving.
	 */
	@Override
	public boolean move(int offset) {
		boolean retval = true;
		
		for (int i = 0; i < offset; ++i) 
			if ((retval = moveToNext()) == false)
				break;
		return retval;
	}

	/**
	 * Returns false when the collection is empty. It also returns false after close, since iter
	 * stays null.
	 */
	@Override
	public boolean moveToFirst() {
        if (values != null) {
            iter = values.iterator();
            _position = 0;
            _dsr = null;
        }
        return (iter != null) ? moveToNext() : false;
	}

	/**
	 * getCount() - 1 passed through moveToPosition lands on the last record. For example, with 4
	 * records, move(3) after the first record reaches the fourth.
	 */
	@Override
	public boolean moveToLast() {
		return moveToPosition(getCount() - 1);
	}

	/**
	 * Before the first move, this moves to the first row as moveToFirst does.
	 */
	@Override
	public boolean moveToNext() {
		if (iter == null)
			return moveToFirst();
		// At the end, _dsr is cleared, so the getters return defaults and isAfterLast becomes
		// true. _position does not advance past the count.
		boolean retval = false;
		if ((retval = iter.hasNext())) {
			_dsr = iter.next();
			++_position;
		} else
			_dsr = null;
		return retval;
	}

	/**
	 * Position p lands on record p+1 counted from one, with _position p+1. For example,
	 * moveToPosition(2) reaches the third record with _position 3.
	 */
	@Override
	public boolean moveToPosition(int position) {
		return moveToFirst() ? move(position): false;
	}

	/**
	 * _position is one-based, so subtracting 2 gives the zero-based index of the previous record.
	 * For example, on the third record (_position 3), this calls moveToPosition(1) and reaches the
	 * second.
	 */
	@Override
	public boolean moveToPrevious() {
		return moveToPosition(_position - 2);
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean requery() {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public Bundle respond(Bundle extras) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void setExtras(Bundle extras) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		try {
			throw new Exception("Not implemnted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
