/*
 * Serves key/value string resources through a content provider, holding each resource in two
 * static concurrent maps, one keyed by integer id and one by name, that the write paths try to
 * keep in step. Each of delete, insert, query and update first calls tryLoadAssets, which loads
 * assets again when the default locale's language no longer matches the one recorded by the last
 * load. The base .cfg and .htm assets load first, then the language folder's copies are loaded
 * over them. Config lines arrive decrypted from ResourceSecurity and are split at '=', while each
 * html file becomes one value keyed by its file name. An insert carrying a SAVE key writes the id
 * map to a private tab-separated file, and query merges that file back, without overwriting, while
 * no 'ixvirio-test' entry exists.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceProvider extends ContentProvider {

	private static final String TAG = "ResourceProvider";

	static final String PROVIDER_NAME = "com.ixvirio.provider.ResourceProv";
	static final String URL = "content://" + PROVIDER_NAME + "/resource";
	public static final Uri CONTENT_URI = Uri.parse(URL);

	/**
	 * Static, so every provider instance in the process shares one pair of maps; a resource is
	 * meant to sit in both, under its id and under its name.
	 */
	private static ConcurrentHashMap<Integer, DSResource> byId = new ConcurrentHashMap<Integer, DSResource>();
	private static ConcurrentHashMap<String, DSResource> byName = new ConcurrentHashMap<String, DSResource>();

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String VALUE = "value";

	/**
	 * Load assets but don't overwrite those loaded/saved earlier.
	 */
	public static final Uri CONTENT_URI_IF_ABSENT = Uri.parse(URL + "/ifabsent");

	/**
	 * Language the assets were last loaded for.
	 */
	private static String lastLanguage = null;

	/** 
	 * Whether the assets have been loaded for the current language.
	 */
	private static boolean assetsLoaded = false;
	
    public static final String SAVE = "save";
	
	/**
	 * Without overWrite, r is added only if neither its name nor its id is already present, so a
	 * clash on just one key leaves both maps untouched and loaded values cannot displace earlier
	 * ones.
	 */
	private void addKeyValue(DSResource r, boolean overWrite)
	{
		if( overWrite || (!byName.containsKey(r.name) && !byId.containsKey(r.id) ) )
		{
			byId.put(r.id, r);
			byName.put(r.name, r);
		}
	}

	/**
	 * Reuses the id of an existing entry with the same name, so a reload replaces that entry
	 * instead of adding a second one; a new name gets a fresh id from ResourceHelper. A null key
	 * or value is ignored.
	 */
	private void addKeyValue(String key, String value, boolean overWrite)
	{
		if( key != null && value != null)
		{
			Integer id;
			if( byName.containsKey(key) )
			{
				DSResource r = byName.get(key);
				id = r.id;
			}
			else
			{
				id = ResourceHelper.generateId();
			}
			DSResource newResource = new DSResource(CONTENT_URI, key, id, value);
			addKeyValue(newResource, overWrite);			
		}		
	}

	/**
	 * Reads the flag under the same lock that loadConfiguationsFromAssets holds, so a caller
	 * blocks while a load is in progress.
	 */
	private boolean haveAssetsLoaded() {
		synchronized ( this.assetsLoading )
		{
			return assetsLoaded;
		}
	}

	/**
	 * A true result makes refreshOnLanguageChange clear assetsLoaded, which triggers a reload.
	 */
	private boolean languageChanged() {	
		Locale l = Locale.getDefault();
		return (l.getLanguage() != lastLanguage);
	}
	

	public static final int ALL = 1;
	public static final int BY_ID = 2;
	public static final int RESOURCE = 3;
	public static final int SAVING = 4;

	/**
	 * Only these four paths match; update accepts only 'resource', which is CONTENT_URI's own
	 * path, while delete and getType accept only 'all' and 'id/#'. insert never consults the
	 * matcher.
	 */
	static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "all", ALL);
		uriMatcher.addURI(PROVIDER_NAME, "id/#", BY_ID);
		uriMatcher.addURI(PROVIDER_NAME, "resource", RESOURCE);
		uriMatcher.addURI(PROVIDER_NAME, "save", SAVING);

	}

	/**
	 * Both the mounted and the read-only mounted states count as readable; any other state, or an
	 * exception, gives false.
	 */
	public static boolean isSdReadable() {

		boolean mExternalStorageAvailable = false;
		try {
			String state = android.os.Environment.getExternalStorageState();

			if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = true;

			} else if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY
					.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;

			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need
				// to know is we can neither read nor write
				mExternalStorageAvailable = false;
			}

		} catch (Exception e) {
			Log.e("isSdReadable", "External storage card is not readable."
					+ e.getMessage());
		}
		return mExternalStorageAvailable;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		tryLoadAssets();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case ALL: {
			/**
			 * Delete all records
			 */
			count = byId.size();
			byId.clear();
			byName.clear();
			break;
		}
		case BY_ID: {
			/**
			 * Delete a particular resource
			 */
			String id = uri.getLastPathSegment();
			// The '#' segment is parsed with Integer.valueOf, so a digit string too large for an
			// int throws NumberFormatException.
			DSResource r = byId.remove(Integer.valueOf(id));
			if (r != null) {
				byName.remove(r.name);
				count = 1;
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported URI " + uri);
		}
		// Observers are notified even when nothing was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case ALL:
			/**
			 * Get all resources
			 */
			return "vnd.android.cursor.dir/vnd.example.id";
		case BY_ID:
			/**
			 * Get a particular resource
			 */
			return "vnd.android.cursor.item/vnd.example.id";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(final Uri uri0, ContentValues values) {

		tryLoadAssets();
		
		boolean onlyIfAbsent = false;
		Uri uri = uri0;
		Uri result;
		// The if-absent URI is rewritten to CONTENT_URI, so the stored resource and the change
		// notification use the plain URI.
		if( uri.equals(CONTENT_URI_IF_ABSENT))
		{
			onlyIfAbsent = true;
			uri = CONTENT_URI;
		}
		// Any SAVE key, whatever its value, only persists the maps and returns the
		// .../resource/save URI; no resource is stored.
		if (values.containsKey(SAVE)) {
			saveState();
			result = Uri.parse(URL + "/" + SAVE);
		} else {

			final DSResource r = new DSResource(uri, values.getAsString(NAME),
					values.getAsString(ID), values.getAsString(VALUE));

			try {
				DSResource p = null;
				DSResource px = null;
				if( onlyIfAbsent )
				{
					p = byId.putIfAbsent(r.id, r);
					px = byName.putIfAbsent(r.name, r);
				}
				else
				{
					p = byId.put(r.id, r);
					px = byName.put(r.name, r);
				}

				result = ContentUris.withAppendedId(CONTENT_URI, r.id);
				// In if-absent mode, a resource that got into only one map is taken back out, so
				// it ends up in both or in neither; for example, a new name with an existing id
				// keeps byId's old entry and removes r from byName.
				if (onlyIfAbsent) {
					if (p != null && px == null)
						byName.remove(r.name, r);
					if (px != null && p == null)
						byId.remove(r.id, r);
				} else if (p != null || px != null) {
					if (px == null)
						byName.remove(p.name);
					if (p == null)
						byId.remove(px.id);
				}
				getContext().getContentResolver().notifyChange(uri, null);
			} catch (Exception e) {
				// Any exception while storing is rethrown as SQLException.
				throw new SQLException("Fail to add a new record into " + uri);
			}
		}
		return result;
	}

	@Override
	protected boolean isTemporary() {
		return false;
	}

	@Override
	public boolean onCreate() {
		// If an exception escapes the load, it is swallowed and the method returns false;
		// assetsLoaded then stays false, so the first tryLoadAssets call loads again.
		try
		{
			loadConfiguationsFromAssets();
			assetsLoaded = true;
		}
		catch(Exception e)
		{
		}
		return assetsLoaded;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		tryLoadAssets();
		// Saved state is merged without overwrite, so asset values win over saved ones with the
		// same name or id.
		if( !byName.containsKey("ixvirio-test"))
		{
			loadState();
		}

		// If no selection, then get All
		ResourceCursor cursor = null;
		// With no selection every resource is returned; a selection mentioning NAME passes the
		// name map and NAME to ResourceCursor, and any other selection passes the id map and ID.
		if (selection == null) {
			cursor = new ResourceCursor(byId.values());
		} else {
			if (selection.contains(NAME)) {
				cursor = new ResourceCursor(byName.values(), NAME, selectionArgs);
			} else {
				cursor = new ResourceCursor(byId.values(), ID, selectionArgs);
			}

		}

		return cursor;

	}

	private static final String STATE_FILE = "resources.txt";

	/**
	 * Each line is parsed by DSResource's line constructor; a missing file only means nothing was
	 * saved yet, so it is just logged.
	 */
	private void loadState() {
		try {
			InputStream instream = null;

			// open the file for reading
			instream = getContext().openFileInput(STATE_FILE);

			// if file the available for reading
			if (instream != null) {

				// prepare the file for reading
				InputStreamReader inputreader = new InputStreamReader(
						instream);

				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";

				// read every line of the file into the line-variable, on
				// line at the time
				do {
					line = buffreader.readLine();

					// each line holds one saved resource
					if (line != null) {
						DSResource r = new DSResource(line);
						addKeyValue(r, false);
					}

				} while (line != null);
				instream.close();
			}

		} catch (java.io.FileNotFoundException e) {
			// no state has been saved yet
			Log.e("TAG", "File not found: " + e.toString(), e);
		} catch (IOException e) {
			Log.e("TAG", "Can not read file: " + e.toString(), e);
		}
	}

	public void saveState() {

		try {
			FileOutputStream stream;

			stream = getContext().openFileOutput(STATE_FILE,
					Context.MODE_PRIVATE);

			// Every entry of the id map is written in its toTabSep form; MODE_PRIVATE replaces the
			// previous file instead of appending to it.
			for (DSResource r : byId.values()) {

				stream.write(r.toTabSep().getBytes());
				stream.flush();
			}
			stream.close();
		} catch (Exception e) {
			Log.e("TAG", "Can not save : " + e.toString());
		}
	}

	private void parseConfigFile(String fileName, boolean overWrite) {
		try {
			ResourceSecurity security = new ResourceSecurity();
			// The key material comes from the images/logo.png asset.
			ArrayList<String> strings = security.getConfig(getContext(),
					fileName, "images/logo.png");
			
			for (String line : strings) {
				// Empty lines, one-character lines and lines starting with '#' are skipped.
				if( line.length() > 1 &&  line.charAt(0) != '#')
				{
					// The key must be at least two characters, so an '=' at index 0 or 1, or no
					// '=' at all, skips the line. 'ab=c' gives key 'ab' with value 'c', and 'ab='
					// gives key 'ab' with an empty value.
					int iEq = line.indexOf('=');
					if (iEq > 1 && iEq < (line.length()-1)) 
					{
						addKeyValue(line.substring(0, iEq), line.substring(iEq + 1), overWrite);
					} 
					else if( iEq > 1 )
					{
						// Key without a value
						addKeyValue(line.substring(0, iEq), "", overWrite);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void parseConfigDir(String configDir, String extension, boolean overWrite) {
		String files[];
		try {
			files = getContext().getAssets().list(configDir);
			for (String f : files) {
				// Files are read in the order the AssetManager lists them; a later file's
				// duplicate keys replace earlier ones only when overWrite is set.
				if (f.endsWith(extension)) {
					String path = configDir + File.separator + f;
					parseConfigFile(path, overWrite);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	private void parseHtmlFile(String fileName, String key, boolean overWrite) {
		InputStream is = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		String line = null;

		StringBuilder sb = new StringBuilder();
		try {
			is = getContext().getAssets().open(fileName);
			ir = new InputStreamReader(is);
			br = new BufferedReader(ir);
			line = br.readLine();

			while (line != null) {
				// Line breaks become single spaces, so the stored value is a single line.
				sb.append(line).append(" ");
				line = br.readLine();
				
			}
			br.close();
			ir.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On a read error, the text read so far, possibly empty, is still stored under key.
		addKeyValue(key, sb.toString(), overWrite);
	}

	private void parseHtmlDir(String htmlDir, String extension, boolean overWrite) {
		String files[];
		try {
			files = getContext().getAssets().list(htmlDir);
			for (String f : files) {
				if (f.endsWith(extension)) {
					// The key is the file name minus the extension; for example, 'about.htm' gives
					// 'about'.
					String key = f.substring(0, f.length() - extension.length());
					String path = htmlDir + File.separator + f;
					parseHtmlFile(path, key, overWrite);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
		

	/**
	 * The purpose of this lock is to protect against multiple queries firing
	 * at same time. If a query occurs while the assets are loading, the query
	 * have to wait until the assets have loaded. If the assets completed, then
	 * the query can immediately proceed.
	 */
	private Object assetsLoading = new Object();
	
	
	/**
	 * Order matters. Base config and html load without overwrite (with overwrite after a language
	 * switch), then the language folders (e.g.
	 * "fr/config") load with overwrite, so localized values replace the defaults.
	 */
	private void loadConfiguationsFromAssets() {
		String language = "";
		
		synchronized( this.assetsLoading)
		{
			final Locale l = Locale.getDefault();
			// switched is true only when a previous load recorded a different language, so on the
			// first load the base assets do not overwrite entries already in the maps.
			final boolean switched = lastLanguage != null && !lastLanguage.equals(l.getLanguage());
			lastLanguage = l.getLanguage();
			
			language = lastLanguage;
			if( language == null)
			{
				language = "";
			}
			
			// A non-empty language becomes a folder prefix; for example, 'fr' gives 'fr/config'
			// and 'fr/html'.
			if( language.length() > 0 )
			{
				language = language + File.separator;
			}
			
			// This required loading.
			parseConfigDir("config", ".cfg", switched);
			
			if( language.length() > 0 )
			{
				// Language folders always overwrite, so localized values replace the base values
				// loaded just before.
				parseConfigDir(language +"config", ".cfg", true);
			}
			
			parseHtmlDir("html", ".htm", switched);
			if( language.length() > 0 )
			{
				parseHtmlDir(language + "html", ".htm", true);
			}

			assetsLoaded = true;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		tryLoadAssets();
		
		switch (uriMatcher.match(uri)) {
		case RESOURCE: {
			// Builds the resource from NAME, ID and VALUE and replaces any entry with that id or
			// name. One row is always reported.
			final DSResource r = new DSResource(uri, values.getAsString(NAME),
					values.getAsInteger(ID), values.getAsString(VALUE));

			DSResource p = byId.put(r.id, r);
			DSResource px = byName.put(r.name, r);

			// Half-entries left behind are dropped as in insert, and observers are notified only
			// when something was replaced; a brand-new resource sends no notification.
			if (p != null || px != null) {
				if (px == null)
					byName.remove(p.name);
				if (p == null)
					byId.remove(px.id);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return 1;
		}
		default:
			throw new IllegalArgumentException("Unsupported URI " + uri);
		}

	}
	
	private void refreshOnLanguageChange() {
		// Clearing the flag under the lock makes the haveAssetsLoaded check that follows in
		// tryLoadAssets return false, which starts a reload.
		synchronized( this.assetsLoading ) {
			if( languageChanged())
			{
				assetsLoaded = false;
			}
		}
	}

	private void tryLoadAssets() {
		// Retest for language
		refreshOnLanguageChange();
		
		// Load as necessary
		if( ! haveAssetsLoaded() )
		{
			loadConfiguationsFromAssets();
		}
	}
}
