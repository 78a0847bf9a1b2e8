/*
 * Exposes a game SDK to the host app, keeping almost all state in the static fields of Dy and in
 * holder classes rather than in this object. initSdk stores the FragmentManager and may request
 * runtime permissions, finishing initialization later in dysdkPermissionsResult; other calls then
 * show dialogs through that manager. Server login replies from checkGdt and from other screens
 * pass through parseLoginResult, which fills Dy.info and Dy.status and reports via
 * Dy.handleLoginResult. Menus, payment, game logging and logout reuse the same shared fields, and
 * quit resets the screen-related ones.
 */
package com.galdario.dysdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.galdario.dysdk.floating.DysdkFloatingMenuView;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkInfoBean;
import com.galdario.dysdk.modle.DysdkPayInfoBean;
import com.galdario.dysdk.modle.DysdkReportingLogBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.modle.DysdkTokenInfoBean;
import com.galdario.dysdk.modle.DysdkUserInfoBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;
import com.galdario.dysdk.utils.DysdkLogoutListener;
import com.galdario.dysdk.utils.DysdkRegListener;
import com.soldetix.init.GdInit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CallbackHolder;
import unnamed.FcmDialogFragment;
import unnamed.FcmListener;
import unnamed.FcmListenerHolder;
import unnamed.FloatItem;
import unnamed.FloatingMenu;
import unnamed.FloatingViewKit;
import unnamed.PayDialogFragment;
import unnamed.PublicAccountHelper;

public class Dysdk {

    /**
     * Created lazily by getInstance and set back to null by quit; the login status, user info and
     * callbacks in Dy are not cleared with it.
     */
    public static Dysdk instance;

    /**
     * Delegates unchanged to parseLoginResult, so both names accept the same raw JSON reply.
     */
    public static void handleLoginResult(Context context, String data) {
        parseLoginResult(context,data);
    }

