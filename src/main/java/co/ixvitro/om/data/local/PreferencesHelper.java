/*
 * Persists at most one Message as a JSON string under a single key in a private preferences file;
 * each save replaces the previous one.
 */
package co.ixvitro.om.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import co.ixvitro.om.data.model.Message;

import com.google.gson.Gson;

public class PreferencesHelper {

    private static final String PREF_FILE_NAME = "co.ixvitro.om.prefs";
    private static final String PREF_KEY_MESSAGE = "PREF_KEY_MESSAGE";

    private SharedPreferences mPref;

    public PreferencesHelper(Context context) {
        mPref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public void clear() {
        mPref.edit().clear().apply();
    }

    public Message getMessage() {
        String messageStr = mPref.getString(PREF_KEY_MESSAGE, null);
        // With no stored value the string is null, and Gson returns null for null input, so
        // callers must handle a missing message.
        return new Gson().fromJson(messageStr, Message.class);
    }

    public void setMessage(Message message) {
        // apply writes to disk asynchronously.
        mPref.edit().putString(PREF_KEY_MESSAGE, new Gson().toJson(message)).apply();
    }
}
