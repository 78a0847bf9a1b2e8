/*
 * Forwards every lifecycle, input and game-service call to a channel implementation class chosen
 * at runtime, whose name is built from GdInit.channelName and GdInit.channelVer. Each static
 * method logs its call through LogUtil, looks that class up by reflection, creates a fresh
 * instance with its no-argument constructor, and invokes the method of the same name with the same
 * parameter types. Nothing is cached between calls, so any state the channel class needs across
 * calls must live outside the instance. Any reflection or channel failure is printed and
 * swallowed, which turns the call into a no-op.
 */
package com.soldetix.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galdario.dysdk.modle.DysdkPayInfoBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.modle.DysdkReportingLogBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkLogoutListener;
import com.soldetix.init.utils.FcmCallbackListener;
import com.soldetix.init.utils.LogUtil;

public class GdChannel {
    /**
     * Resolved once, when GdChannel is first loaded, from whatever GdInit holds at that moment;
     * changing GdInit.channelName or GdInit.channelVer later does not redirect calls. The target
     * must be a class named Init in the package formed by appending the two values, concatenated,
     * to com.soldetix.init.
     */
    private static final String channelClassName = "com.soldetix.init." + GdInit.channelName + GdInit.channelVer + ".Init";

    /**
     * Application的OnCreate的时候调用
     *
     * @param context
     */
    public static void appCreate(Context context) {
        LogUtil.i("appCreate");
        try {
            // Class.forName runs twice and newInstance builds a new object on every call;
            // getMethod finds only a public appCreate(Context), and any other signature raises
            // NoSuchMethodException into the catch.
            Class.forName(channelClassName).getMethod("appCreate", Context.class).invoke(Class.forName(channelClassName).newInstance(),context);
        } catch (Exception e) {
            // A missing class, a missing method, a failing constructor, and exceptions thrown
            // inside the channel method (wrapped in InvocationTargetException) all end here, so
            // the host keeps running without the channel call.
            e.printStackTrace();
        }
    }