    /**
     * Maps the server code onto the SDK's own codes: server 1 becomes 0 (success) for callers, -22
     * triggers Dy.reInit with no login callback at all, and any other value, or any JSONException
     * such as a missing "uid" or "token", is reported as 1.
     */
    public static void parseLoginResult(Context context, String data) {
        DysdkResBean res = new DysdkResBean();
        try {
            JSONObject dataJson = new JSONObject(data);
            int code = dataJson.getInt("code");
            if (code == 1) {
                DysdkUserInfoBean userInfoBean = new DysdkUserInfoBean();
                JSONObject userJson = dataJson.getJSONObject("userInfo");
                userInfoBean.setUid(userJson.getInt("uid"));
                userInfoBean.setUname(userJson.getString("uname"));
                userInfoBean.setGameId(userJson.getInt("gid"));
                userInfoBean.setBindPhone(userJson.getString("bind_phone"));
                userInfoBean.setFcm(userJson.getInt("fcm"));
                // Only user_pi is optional and defaults to an empty string; every other user field
                // is read with a throwing getter.
                userInfoBean.setPi(userJson.optString("user_pi",""));
                Dy.info.setUserInfo(userInfoBean);

                DysdkTokenInfoBean tokenInfoBean = new DysdkTokenInfoBean();
                JSONObject tokenJson = dataJson.getJSONObject("tokenInfo");
                tokenInfoBean.setToken(tokenJson.getString("token"));
                tokenInfoBean.setTime(tokenJson.getInt("time"));
                tokenInfoBean.setUid(tokenJson.getInt("uid"));
                tokenInfoBean.setOutTime(tokenJson.getInt("out_time"));
                // The token's gid is copied from Dy.gameId, set by initData, not read from the
                // reply.
                tokenInfoBean.setGid(Dy.gameId);
                Dy.info.setTokenInfo(tokenInfoBean);
                // User info is stored before this point, so if tokenInfo or result is missing,
                // Dy.info already holds the new user while the callback reports failure.
                JSONObject result = dataJson.getJSONObject("result");
                String user = result.optString("user","");
                String pwd = result.optString("pwd","");
                // Credentials are saved only when both user and pwd are non-empty; "result" itself
                // must still be an object or parsing fails.
                if (!"".equals(user) && !"".equals(pwd)) {
                    Dy.saveAccount(context,user,pwd);
                }

                res.setCode(0);
                res.setMsg("登陆成功");
                Dy.handleLoginResult("login",res);
                // Status is checked before being overwritten with 1, so the registration listener
                // fires only when this login followed the registration flow (status 3).
                if (Dy.status == 3) {
                    Dy.regListener.callback();
                }
                // Status 1 makes the next login() call show the auto-login screen.
                Dy.status = 1;
            } else if (code == -22) {
                Dy.reInit(context);
            } else {
                res.setCode(1);
                // The server's "result" value becomes the failure message; if it is absent the
                // catch block reports the generic parse failure instead.
                res.setMsg(dataJson.getString("result"));
                Dy.handleLoginResult("login",res);
            }
        } catch (JSONException e) {
            res.setCode(1);
            res.setMsg("解析数据失败");
            Dy.handleLoginResult("login",res);
            e.printStackTrace();
        }
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static Dysdk getInstance() {
        if (instance == null) {
            synchronized (Dysdk.class) {
                if (instance == null) {
                    instance = new Dysdk();
                }
            }
        }

        return instance;
    }

    /**
     * This setter and the three after it write into Dy statics, so they take effect whichever
     * Dysdk instance they are called on.
     */
    public void setLogoutcallback(DysdkLogoutListener logoutListener) {
        Dy.logoutListener = logoutListener;
    }

    public void setRegcallback(DysdkRegListener regListener) {
        Dy.regListener = regListener;
    }

    public void setOaid(String oaid) {
        Dy.oaid = oaid;
    }

    /**
     * Only ever sets the flag to true; nothing in this class sets it back to false.
     */
    public void setShanYan() {
        Dy.usePwdReg = true;
    }

    /**
     * appid is stored as Dy.gameId and gid as Dy.tgId; Dy.gameId is later copied into each token
     * at login, so this must run before logging in.
     */
    public void initData(int appid,int gid,String game_name,String vip) {
        Dy.gameId = appid;
        Dy.tgId = gid;
        Dy.gameName = game_name;
        Dy.channelType = vip;
    }

    /**
     * The listener is stored before the initialized check, so even a repeat call replaces the
     * callback and gets an immediate code 0. On first use, the READ_PHONE_STATE check is limited
     * to API 23 to 28, storage is checked on API 23 and above, and the flags readImei and
     * useAccountStore record the current grants.
     */
    public void initSdk(final Activity context, DysdkCallbackListener initListener) {
        DysdkResBean res = new DysdkResBean();
        Dy.initCallback = initListener;
        if (Dy.initialized) {
            res.setCode(0);
            res.setMsg("初始化成功");
            Dy.initCallback.callback(res);
        } else {
            // This is the manager that pay, showFcm and the login dialogs later use, which is why
            // initSdk must come first.
            Dy.fragmentManager = context.getFragmentManager();
            final Context applicationContext = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissions = new ArrayList<>();
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    int permissionStatus = applicationContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.READ_PHONE_STATE);
                    }
                    // On API 29 and above this branch is skipped and readImei keeps whatever value
                    // it already had.
                    Dy.readImei = permissionStatus == PackageManager.PERMISSION_GRANTED;
                }

