/*
 * Stores the device's ANDROID_ID, or an empty string when it is null, as GdInit.oaid and persists
 * it under "my_oaid_data"; GdInit.sharedPreferences must be set first.
 */
package com.soldetix.init.oaid;

import android.content.Context;
import android.provider.Settings;

import com.soldetix.init.GdInit;

public class ImeiOaidProviderHelper {

    public static void getOaid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = "";
        }
        GdInit.oaid = id;
        GdInit.sharedPreferences.edit().putString("my_oaid_data", id).apply();
    }
}
