// Stand-in for the Facebook SDK's AppEventsLogger: app activation is not reported anywhere.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    /**
     * Empty, unlike the SDK's.
     */
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
