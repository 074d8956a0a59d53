/*
 * Stand-in for the NIFCLOUD mobile backend Android SDK (com.nifcloud.mbaas.core), which the
 * registries here do not serve: only the members that the app calls, with no backend behind it.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;

public class NCMB {

    static Context sContext;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        sContext = context.getApplicationContext();
    }
}
