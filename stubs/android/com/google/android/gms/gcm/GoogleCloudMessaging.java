// Stand-in for Google Play services' GoogleCloudMessaging (GCM, not served): registration makes a local id; a data message is of type "gcm".
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public final class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // A random local id; the real call registers with GCM over the network.
        return "standin-" + UUID.randomUUID();
    }

    /** The "message_type" extra, or "gcm" for an ordinary data message that has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
