/*
 * Wraps AppLog event reporting. applicationOnCreate must run first because it stores the game id,
 * context and preferences that the event methods read. onRegister reports a registration once per
 * game id and records the time in seconds. onPurchase reports a purchase only within 24 hours of
 * that recorded time. onResume and onPause forward activity lifecycle calls to AppLog.
 */
package com.galdario.dytoutiaosdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;

public class Init {

    private static SharedPreferences sharedPreferences;
    private static Context mContext;
    /**
     * Suffix for the first-registration flag key, so each game id keeps its own flag.
     */
    private static int tgid;
    /**
     * 初始化头条 AppLog
     * @param applicationContext //  Application上下文
     * @param gameId //    游戏ID
     * @param AppID //    AppLog 的应用ID
     * @param ChannelId //    渠道
     */
    public static void applicationOnCreate(Context applicationContext,int gameId, String AppID, String ChannelId) {
        tgid = gameId;
        mContext = applicationContext;
        sharedPreferences = applicationContext.getSharedPreferences("DYSDK_TIAOTOU_INFO",Context.MODE_PRIVATE);
        InitConfig config = new InitConfig(AppID, ChannelId);
        config.setUriConfig(0);
        config.setEnablePlay(true);
        config.setAbEnable(true); //开启AB
        config.setAutoStart(true); //开启AutoStart：控制是否允许SDK进行数据发送
        AppLog.init(applicationContext, config);
    }

    public static void onResume(Activity activity){
        AppLog.onResume(activity);
    }

    public static void onPause(Activity activity){
        AppLog.onPause(activity);
    }

    public static void onRegister(){
        Log.i("dysdk","onRegister");
        // The flag defaults to true, so only the first call per game id reports; the flag is then
        // stored as false.
        boolean isTouTiaoLoginFrist = sharedPreferences.getBoolean("isTouTiaoLoginFrist"+tgid, true);
        if(!isTouTiaoLoginFrist){
            return;
        }
        GameReportHelper.onEventRegister("wechat", true); //上报 注册
        sharedPreferences.edit().putBoolean("isTouTiaoLoginFrist"+tgid,false).apply();
        long user_reg_time = System.currentTimeMillis()/1000;
        // Registration time in seconds. This key has no game id suffix, so every game id in the
        // same preferences file shares it.
        sharedPreferences.edit().putLong("user_reg_time",user_reg_time).apply();
    }
    public static void onPurchase(int money){
        Log.i("dysdk","onPurchase");
        // A missing registration time reads as 0, which makes the elapsed time far exceed 86400
        // seconds, so nothing is reported. For example, a registration at 1000 and a current time
        // of 90000 give 89000 seconds, which is over the limit.
        long user_reg_time = sharedPreferences.getLong("user_reg_time",0);
        long current_time = System.currentTimeMillis()/1000;
        String packageName = getPackageName(mContext);
        // For this one hard-coded package, a purchase is reported only when money is over 1. Any
        // other package reports any amount inside the 24-hour window.
        boolean isTargetPackage = packageName.equals("com.gdgames.zjycj0419");
        if(mContext != null && !TextUtils.isEmpty(packageName) && isTargetPackage){
            if(current_time - user_reg_time < 24*60*60 && money > 1){
                GameReportHelper.onEventPurchase("gift","flower", "008", 1,"wechat","¥", true, money); //上报 付费
            }
        }else{
            if(current_time - user_reg_time < 24*60*60){
                GameReportHelper.onEventPurchase("gift","flower", "008", 1,"wechat","¥", true, money); //上报 付费
            }
        }
    }


    public static synchronized String getPackageName(Context mContext){
        try {
            // Any lookup error is printed and turned into a null result.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
