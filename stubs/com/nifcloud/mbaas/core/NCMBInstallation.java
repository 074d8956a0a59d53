/*
 * Stand-in for the NIFCLOUD mobile backend Android SDK's NCMBInstallation: the device token is
 * issued here once per install and kept in the app's preferences, not by a push service.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NCMBInstallation {

    private final String deviceToken;

    private NCMBInstallation(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public static NCMBInstallation getCurrentInstallation() {
        SharedPreferences prefs = NCMB.sContext.getSharedPreferences("ncmb_installation", Context.MODE_PRIVATE);
        String token = prefs.getString("deviceToken", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceToken", token).apply();
        }
        return new NCMBInstallation(token);
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
