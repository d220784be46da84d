/*
 * Holds one resource record of a URI, an integer id, a name and a value, and converts it to and
 * from two flat forms. toTabSep and the String constructor share a tab-separated line in the order
 * uri, id, name, value. writeToParcel, the Parcel constructor and CREATOR pass the same four
 * fields as a string array in that order.
 */
package com.ixvirio.resourcecontentprovider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.StringTokenizer;

public class DSResource implements Parcelable {
	public Uri uri;
	public Integer id;
	public String name;
	public String value;
	
	public DSResource(Uri uri, String name, Integer id, String value) {
		this.uri = uri;
		this.name = name;
		this.id = id;
		this.value = value;
	}

	/**
	 * The id starts at 0 and keeps that value when the trimmed text is not an integer. For
	 * example, " 42 " gives 42 and "abc" gives 0.
	 */
	public DSResource(Uri uri, String name, String id, String value) {
		this(uri, name, 0, value);
		try {
			this.id = Integer.valueOf(id.trim());
		} catch (NumberFormatException e) {
		}
	}

	public String toTabSep() {
		StringBuilder sb = new StringBuilder(uri.toString());
		sb.append('\t').append(String.valueOf(id)).append('\t').append(name).append('\t').append(value).append('\n');
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The array order here must match the indexes that the Parcel constructor reads back.
		dest.writeStringArray(new String[] {uri.toString(), String.valueOf(id), name, value});
	}

	public DSResource(Parcel in) {
		String s[] = new String[4];
		in.readStringArray(s);
		this.uri = Uri.parse(s[0]);
		this.id = Integer.valueOf(s[1]);
		this.name = s[2];
		this.value = s[3];
	}
	
	/**
	 * Reads tokens in the order toTabSep writes them. Any field whose token is missing stays null.
	 */
	public DSResource(String line) {
		StringTokenizer st = new StringTokenizer(line, "\t\n");
		if (st.hasMoreTokens()) {
			this.uri = Uri.parse(st.nextToken());
		}
		if (st.hasMoreTokens()) {
			this.id = Integer.valueOf(st.nextToken());
		}
		if (st.hasMoreTokens()) {
			this.name = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			this.value = st.nextToken();
		}
	}

	public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator() {
		public DSResource createFromParcel(Parcel in) {
			return new DSResource(in);
		}

		public DSResource[] newArray(int size) {
			return new DSResource[size];
		}
	};

}
