// Stand-in for the Facebook SDK's FacebookSdk (sign-in service, not the SDK): initialising needs nothing here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Empty, unlike the SDK.
     */
    public static void sdkInitialize(Context context) {
    }
}
