// Stand-in for Firebase's RemoteMessage: a push message holding its data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    /** Takes the message's data from the bundle's string values; a null bundle gives no data. */
    public RemoteMessage(Bundle bundle) {
        if (bundle != null)
            for (String key : bundle.keySet())
                if (bundle.getString(key) != null)
                    data.put(key, bundle.getString(key));
    }

    public Map<String, String> getData() {
        return data;
    }
}
