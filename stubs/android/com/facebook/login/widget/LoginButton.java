// Stand-in for the Facebook SDK's LoginButton: a Button whose click, after its own listener, starts a stand-in login.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.List;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here; the SDK's button asks for these permissions at login.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    public void setReadPermissions(String... permissions) {
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        LoginManager.getInstance().logInWithReadPermissions();
        return handled;
    }
}
