/*
 * Holds process-wide static configuration for the SDK bridge: game and channel ids, privacy links,
 * preferences, the fragment manager and display values, all filled in by callers before use.
 * initData copies the game ids and channel name into Dy and calls Dy.initComponents only while
 * Dy.info is null, so later calls just refresh the ids. checkFragmentsFromTag needs
 * fragmentManager, and callers of sharedPreferences need it set first.
 */
package com.soldetix.init;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.galdario.dysdk.Dy;

public class GdInit {
    public static int topGameId;
    public static int gameId;
    public static int channelId;
    public static String channelName;
    public static String channelVer = "";
    public static String mainActivity;
    public static String oaidVer;
    public static String mainRun;
    public static String oaid;
    public static boolean isPrivacy;
    public static boolean isFrist;
    public static boolean sdkPhonePermission = true;
    public static boolean isWriteLogToFile;
    public static String privacyUseragreement = "https://sdk.portal.example/agreement.html";
    public static String privacyPrivacypolicy = "https://sdk.portal.example/privacy.html";
    public static String showPrivacyList;
    public static String thirdSdkList;
    /**
     * Starts as an empty array rather than null, so callers can iterate it without checking.
     */
    public static String[] addPermissionList = new String[]{};
    public static SharedPreferences sharedPreferences;
    public static FragmentManager fragmentManager;
    public static float scale;
    /**
     * Holds a Configuration orientation constant; for example, 2 means landscape.
     */
    public static int ori;

    /**
     * Returns the manifest's application meta-data, or null when the package lookup fails.
     * metaData is also null when the manifest declares no meta-data entries.
     */
    public static Bundle getApplicationMataData(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void initScale(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The value is the density factor, for example 3.0 on a 480-dpi screen.
        scale = dm.density;
    }

    public static void initOri(Activity activity) {
        ori = activity.getResources().getConfiguration().orientation;
    }

    public static boolean checkFragmentsFromTag(String tag) {
        // Returns true when no fragment carries the tag. fragmentManager must be set beforehand,
        // or this throws a NullPointerException.
        return fragmentManager.findFragmentByTag(tag) == null;
    }

    public static void initData(Context context) {
        Dy.gameId = gameId;
        Dy.tgId = topGameId;
        Dy.channelType = channelName;
        if (Dy.info == null) {
            Dy.initComponents(context);
        }
    }
}
