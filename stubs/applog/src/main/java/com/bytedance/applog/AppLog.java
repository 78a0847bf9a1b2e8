/*
 * Stand-in for the outside AppLog reporting library, which cannot be had here: init keeps the
 * configuration, and every event it is given is logged and kept in order in EVENTS. It is not this
 * product's code.
 */
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    public static final List<String> EVENTS = new ArrayList<>();
    public static InitConfig config;

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        record("init appId=" + initConfig.appId + " channel=" + initConfig.channel);
    }

    public static void onResume(Activity activity) {
        record("resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        record("pause " + activity.getClass().getSimpleName());
    }

    static void record(String event) {
        Log.i("AppLog", event);
        EVENTS.add(event);
    }
}
