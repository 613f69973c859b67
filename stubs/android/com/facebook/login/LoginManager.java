// Stand-in for the Facebook SDK's LoginManager: a login started by LoginButton succeeds with the stand-in account a start or test sets, and is cancelled when none is set.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken account;

    private FacebookCallback<LoginResult> callback;
    private boolean loginPending;

    /** Sets the account the next logins sign in with; a null id means nobody can sign in. */
    public static void setStandInAccount(String id, String name, String email) {
        account = id == null ? null : new AccessToken(id, name, email);
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callbackManager is ignored, where the SDK registers the callback through it.
        this.callback = callback;
        deliver();
    }

    /** Started by LoginButton; the result reaches the callback once one is registered. */
    public synchronized void logInWithReadPermissions() {
        loginPending = true;
        deliver();
    }

    public synchronized void logOut() {
        loginPending = false;
    }

    private void deliver() {
        if (!loginPending || callback == null) {
            return;
        }
        loginPending = false;
        final FacebookCallback<LoginResult> target = callback;
        final AccessToken token = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
