/*
 * Stand-in for the outside AppLog reporting library, which cannot be had here: each game event is
 * logged and kept through AppLog. It is not this product's code.
 */
package com.bytedance.applog;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean success) {
        AppLog.record("register method=" + method + " success=" + success);
    }

    public static void onEventPurchase(String type, String name, String id, int count, String channel,
            String currency, boolean success, int amount) {
        AppLog.record("purchase type=" + type + " name=" + name + " id=" + id + " count=" + count + " channel="
                + channel + " currency=" + currency + " success=" + success + " amount=" + amount);
    }
}