                int storagePermissionStatus = applicationContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (storagePermissionStatus != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                Dy.useAccountStore = storagePermissionStatus == PackageManager.PERMISSION_GRANTED;
                // When a permission is missing and a request is made, Dy.initSdk is deferred to
                // dysdkPermissionsResult with request code 85; every other path initializes
                // immediately.
                if (permissions.size() > 0) {
                    String[] toRequester = permissions.toArray(new String[]{});
                    long now = System.currentTimeMillis();
                    long last = GdInit.sharedPreferences.getLong("request_permission_time", 0L);
                    Bundle meta = GdInit.getApplicationMataData(applicationContext);
                    // Without meta-data the interval is 0 and requesting is on, so the dialog
                    // shows whenever any time has passed. With 24 hours and a last request 10
                    // hours ago, 36,000,000 ms is not greater than 86,400,000 ms, so no dialog is
                    // shown and init continues without the permissions. The long cast keeps large
                    // intervals from overflowing: 600 hours is 2,160,000,000 ms, past the int
                    // maximum.
                    int interval = meta.getInt("requestPermissionIntervalHour", 0);
                    boolean needRequest = meta.getBoolean("isRequestPermission", true);
                    // Ask again only once the configured number of hours has passed
                    if (now - last > (long) interval * 60L * 60L * 1000L && needRequest) {
                        context.requestPermissions(toRequester, 85);
                        // The time is saved when the dialog is requested, so the interval counts
                        // from the last prompt regardless of the user's answer.
                        GdInit.sharedPreferences.edit().putLong("request_permission_time", now).apply();
                    } else {
                        Dy.initSdk(applicationContext);
                    }
                } else {
                    Dy.initSdk(applicationContext);
                }
            } else {
                Dy.initSdk(applicationContext);
            }
        }
    }

    /**
     * The listener is parked in the shared CallbackHolder, replacing any previous one, and the
     * screen is chosen by showPhoneLogin first and then by Dy.status: 1 auto-login, 2 normal
     * login, 3 registration.
     */
    public void login(DysdkCallbackListener loginListener) {
        CallbackHolder.listener = loginListener;
        if (Dy.showPhoneLogin) {
            Dy.startLogin(true);
        } else {
            int loginStatus =  Dy.status;
            if (loginStatus == 1) {
                Dy.showAutoLogin();
            } else if (loginStatus == 2) {
                Dy.startLogin(false);
            } else {
                // Any other status, such as before initialization sets one, returns without
                // showing a screen or calling the listener.
                if (loginStatus != 3) return;
                Dy.showReg(1);
            }
        }
    }

    /**
     * The host must forward its permission results here; codes 85 to 88 match the requests for
     * initialization, saving the account screenshot, calling support and saving the public
     * account.
     */
    public void dysdkPermissionsResult(final Activity activity,int requestCode,String[] permissions,int[] grantResults) {
        int i;
        if (requestCode == 85) {
            for(i = 0; i < permissions.length; ++i) {
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    Dy.readImei = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                    // A rationale is only offered for a permission that was not granted, so this
                    // keeps the flag false after a plain denial.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                        Dy.readImei = false;
                    }
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Dy.useAccountStore = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                        Dy.useAccountStore = false;
                    }
                }
            }

            // Initialization continues whatever the user answered; a denial only leaves the
            // related flag false.
            Dy.initSdk(activity);
        }

        if (requestCode == 86) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Dy.accountBitmap != null) {
                    Dy.saveAccountImage(activity);
                }
            } else {
                // The pending screenshot is dropped on denial, so nothing remains to be saved
                // afterwards.
                Dy.accountBitmap = null;
                Dy.showToast(activity,"由于没有授权，账号截图保存失败");
            }
        }

        if (requestCode == 87) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Dy.callKefu(activity);
            } else {
                Dy.showToast(activity,"需要权限才能拨打电话");
            }
        }

        if (requestCode == 88) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PublicAccountHelper.savePublicAccount(activity);
            } else {
                Dy.showToast(activity,"由于没有授权，公众号保存失败");
            }
        }

    }

    /**
     * Verifies a third-party login by posting platform, open id and access token to the "gdt"
     * endpoint, then reuses the normal login parsing on success. The listener is stored before the
     * request so the parsed result reaches it.
     */
    public void checkGdt(final Context context,int loginType,String openId,String accesstoken,DysdkCallbackListener loginListener) {
        String data = "&type=login&platform=" + loginType + "&open_id=" + Dy.encodeParam(openId) + "&access_token=" + Dy.encodeParam(accesstoken);
        CallbackHolder.listener = loginListener;
        DysdkHttpHelper.getInstance().post("gdt",data, new DysdkHttpCallbackListener() {
            public void callback(DysdkHttpBean http) {
                // Only the HTTP layer's code is checked here; the server's own code inside the
                // body is still interpreted by parseLoginResult.
                if (http.getCode() == 0) {
                    Dysdk.handleLoginResult(context,http.getReturnData());
                } else {
                    DysdkResBean res = new DysdkResBean();
                    res.setCode(1);
                    res.setMsg("验证失败");
                    Dy.handleLoginResult("login",res);
                }
            }
        });
    }

    /**
     * Builds a floating view that opens the given URL; 0x60FFFFFF is white at alpha 96 of 255,
     * about 38 percent opacity.
     */
    public void creatFloatView(Activity activity ,String url) {
        new FloatingViewKit.Builder().setActivity(activity)
                .setColor(0x60FFFFFF).setMode(1)
                .setIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.dysdk_xyx))
                .setUrl(url).build();
    }

    /**
     * The item list is filled only while empty, so later calls reuse the first items even if the
     * sign status changed; the menu itself is rebuilt on every call.
     */
    public void creatIcon(Activity activity) {
        int signStatus = Dy.info.getIs_sign();

        // Example: signStatus 2 and two server entries give "账号", "客服", "充值" and then the two
        // server items, five in all.
        if (Dy.floatItems.isEmpty()) {
            String[] titles = new String[]{"账号", "客服"};
            int index = 0;
            String[] icons = new String[]{"\ue75d", "\ue604"};
            for (int i = 0; i < titles.length; i++) {
                FloatItem item = new FloatItem(titles[i], 0x99000000, 0x99000000, icons[i],"0");
                Dy.floatItems.add(item);
            }
            if (signStatus == 1) {
                Dy.floatItems.add(new FloatItem("签到", 0x99000000, 0x99000000, "\uea18", "0"));
            } else if (signStatus == 2) {
                Dy.floatItems.add(new FloatItem("充值", 0x99000000, 0x99000000, "\uea18", "0"));
            }
            // Each server entry needs "title" and "icon"; a missing one throws, ending the loop
            // but keeping the items already added.
            if (Dy.info.getXzs() != null && Dy.info.getXzs().length() > 0) {
                try {
                    JSONArray xzs = Dy.info.getXzs();
                    while (index < xzs.length()) {
                        JSONObject jsonObject = new JSONObject(xzs.get(index).toString());
                        String itemName = jsonObject.getString("title");
                        String itemUrl = jsonObject.optString("url", "");
                        FloatItem item = new FloatItem(itemName, 0x99000000, 0x99000000, jsonObject.getString("icon"), "0", itemUrl);
                        Dy.floatItems.add(item);
                        // The share item's URL is also kept in Dy.sdkChannel.
                        if ("分享".equals(itemName)) {
                            Dy.sdkChannel = itemUrl;
                        }
                        index++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The old menu is dismissed before a new one is built, so repeat calls never leave two
        // menus on screen.
        FloatingMenu oldMenu = Dy.floatingMenu;
        if (oldMenu != null){
            oldMenu.dismiss();
            Dy.floatingMenu = null;
        }

        FloatingMenu newMenu = new FloatingMenu.Builder()
                .setContext(activity)
                .setLogo(BitmapFactory.decodeResource(activity.getResources(), R.drawable.dysdk_dylogo))
                .setShowLogo(true)
                .setColor(0x60FFFFFF)
                .setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.dysdk_float_black_bg, null))
                .setMode(1)
                .setAutoHide(true).
                build(new DysdkFloatingMenuView.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position, String title, final String extra, int x, int y, String url) {
                        if ("账号".equals(title)) {
                            Dy.showUserCenter();
                        } else if ("客服".equals(title)) {
                            Dy.showKefu();
                        } else if ("签到".equals(title)) {
                            Dy.openSignPage();
                        } else if ("充值".equals(title)) {
                            Dy.showPtbPay();
                        } else if ("盒子".equals(title)) {
                            Dy.openGameCenterShare(activity);
                        } else if ("试炼".equals(title)) {
                            Dy.openWebLandscape(activity,extra);
                        } else if ("分享".equals(title)) {
                            Dy.showEvent(extra);
                        } else if ("红包".equals(title)) {
                            Dy.openTowerDetail(activity);
                        } else if (!TextUtils.isEmpty(extra) && !TextUtils.isEmpty(url)) {
                            Dy.showActivityWebView(url,true,extra,1,x,y,1,1,null,false);
                        }
                    }

                    @Override
                    public void onMenuClosed() {

                    }
                });

        Dy.floatingMenu = newMenu;
        // The badge goes on whichever of the two items was added for the same sign status.
        if (signStatus == 1) {
            newMenu.setBadge("签到", "1");
        } else if (signStatus == 2) {
            newMenu.setBadge("充值", "1");
        }
    }

    /**
     * Type 6 goes only to the level report and sends nothing to "gamelog"; every other type
     * updates tower state and posts without a callback. This needs user info in Dy.info, which a
     * successful login sets.
     */
    public void gameLog(Activity activity,DysdkReportingLogBean logbean) {
        Dy.checkTowerState(activity,logbean);
        if (logbean.getType() == 6) {
            Dy.onLevelReport(logbean);
        } else {
            Dy.updateTowerState(logbean);
            String params = "&type=" + logbean.getType() + "&server_id=" + Dy.encodeParam(logbean.getServerId()) + "&player_id=" + Dy.encodeParam(logbean.getPlayerId()) + "&player_name=" + Dy.encodeParam(logbean.getPlayerName()) + "&data=" + Dy.encodeParam(logbean.getData());
            String userParams = params + "&uid=" + Dy.info.getUserInfo().getUid() + "&pi=" + Dy.info.getUserInfo().getPi();
            long time = new Date().getTime();
            // The signature hashes uid, server id, the millisecond time and a fixed salt joined as
            // one string, and the same time is sent, so the server can rebuild it; uid 7, server
            // "s1" and time 5000 hash "7s15000" followed by the salt.
            String signedParams = userParams + "&sign=" + Dy.md5(Dy.info.getUserInfo().getUid() + logbean.getServerId() + time + "YOUR_SIGN_SALT") + "&time=" + time;
            DysdkHttpHelper.getInstance().post("gamelog",signedParams,null);
        }
    }

    /**
     * The pay info is replaced even when canShow refuses the dialog.
     */
    public void pay(DysdkPayInfoBean payinfo) {
        Dy.payInfo = payinfo;
        DialogFragment payDialogFragment = new PayDialogFragment();
        if (Dy.canShow("dysdk_pay_fragment")) {
            payDialogFragment.show(Dy.fragmentManager,"dysdk_pay_fragment");
        }
    }

    /**
     * The result listener is installed only when the dialog is shown, replacing any previous one;
     * a code of 1 opens an alert that cannot be cancelled and forces logout and restart.
     */
    public void showFcm(final Activity activity) {
        DialogFragment fcmDialogFragment = new FcmDialogFragment();
        if (Dy.canShow("dysdk_fcm_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putInt("close_show",1);
            fcmDialogFragment.setArguments(bundle);
            fcmDialogFragment.show(Dy.fragmentManager,"dysdk_fcm_fragment");
            FcmListenerHolder.listener = new FcmListener() {
                @Override
                public void onResult(int code, String errorcode, String errorstr) {
                    if (code == 1) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setTitle("防沉迷提示");
                        alert.setMessage("认证成功需要重新登录游戏！");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout(new DysdkCallbackListener() {
                                    @Override
                                    public void callback(DysdkResBean res) {
                                        // Runs whether or not logout succeeded, and requires a
                                        // listener set through setLogoutcallback beforehand.
                                        Dy.logoutListener.callback();
                                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                                        if (intent != null) {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            activity.startActivity(intent);
                                        }
                                        // The process is killed right after queuing the launch
                                        // intent, so the game starts again in a new process.
                                        Process.killProcess(Process.myPid());
                                    }
                                });
                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                }
            };
        }
    }

    /**
     * skipAutoLogin stays true even if the request fails, but status becomes 2 only on success,
     * making the next login show the normal login screen.
     */
    public void logout(DysdkCallbackListener logout) {
        Dy.skipAutoLogin = true;
        DysdkHttpHelper.getInstance().post("logout","", new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean res) {
                DysdkResBean resBean = new DysdkResBean();
                if (res.getCode() == 0) {
                    Dy.status = 2;
                    resBean.setCode(0);
                    resBean.setMsg("成功退出当前登陆");
                } else {
                    resBean.setCode(1);
                    resBean.setMsg("退出失败");
                }
                logout.callback(resBean);
            }
        });
    }

    public DysdkInfoBean getDysdkInfos() {
        return Dy.info;
    }

    /**
     * Does nothing before initialization has completed.
     */
    public void saveCookie() {
        if (Dy.initialized) {
            DysdkHttpHelper.getInstance().saveCookie();
        }
    }

    public void showToast(Context context,String text) {
        Dy.showToast(context,text);
    }

    /**
     * Only the singleton, the fragments, the menu and the initialized flag are reset; login
     * status, user info and callbacks remain in Dy.
     */
    public void quit() {
        instance = null;
        if (Dy.fragmentManager != null) {
            Dy.dismissLoginFragments();
            Dy.fragmentManager = null;
        }
        FloatingMenu menu = Dy.floatingMenu;
        if (menu != null) {
            menu.dismiss();
            Dy.floatingMenu = null;
        }

        Dy.initialized = false;
    }

}
