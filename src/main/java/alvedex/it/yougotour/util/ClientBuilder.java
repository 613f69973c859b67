/*
 * Reads and writes the logged-in user's id in private shared preferences. with stores a Context
 * for getUserId, so with must be called first. build does this itself, and configure writes the id
 * with commit, which saves before it returns.
 */
package alvedex.it.yougotour.util;

import android.content.Context;
import android.content.SharedPreferences;

import alvedex.it.yougotour.model.User;

/**
 * The logged-in user, kept in the preferences LoginActivity writes.
 */
public class ClientBuilder {

    private static final String PREFERENCES = "YouGoTourPreference";
    private static final String KEY_USER_ID = "idUtente";

    private Context context;

    public ClientBuilder with(Context context) {
        this.context = context;
        return this;
    }

    public String getUserId() {
        // An id that was never saved reads as the empty string.
        return preferences(context).getString(KEY_USER_ID, "");
    }

    public User build(Context context) {
        User user = new User();
        user.setId(with(context).getUserId());
        return user;
    }

    public void configure(User user, Context context) {
        preferences(context).edit().putString(KEY_USER_ID, user.getId()).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
