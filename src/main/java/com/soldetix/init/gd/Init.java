/*
 * Bridges a host game's lifecycle and account calls to the Dysdk singleton and to the toutiao
 * reporting init. appCreate reads toutiaoAppId and toutiaoChannel from manifest meta-data.
 * activityCreate runs after the GdInit ids are set: it pushes game data to Dysdk, routes
 * registrations into toutiao reporting and starts SDK init. Login, logout, payment, logs,
 * permissions and quit pass straight to Dysdk, while resume, pause, purchase and register go to
 * the toutiao side.
 */
package com.soldetix.init.gd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.modle.DysdkPayInfoBean;
import com.galdario.dysdk.modle.DysdkReportingLogBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkLogoutListener;
import com.galdario.dysdk.utils.DysdkRegListener;
import com.soldetix.init.GdInit;
import com.soldetix.init.utils.FcmCallbackListener;
import com.soldetix.init.utils.LogUtil;

import unnamed.FcmListener;
import unnamed.FcmListenerHolder;

public class Init {

    public void appCreate(Context context) {
        Bundle appInfo = GdInit.getApplicationMataData(context);
        // String.valueOf copes with a meta-data value the manifest stores as a number, and turns a
        // missing key into "null". A null bundle makes get throw.
        String appId = String.valueOf(appInfo.get("toutiaoAppId"));
        String channel = appInfo.getString("toutiaoChannel");
        com.galdario.dytoutiaosdk.Init.applicationOnCreate(context, GdInit.gameId, appId, channel);
    }

    public void activityCreate(Activity activity) {
        String gameName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // The ids come from GdInit, so they must be filled before this call; the app label becomes
        // the game name.
        Dysdk.getInstance().initData(GdInit.gameId, GdInit.topGameId, gameName, GdInit.channelName);
        Dysdk.getInstance().setRegcallback(new DysdkRegListener() {
            @Override
            public void callback() {
                onRegister();
            }
        });
        Dysdk.getInstance().initSdk(activity, new DysdkCallbackListener() {
            @Override
            public void callback(DysdkResBean res) {
                // Init results are only logged and never reach the host.
                LogUtil.i("initSdk code:" + res.getCode() + ",msg:" + res.getMsg());
            }
        });
    }

    public void gameLogin(Activity activity, DysdkCallbackListener callbackListener) {
        Dysdk.getInstance().login(callbackListener);
    }

    public void gameLogout(Activity activity, final DysdkLogoutListener callbackListener) {
        Dysdk.getInstance().logout(new DysdkCallbackListener() {
            @Override
            public void callback(DysdkResBean res) {
                // The result bean is dropped; the host's listener gets a bare callback whatever
                // code Dysdk reports.
                callbackListener.callback();
            }
        });
    }

    public void appLogout(Activity activity) {
        Dysdk.getInstance().logout(new DysdkCallbackListener() {
            @Override
            public void callback(DysdkResBean res) {
                // Notifies Dy.logoutListener rather than a listener passed in, so one has to be
                // set before this logout completes.
                Dy.logoutListener.callback();
            }
        });
    }

    public void setAppLogoutListener(Activity activity, DysdkLogoutListener listener) {
        Dysdk.getInstance().setLogoutcallback(listener);
    }

    public void gamePurchase(Activity activity, DysdkPayInfoBean purchase) {
        Dysdk.getInstance().pay(purchase);
    }

    public void gameLog(Activity activity, DysdkReportingLogBean bean) {
        Dysdk.getInstance().gameLog(activity, bean);
    }

    public void gameShowFcm(Activity activity, final FcmCallbackListener callbackListener) {
        Dysdk.getInstance().showFcm(activity);
        // The listener already in FcmListenerHolder is captured and still called before the host
        // callback gets the code. Each call wraps the previous wrapper, so after two calls the
        // first host callback fires as well.
        final FcmListener sdkListener = FcmListenerHolder.listener;
        FcmListenerHolder.listener = new FcmListener() {
            @Override
            public void onResult(int code, String msg, String data) {
                if (sdkListener != null) {
                    sdkListener.onResult(code, msg, data);
                }
                callbackListener.callback(code);
            }
        };
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Dysdk.getInstance().dysdkPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onResume(Activity activity) {
        com.galdario.dytoutiaosdk.Init.onResume(activity);
    }

    public void onPause(Activity activity) {
        com.galdario.dytoutiaosdk.Init.onPause(activity);
    }

    public void onDestroy(Activity activity) {
        // Only Dysdk is shut down here; the toutiao side gets no destroy call.
        Dysdk.getInstance().quit();
    }

    public void onPurchase(Activity activity, int amount) {
        com.galdario.dytoutiaosdk.Init.onPurchase(amount);
    }

    public void onRegister() {
        com.galdario.dytoutiaosdk.Init.onRegister();
    }
}
