/*
 * Stand-in for the NIFCLOUD mobile backend Android SDK's NCMBPush: records the open of a push
 * in the log instead of sending it to the backend.
 */
package com.nifcloud.mbaas.core;

import android.content.Intent;
import android.util.Log;

public class NCMBPush {

    /** The extra that a push notification's intent carries its push id in. */
    public static final String PUSH_ID = "com.nifcloud.mbaas.PushId";

    public static void trackAppOpened(Intent intent) {
        String pushId = intent.getStringExtra(PUSH_ID);
        if (pushId != null) {
            Log.i("NCMBPush", "trackAppOpened " + pushId);
        }
    }
}
