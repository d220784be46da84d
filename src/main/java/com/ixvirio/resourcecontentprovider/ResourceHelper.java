/*
 * Static helpers that read and write named resources through the resource content provider. Reads
 * query by name, take the value column of the first row, and parse that text for the typed
 * getters. Writes insert name, id and value as ContentValues into ResourceProvider.CONTENT_URI, or
 * into CONTENT_URI_IF_ABSENT for the if-absent variants. The helpers also load a Drawable from
 * assets and hand out generated ids.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceHelper {
    /**
     * Atomic, so concurrent callers of generateId each get a distinct value.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	private static final String TAG = "ResourceHelper";
	
	/**
	 * The keys are the same names that ResourceCursor exposes as its columns.
	 */
	private static final ContentValues buildValues(String key, int resId, String value) {
		ContentValues values = new ContentValues();
		values.put("name", key);
		values.put("id", resId);
		values.put("value", value);
		return values;
	}
	
	public static final String getString(Context cx, String key) {
        return getString(cx, key, null);
    }
    
    /**
     * The selection is "name" with key as the only arg. The result is null when no row matches or
     * any exception is caught. default_val is used only when a row exists but its value is null.
     * The cursor is closed in finally on every path.
     */
    public static final String getString(Context cx, String key, String default_val) {
    	String result = null;
        Cursor cursor = null;
        try { 
        	cursor = cx.getContentResolver().query(
        			Uri.parse("content://com.ixvirio.provider.ResourceProv/resource"),
        			null, "name", new String[] { key }, "name");
        	if (cursor != null) {
        		if (cursor.moveToFirst()) {
        				String val = cursor.getString(cursor
        						.getColumnIndex("value"));
        				if (null != val) {
        					result = val;
        				} else {
                    		result = default_val;
        				}
        		}
        	}
        	} catch (Exception e) {
        		Log.d(TAG, "can not find resource " + key, e);
        	} finally {
        		if (null != cursor) cursor.close();
        	}
        return result;
    }
    
    /**
     * The stored value is parsed as the id. A missing key gives -1, and non-numeric text throws
     * NumberFormatException to the caller.
     */
    public static int getId(Context cx, String key) {
    	int retval = -1;
    	
    	String s_id = getString(cx, key);
    	if (s_id != null) {
    		retval = Integer.valueOf(s_id);
    	} else
    		Log.e(TAG, "Failed to Get " + key);
   	
    	return retval;
    }
    
    public static final Uri insertIdIfAbsent(Context cx, String key, int id) {
    	return cx.getContentResolver().insert(ResourceProvider.CONTENT_URI_IF_ABSENT,
    			buildValues(key, id, String.valueOf(id)));
    }
    
    public static final Uri insertId(Context cx, String key, int id) {
    	return cx.getContentResolver().insert(ResourceProvider.CONTENT_URI,
    			buildValues(key, id, String.valueOf(id)));
    }
    
    /**
     * Sends only a "save" entry, with no name, id or value, to the same URI used for plain
     * inserts.
     */
    public static final Uri saveIds(Context cx) {
    	ContentValues values = new ContentValues();
    	values.put("save", "Save");
    	return cx.getContentResolver().insert(ResourceProvider.CONTENT_URI, values);
    }

    /**
     * Stores the resource id as the id and the resolved string text as the value.
     */
    public static final Uri insertStringIfAbsent(Context cx, String key, int name_id) {
    	String value = cx.getResources().getString(name_id);
    	return insertStringIfAbsent(cx, key, name_id, value);
    }
    	
    public static final Uri insertStringIfAbsent(Context cx, String key, int id, Object value) {
    	return cx.getContentResolver().insert(ResourceProvider.CONTENT_URI_IF_ABSENT,
    			buildValues(key, id, String.valueOf(value)));
    }
    
	public static final Uri insertString(Context cx, String key, int name_id) {
    	String value = cx.getResources().getString(name_id);
    	return insertString(cx, key, name_id, value);
    }
    	
    public static final Uri insertString(Context cx, String key, int id, Object value) {
    	return cx.getContentResolver().insert(ResourceProvider.CONTENT_URI,
    			buildValues(key, id, String.valueOf(value)));
    }
    
    /**
     * The integer is stored through insertString as text. For example, a resource holding 5 is
     * stored as "5".
     */
    public static final Uri insertInteger(Context cx, String key, int value_id) {
    	Integer value = cx.getResources().getInteger(value_id);
    	return insertString(cx, key, value_id, value);
    }
    
    public static final Uri insertBoolean(Context cx, String key, int value_id) {
    	Boolean value = cx.getResources().getBoolean(value_id);
    	return insertString(cx, key, value_id, value);
    }
    
    public static final Uri insertBooleanIfAbsent(Context cx, String key, int value_id) {
    	Boolean value = cx.getResources().getBoolean(value_id);
    	return insertStringIfAbsent(cx, key, value_id, value);
    }
    
    /**
     * The stream is closed even if decoding throws. A missing asset throws IOException from open.
     */
    public static final Drawable getDrawableFromAssets(Context cx, String name) throws IOException {
		InputStream is = cx.getAssets().open(name);
		try {
			return Drawable.createFromStream(is, null);
		} finally {
			is.close();
		}
	}

	public static Boolean getBoolean(Context cx, String key) {
		return getBoolean(cx, key, null);
	}

	/**
	 * Boolean.valueOf(String) gives true only for "true" in any case and false for anything else,
	 * including a null result from getString.
	 */
	public static Boolean getBoolean(Context cx, String key, Boolean default_val) {
		try {
			return Boolean.valueOf(getString(cx, key));
		} catch (Exception e) {
		}
		return default_val;
	}

	/**
	 * Null when the key is missing, because Integer.valueOf(null) throws, and also when the text
	 * is not an integer.
	 */
	public static Integer getInteger(Context cx, String key) {
		Integer retval = null;
		try {
			retval = Integer.valueOf(getString(cx, key));
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * The stored value is used as a colour resource id. Any exception from the lookup or from
	 * getColor leaves the result at 0.
	 */
	public static int getColour(Context cx, String key) {
		int retval = 0;
		try {
			retval = cx.getResources().getColor(getId(cx, key));
		} catch (Exception e) {
		}
		return retval;
	}

    /**
     * The first call returns 0x00FF0001 and the next returns 0x00FF0002.
     */
    public static int generateId() {
        // Generated ids start above 0x00FF0000
        return 0x00FF0000 + sNextGeneratedId.getAndIncrement();
    }

}
