/*
 * Wraps Android SharedPreferences in private mode. Each user id gets a file named from the prefix
 * plus the id, and a separate file keeps the set of registered ids under USERS. getInstance builds
 * a new wrapper on every call, so instances share nothing beyond the files themselves. Writes use
 * commit, which returns only after the write finishes. getValue gives null for a key that was
 * never stored.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Values per user id and key; each user's values are kept in a preferences file of their own. */
public class PrefStore {
    private final Context context;

    private PrefStore(Context context) {
        this.context = context;
    }

    public static PrefStore getInstance(Context context) {
        return new PrefStore(context);
    }

    private SharedPreferences user(String user) {
        return context.getSharedPreferences("signet_user_" + user, Context.MODE_PRIVATE);
    }

    private SharedPreferences users() {
        return context.getSharedPreferences("signet_users", Context.MODE_PRIVATE);
    }

    public String getValue(String user, String key) {
        return user(user).getString(key, null);
    }

    public void putValue(String user, String key, String value) {
        user(user).edit().putString(key, value).commit();
    }

    public synchronized void addUser(String user) {
        // The set returned by getStringSet is copied before it is changed, because Android forbids
        // modifying the returned instance.
        Set<String> all = new HashSet<String>(users().getStringSet("USERS", new HashSet<String>()));
        all.add(user);
        users().edit().putStringSet("USERS", all).commit();
    }

    public boolean isUserValid(String user) {
        // A user whose values were stored with putValue but who was never passed to addUser is not
        // valid here.
        return users().getStringSet("USERS", new HashSet<String>()).contains(user);
    }

    /** Drops every value kept for the user. */
    public void clear(String user) {
        user(user).edit().clear().commit();
    }
}
