// Stand-in for the Facebook SDK's GraphRequest: /me answers the signed-in stand-in account's id and name, and of email, first_name and last_name those the "fields" parameter names.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, as the SDK does. */
    public void executeAsync() {
        // Built locally from the token; the SDK asks the Graph API.
        final JSONObject me = new JSONObject();
        try {
            me.put("id", token.userId).put("name", token.name);
            String fields = parameters.getString("fields", "");
            // The SDK reads these from the profile; here the name splits at its first space: "A B
            // C" gives "A" and "B C".
            int space = token.name.indexOf(' ');
            if (fields.contains("email"))
                me.put("email", token.email);
            if (fields.contains("first_name"))
                me.put("first_name", space < 0 ? token.name : token.name.substring(0, space));
            if (fields.contains("last_name"))
                me.put("last_name", space < 0 ? "" : token.name.substring(space + 1));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