    /**
     * Application的attachBaseContext的时候调用
     *
     * @param context
     */
    public static void attachBaseContext(Context context) {
        LogUtil.i("attachBaseContext");
        try {
            // Android calls attachBaseContext before the Application's onCreate, so this is
            // usually the call that first loads GdChannel and fixes channelClassName.
            Class.forName(channelClassName).getMethod("attachBaseContext", Context.class).invoke(Class.forName(channelClassName).newInstance(),context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在Activity的onCreate()中调用
     *
     * @param activity
     */
    public static void activityCreate(Activity activity) {
        LogUtil.i("activityCreate");
        try {
            // Needs a public activityCreate(Activity) on the channel class; the instance that
            // receives it is discarded right after.
            Class.forName(channelClassName).getMethod("activityCreate", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity 的 onDestroy回调函数中调用
     *
     * @param activity
     */
    public static void onDestroy(Activity activity) {
        LogUtil.i("onDestroy");
        try {
            // The instance invoked here is a new one, not the one that received activityCreate, so
            // cleanup can only reach state the channel class keeps statically or in the activity.
            Class.forName(channelClassName).getMethod("onDestroy", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在Activity 的onPause回调函数中调用
     *
     * @param activity
     */
    public static void onPause(Activity activity) {
        LogUtil.i("onPause");
        try {
            Class.forName(channelClassName).getMethod("onPause", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onLoginSucc
     *
     * @param activity
     */
    public static void onLoginSucc(Activity activity){
        LogUtil.i("onLoginSucc");
        try {
            Class.forName(channelClassName).getMethod("onLoginSucc", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 转发充值事件给渠道
     *
     * @param activity
     * @param amount   充值金额
     */
    public static void onPurchase(Activity activity, int amount) {
        LogUtil.i("onPurchase, amount:"+amount);
        try {
            // The amount is boxed for invoke and unboxed again to match the int.class lookup, so a
            // channel method declared with Integer instead of int would not be found.
            Class.forName(channelClassName).getMethod("onPurchase", Activity.class, int.class).invoke(Class.forName(channelClassName).newInstance(),activity, amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在Activity 的onStart回调函数中调用
     *
     * @param activity
     */
    public static void onStart(Activity activity) {
        LogUtil.i("onStart");
        try {
            Class.forName(channelClassName).getMethod("onStart", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在Activity 的onRestart回调函数中调用
     *
     * @param activity
     */
    public static void onRestart(Activity activity) {
        LogUtil.i("onRestart");
        try {
            Class.forName(channelClassName).getMethod("onRestart", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 在Activity 的onResume回调函数中调用
     *
     * @param activity
     */
    public static void onResume(Activity activity) {
        LogUtil.i("onResume");
        try {
            Class.forName(channelClassName).getMethod("onResume", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在Activity 的onStop回调函数中调用
     *
     * @param activity
     */
    public static void onStop(Activity activity) {
        LogUtil.i("onStop");
        try {
            Class.forName(channelClassName).getMethod("onStop", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 转发按键事件给渠道，返回渠道的处理结果
     *
     * @param activity
     * @param keyCode
     * @param keyEvent
     */
    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
        LogUtil.i("onKeyDown, keyCode:"+keyCode);
        try {
            // The result is cast to boolean; a channel method returning void yields null, the
            // unboxing throws NullPointerException, and the catch then falls through to false.
            return (boolean)Class.forName(channelClassName).getMethod("onKeyDown", Activity.class, int.class, KeyEvent.class).invoke(Class.forName(channelClassName).newInstance(),activity, keyCode, keyEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure reports the key as not handled.
        return false;
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        LogUtil.i("onWindowFocusChanged, hasFocus:"+hasFocus);
        try {
            // The lookup uses boolean.class, so the channel method must take a primitive boolean,
            // not Boolean.
            Class.forName(channelClassName).getMethod("onWindowFocusChanged", Activity.class, boolean.class).invoke(Class.forName(channelClassName).newInstance(),activity, hasFocus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.i("onActivityResult, requestCode:"+requestCode+",resultCode:"+resultCode+",intent:"+data);
        try {
            // data may be null when the launched activity returns no intent; it is forwarded
            // unchanged and also logs as null.
            Class.forName(channelClassName).getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class).invoke(Class.forName(channelClassName).newInstance(),activity, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在Activity 的onNewIntent回调函数中调用
     *
     * @param activity
     * @param intent
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        LogUtil.i("onNewIntent");
        try {
            // The new intent is forwarded as is, so the channel sees the same object the activity
            // received.
            Class.forName(channelClassName).getMethod("onNewIntent", Activity.class, Intent.class).invoke(Class.forName(channelClassName).newInstance(),activity, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onConfigurationChanged(Activity activity, Configuration configuration) {
        LogUtil.i("onConfigurationChanged");
        try {
            Class.forName(channelClassName).getMethod("onConfigurationChanged", Activity.class, Configuration.class).invoke(Class.forName(channelClassName).newInstance(),activity, configuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void onSaveInstanceState(Activity activity, Bundle savedInstanceState) {
        LogUtil.i("onSaveInstanceState");
        try {
            // Entries the channel puts into this Bundle are saved with the activity state, because
            // it is the same Bundle the caller got from the system.
            Class.forName(channelClassName).getMethod("onSaveInstanceState", Activity.class, Bundle.class).invoke(Class.forName(channelClassName).newInstance(),activity, savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.i("onRequestPermissionsResult, requestCode:"+requestCode+",permissions:"+permissions+",grantResults:"+grantResults);
        try {
            // The four values form the invoke varargs array, so each array reaches the channel as
            // a single argument; String[].class and int[].class must match the channel signature
            // exactly.
            Class.forName(channelClassName).getMethod("onRequestPermissionsResult", Activity.class, int.class, String[].class, int[].class).invoke(Class.forName(channelClassName).newInstance(),activity, requestCode, permissions, grantResults);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示防沉迷界面
     *
     * @param activity
     * @param callbackListener
     */
    public static void gameShowFcm(Activity activity, FcmCallbackListener callbackListener) {
        LogUtil.i("gameShowFcm");
        try {
            // The listener is handed over unchanged; whether and when it fires is up to the
            // channel class, and a failed lookup means it is never called.
            Class.forName(channelClassName).getMethod("gameShowFcm", Activity.class, FcmCallbackListener.class).invoke(Class.forName(channelClassName).newInstance(),activity, callbackListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏拉起支付
     *
     * @param activity
     * @param purchase
     */
    public static void gamePurchase(Activity activity, DysdkPayInfoBean purchase) {
        // purchase.toString() runs before the try, so a null purchase throws NullPointerException
        // to the caller instead of being swallowed.
        LogUtil.i("gamePurchase, bean:"+purchase.toString());
        try {
            Class.forName(channelClassName).getMethod("gamePurchase", Activity.class, DysdkPayInfoBean.class).invoke(Class.forName(channelClassName).newInstance(),activity, purchase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 登录
     *
     * @param activity
     * @param callbackListener
     */
    public static void gameLogin(Activity activity, DysdkCallbackListener callbackListener) {
        LogUtil.i("gameLogin");
        try {
            // If the reflective call fails, callbackListener gets a failed login result.
            Class.forName(channelClassName).getMethod("gameLogin", Activity.class, DysdkCallbackListener.class).invoke(Class.forName(channelClassName).newInstance(),activity, callbackListener);
        } catch (Exception e) {
            DysdkResBean res = new DysdkResBean();
            res.setCode(1);
            res.setMsg("登录失败");
            callbackListener.callback(res);
            e.printStackTrace();
        }
    }

    /**
     * 注销
     *
     * @param activity
     * @param callbackListener
     */
    public static void gameLogout(Activity activity, DysdkLogoutListener callbackListener) {
        LogUtil.i("gameLogout");
        try {
            // If this call fails, callbackListener is not invoked: it has no way to report a
            // failed logout.
            Class.forName(channelClassName).getMethod("gameLogout", Activity.class, DysdkLogoutListener.class).invoke(Class.forName(channelClassName).newInstance(),activity, callbackListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 日志上报
     *
     * @param activity
     * @param bean
     */
    public static void gameLog(Activity activity, DysdkReportingLogBean bean) {
        // bean.toString() runs outside the try, so bean must be non-null.
        LogUtil.i("gameLog, bean:"+bean.toString());
        try {
            Class.forName(channelClassName).getMethod("gameLog", Activity.class, DysdkReportingLogBean.class).invoke(Class.forName(channelClassName).newInstance(),activity, bean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置渠道sdk登出监听
     * @param activity
     * @param listener
     */
    public static void setAppLogoutListener(Activity activity, DysdkLogoutListener listener){
        LogUtil.i("setAppLogoutListener");
        try {
            // The receiving instance is dropped after this call, so the channel class must keep
            // the listener somewhere longer-lived for it to fire later.
            Class.forName(channelClassName).getMethod("setAppLogoutListener", Activity.class, DysdkLogoutListener.class).invoke(Class.forName(channelClassName).newInstance(),activity, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏通知渠道sdk登出
     * @param activity
     */
    public static void appLogout(Activity activity){
        LogUtil.i("appLogout");
        try {
            // Unlike gameLogout, this passes no listener, so no outcome comes back through this
            // call.
            Class.forName(channelClassName).getMethod("appLogout", Activity.class).invoke(Class.forName(channelClassName).newInstance(),activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
