/*
 * Static entry point of an Android game SDK: every member is static, and the shared objects (info,
 * prefs, loginPrefs, accountDao, accountStore) are created in initComponents, so initSdk must run
 * before the login, tower or dialog helpers. initSdk gathers device identifiers into a form-style
 * post string, posts "init" and reports through initCallback. login and startLogin pick a saved
 * account or open a login or registration dialog; parseLoginData stores the user and token beans
 * and saves the credentials. handleLoginResult then either shows the FCM dialog or goes straight
 * to onLoginSuccess, which calls CallbackHolder.listener. Every dialog goes through
 * fragmentManager and canShow, so fragmentManager must be assigned first, and only one fragment
 * per tag is shown at a time unless a force flag is passed.
 */
package com.galdario.dysdk;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.galdario.dysdk.activity.DysdkTowerDetailActivity;
import com.galdario.dysdk.activity.DysdkWebLandscapeActivity;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkInfoBean;
import com.galdario.dysdk.modle.DysdkPayInfoBean;
import com.galdario.dysdk.modle.DysdkReportingLogBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.modle.DysdkResultBean;
import com.galdario.dysdk.modle.DysdkTokenInfoBean;
import com.galdario.dysdk.modle.DysdkUserInfoBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;
import com.galdario.dysdk.utils.DysdkLogoutListener;
import com.galdario.dysdk.utils.DysdkRegListener;
import com.soldetix.init.GdInit;
import com.soldetix.init.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountDao;
import unnamed.WebViewFragment;
import unnamed.AccountStore;
import unnamed.FloatItem;
import unnamed.FloatingMenu;
import unnamed.KefuInfo;
import unnamed.ConfirmDialogFragment;
import unnamed.DysdkResponseBean;
import unnamed.AutoLoginDialogFragment;
import unnamed.TowerFloorBean;
import unnamed.AccountLoginDialogFragment;
import unnamed.TowerStateBean;
import unnamed.BindPhoneFragment;
import unnamed.ConfirmListener;
import unnamed.FcmDialogFragment;
import unnamed.ApkUpdater;
import unnamed.KefuFragment;
import unnamed.CallbackHolder;
import unnamed.LoadingDialogFragment;
import unnamed.LoginDialogFragment;
import unnamed.NetworkUtils;
import unnamed.FcmListener;
import unnamed.FcmListenerHolder;
import unnamed.PrefsHelper;
import unnamed.PhoneRegDialog;
import unnamed.ToastUtil;
import unnamed.RegFragment;
import unnamed.RedPacketFragment;
import unnamed.UserFragment;
import unnamed.PtbPayFragment;

/**
 * Holds SDK state in static fields shared by the HTTP callbacks, the dialogs and the download
 * receiver, so every caller sees and changes the same values.
 */
public class Dy {
    public static String extraString;
    /**
     * Receives the result of initSdk; every path of its response handler calls it without a null
     * check, so it must be set before initSdk is called.
     */
    public static DysdkCallbackListener initCallback;
    public static String gameName;
    /**
     * Row-based account storage; it is the active store when useAccountStore is false, and
     * otherwise only the source that refreshAccounts moves old rows out of.
     */
    public static AccountDao accountDao;
    public static String downloadPath;
    /**
     * Account storage used when useAccountStore is true; it is read by refreshAccounts and written
     * by saveAccount and removeAccount.
     */
    public static AccountStore accountStore;
    public static DysdkPayInfoBean payInfo;
    public static DysdkLogoutListener logoutListener;
    public static DysdkRegListener regListener;
    /**
     * Central bean holding device ids, post data, user, token, kefu and tower data; it is replaced
     * by a new instance on every initComponents call, and most methods here dereference it
     * directly.
     */
    public static DysdkInfoBean info;
    public static PrefsHelper prefs;
    /**
     * Status from the init response: 3 stores a temporary user and runs the share check, and 2
     * combined with the "yyb" channel type stores a temporary user name and password.
     */
    public static int status;
    public static String tempString;
    /**
     * Used by every show, dismiss and canShow call in this class; it must be assigned before any
     * dialog is requested, or canShow throws.
     */
    public static FragmentManager fragmentManager;
    /**
     * Image consumed by saveAccountImage, which recycles it and sets it to null only after a
     * successful save, so a failed save can be retried.
     */
    public static Bitmap accountBitmap;
    /**
     * The tower code runs only when this equals 75: resetTowerState, requestTowerState and
     * updateTowerState all check it.
     */
    public static int gameId;
    /**
     * Sent as tgid in the post data and used as the suffix of the cached channel-data key,
     * "my_channel_data_" plus this value.
     */
    public static int tgId;
    /**
     * Dereferenced without null checks by onLevelReport, requestTowerState and queryPayResult, so
     * it must be set before tower or pay results arrive.
     */
    public static FloatingMenu floatingMenu;
    /**
     * The "GdsdkLoginInfo" preferences, holding the first-launch flag, the last user name, the
     * cached channel data and the tower home flag.
     */
    public static SharedPreferences loginPrefs;
    /**
     * Copy of the first-launch flag taken when initSdk starts; the init callback reads it to
     * decide whether to clear the stored flag.
     */
    public static boolean isFirst;
    /**
     * User names in the same order as accounts; refreshAccounts clears and rebuilds it each time.
     */
    public static List<String> userNames = new ArrayList<>();

    /**
     * Directory path built from the external storage root; it ends with a separator and is created
     * by createSoldetixDir when useAccountStore is true.
     */
    public static String soldetixDir = String.valueOf(Environment.getExternalStorageDirectory()) + File.separator + "Soldetix" + File.separator;
    /**
     * Saved accounts, where getMessage is the user name, getData the password and getCode the row
     * id; index 0 is the default account for login and startLogin.
     */
    public static List<DysdkResponseBean> accounts = new ArrayList<>();
    /**
     * Once set true by checkShareTask it is never cleared here, and later checks skip the scan and
     * only persist the flag again.
     */
    public static boolean isShare = false;
    public static boolean extraFlag = false;
    /**
     * Chooses between accountStore and accountDao in refreshAccounts, saveAccount and
     * removeAccount, and also turns on directory creation and the move of old rows.
     */
    public static boolean useAccountStore = true;
    /**
     * Temporary password taken from the init response for the "yyb" channel when the status is 2.
     */
    public static String tmpPwd = "";
    public static String channelType = "";
    /**
     * Items for the floating menu; showActivity, onLevelReport and requestTowerState append to it,
     * and nothing in this class removes entries.
     */
    public static ArrayList<FloatItem> floatItems = new ArrayList<>();
    public static boolean usePwdReg = false;
    public static String lastAction = "";
    /**
     * When true, startLogin ignores saved accounts and goes straight to the phone or login dialog.
     */
    public static boolean skipAutoLogin = false;
    public static boolean showPhoneLogin = false;
    /**
     * Set true when initSdk starts and reset to false on every failing init path; login only shows
     * a toast when it is false and still goes on.
     */
    public static boolean initialized = false;
    /**
     * When false, initImei skips the telephony lookup and leaves the IMEI empty unless one is
     * already cached.
     */
    public static boolean readImei = true;
    public static String oaid = "";
    /**
     * channelId, towerChannelId and agentId are used directly by getChannelData only when all
     * three are above zero; otherwise the cached or asset-based channel data is used.
     */
    public static int channelId = 0;
    public static int towerChannelId = 0;
    public static int agentId = 0;
    public static String address = "";
    public static String position = "";
    /**
     * Sent as lpermission in the post data together with address, position and oaid;
     * refreshPostData reads them each time it builds the string.
     */
    public static int locationPermission = 0;
    /**
     * Event descriptors appended from each successful init response; showEvent searches them by
     * event_url.
     */
    public static final JSONArray events = new JSONArray();
    /**
     * Guard that limits queryActivity to one request per process; it is set before the request, so
     * a failed query is not retried.
     */
    public static boolean activityQueried = false;
    /**
     * Set the first time showTowerHome runs from a level report, so report-driven tower home
     * dialogs appear at most once until resetTowerState.
     */
    public static boolean towerHomeShown = false;
    public static boolean redPacketAdded = false;
    /**
     * Turned on by certain tower responses and off by a successful one; checkTowerState sends a
     * new request only while it is true.
     */
    public static boolean needTowerState = false;
    /**
     * The first onLevelReport only sets this; later reports may show the tower home dialog.
     */
    public static boolean towerReported = false;
    public static String cookie;
    public static boolean dialogsBlocked = false;
    public static String sdkChannel = "";

    /**
     * Stores the flag and returns it.
     */
    public static boolean setNeedTowerState(boolean value) {
        needTowerState = value;
        return value;
    }

    public static boolean setRedPacketAdded(boolean value) {
        redPacketAdded = value;
        return value;
    }

    public static int getChannelId() {
        return channelId;
    }

    public static int getTowerChannelId() {
        return towerChannelId;
    }

    /**
     * Called from the init callback after a status 3 result so the share flag is updated there.
     */
    public static void runShareCheck() {
        checkShareTask();
    }

    /**
     * Opens the same dialog class as showPhoneReg under a different tag, so both can be open at
     * once and dismissLoginFragments closes either; closeShow is passed as close_show.
     */
    public static void showPhoneRegNew(int closeShow) {
        DialogFragment fragment = new PhoneRegDialog();
        // The dialog object is always built, but it is shown only if no fragment with this tag
        // exists, so repeated calls do not stack copies.
        if (canShow("dysdk_phone_reg_new_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putInt("close_show", closeShow);
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "dysdk_phone_reg_new_fragment");
        }
    }

    /**
     * Runs only when status is 3: it looks through info's xzs array for an entry whose title
     * equals a fixed string and, if found or already known, writes isShare true into prefs and
     * saves.
     */
    public static void checkShareTask() {
        if (status != 3) {
            return;
        }
        if (!isShare && info.getXzs() != null && info.getXzs().length() > 0) {
            try {
                JSONArray xzs = info.getXzs();
                for (int index = 0; index < xzs.length(); index++) {
                    // Each entry is parsed from its string form; an entry without a title throws,
                    // which ends the scan and leaves isShare as it was for the remaining entries.
                    if (new JSONObject(xzs.get(index).toString()).getString("title").equals("\u5206\u4eab")) {
                        isShare = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Nothing is written when no matching entry was found, so a stored true value from an
        // earlier run stays untouched.
        if (!isShare) {
            return;
        }
        prefs.put("isShare", Boolean.TRUE);
        prefs.save();
    }

    /**
     * Closes every open login, registration, pay and password dialog by tag; each tagged fragment
     * is cast to DialogFragment, so any fragment under these tags must be one.
     */
    public static void dismissLoginFragments() {
        String[] tags = {"dysdk_login_fragment", "dysdk_reg_fragment", "dysdk_phone_reg_fragment", "dysdk_pay_fragment",
                "dysdk_bind_phone_fragment", "dysdk_pay_setpwd_fragment", "dysdk_getpwd_fragment",
                "dysdk_verigication_code_fragment", "dysdk_phone_reg_new_fragment", "dysdk_auto_login_new_fragment"};
        for (int index = 0; index < tags.length; index++) {
            String tag = tags[index];
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    /**
     * Closes the two pay dialogs; queryPayResult calls it before it looks at the response, so the
     * dialogs close on success and on failure alike.
     */
    public static void dismissPayFragments() {
        String[] tags = {"dysdk_pay_fragment", "dysdk_ptb_pay_fragment"};
        for (int index = 0; index < tags.length; index++) {
            String tag = tags[index];
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    /**
     * Creates fresh info, prefs, accountDao and accountStore objects and fills info with device
     * data; the order matters because refreshPostData reads the IMEI and Android ID set just
     * before it, and initAgent reads gameName.
     */
    public static void initComponents(Context context) {
        info = new DysdkInfoBean();
        prefs = new PrefsHelper(context);
        accountDao = new AccountDao(context);
        accountStore = new AccountStore();
        int sdkInt = Build.VERSION.SDK_INT;
        // The telephony IMEI is read only from API 23 through API 28; outside that range info
        // keeps the IMEI value its constructor gives it.
        if (sdkInt >= Build.VERSION_CODES.M && sdkInt <= Build.VERSION_CODES.P) {
            initImei(context);
        }
        initAndroidId(context);
        // This runs before loginPrefs is assigned below, which is why getChannelData creates
        // loginPrefs itself when it is still null.
        refreshPostData(context);
        initAgent(context);
        setOrientation(context);
        setDisplayMetrics(context);
        loginPrefs = context.getSharedPreferences("GdsdkLoginInfo", Context.MODE_PRIVATE);
        // The phone-login option comes from the application metadata key isShowPhoneLogin and
        // defaults to false.
        showPhoneLogin = GdInit.getApplicationMataData(context).getBoolean("isShowPhoneLogin", false);
    }

    /**
     * Marks the SDK initialized, builds the components and account list, and posts "init"
     * asynchronously; the callback fills info from the response and reports success or failure
     * through initCallback.
     */
    public static void initSdk(final Context context) {
        initialized = true;
        if (useAccountStore) {
            createSoldetixDir();
        }
        initComponents(context);
        refreshAccounts(context);
        // The key is spelled "isFrist" here and in the callback, and both must match. It defaults
        // to true, so a new install sends &first=1 until a successful response clears it.
        final boolean first = loginPrefs.getBoolean("isFrist", true);
        isFirst = first;
        String params = "";
        if (first) {
            params = "&first=1";
        } else if ("".equals(prefs.getString("gdsdk_tmp_user", ""))) {
            loginPrefs.edit().putString("dysdk_shanyan", "out").apply();
        }
        DysdkHttpHelper.getInstance().post("init", params, new DysdkHttpCallbackListener() {

            @Override
            public void callback(DysdkHttpBean response) {
                DysdkResBean resBean = new DysdkResBean();
                // A non-zero transport code fails at once with the transport's message; from here
                // on, parsing errors and code values other than 1 also end in failure and reset
                // initialized.
                if (response.getCode() == 0) {
                    try {
                        JSONObject object = new JSONObject(response.getReturnData());
                        // optInt defaults to 0, so a missing code counts as a failure instead of
                        // throwing.
                        if (object.optInt("code", 0) == 1) {
                            if (Dy.isFirst) {
                                // The first-launch flag is cleared only after a successful
                                // response, so a failed first init is retried with &first=1 on the
                                // next launch.
                                Dy.loginPrefs.edit().putBoolean("isFrist", false).apply();
                            }
                            JSONObject result = object.optJSONObject("result");
                            if (result != null) {
                                KefuInfo kefuInfo = new KefuInfo();
                                // kefu and its qq, tel and gzh fields are read with throwing
                                // getters, so a response missing any of them goes to the
                                // JSONException branch and init fails.
                                JSONObject kefu = result.getJSONObject("kefu");
                                kefuInfo.setQq(kefu.getString("qq"));
                                kefuInfo.setTel(kefu.getString("tel"));
                                kefuInfo.setGzh(kefu.getString("gzh"));
                                Dy.info.setKefuInfo(kefuInfo);
                                if (result.optJSONArray("xzs") != null) {
                                    Dy.info.setXzs(result.getJSONArray("xzs"));
                                }
                                JSONArray eventArray = result.optJSONArray("events");
                                // The null check in the loop condition handles a response without
                                // events; entries that are not objects make getJSONObject throw
                                // and fail init.
                                for (int index = 0; eventArray != null && index < eventArray.length(); index++) {
                                    Dy.events.put(eventArray.getJSONObject(index));
                                }
                                // need_bind, need_fcm and status are required integers, while the
                                // other flags default to 0 or an empty string when absent.
                                Dy.info.setNeedBind(result.getInt("need_bind"));
                                Dy.info.setNeedFcm(result.getInt("need_fcm"));
                                Dy.info.setIs_ptb(result.optInt("is_ptb", 0));
                                Dy.info.setIs_sign(result.optInt("is_sign", 0));
                                Dy.info.setSdk_tips(result.optString("sdk_tips", ""));
                                Dy.info.setYybCutoverLogin(result.optInt("yyb_cutover_login", 0));
                                Dy.info.setYybCutoverPay(result.optInt("yyb_cutover_pay", 0));
                                Dy.status = result.getInt("status");
                                // first is the value captured when initSdk started, so the device
                                // id, channel ids and temporary account from the response are
                                // applied only on a first launch.
                                if (first) {
                                    // A server-issued device id is stored only when no IMEI is
                                    // cached yet, so a locally read IMEI is never replaced.
                                    if ("".equals(Dy.prefs.getString("my_imei_data", ""))) {
                                        String did = result.optString("did", "");
                                        if (!"".equals(did)) {
                                            Dy.prefs.put("my_imei_data", did);
                                            Dy.info.setImeiId(did);
                                        }
                                    }
                                    Dy.setChannelId(result.optInt("cid", 0));
                                    Dy.setTowerChannelId(result.optInt("tcid", 0));
                                    Dy.agentId = result.optInt("aid", 0);
                                    // The channel triple is persisted only when all three ids are
                                    // above 1; for example cid 5, tcid 3 and aid 2 are stored as
                                    // "5_3_2", while cid 1 leaves the cache unwritten even though
                                    // the static fields were updated.
                                    if (Dy.getChannelId() > 1 && Dy.getTowerChannelId() > 1 && Dy.agentId > 1) {
                                        Dy.loginPrefs.edit()
                                                .putString("my_channel_data_" + Dy.tgId,
                                                        Dy.getChannelId() + "_" + Dy.getTowerChannelId() + "_" + Dy.agentId).apply();
                                    }
                                    // Status 3 stores "user@@@@pwd", which showReg later splits on
                                    // "@@@@"; with status 2 only the "yyb" channel type stores the
                                    // user name and temporary password.
                                    int currentStatus = Dy.status;
                                    if (currentStatus == 3) {
                                        String user = result.optString("user", "");
                                        String pwd = result.optString("pwd", "");
                                        if (!"".equals(user) && !"".equals(pwd)) {
                                            Dy.prefs.put("gdsdk_tmp_user", user + "@@@@" + pwd);
                                        }
                                        Dy.runShareCheck();
                                    } else if (currentStatus == 2 && "yyb".equals(Dy.channelType)) {
                                        String user = result.optString("user", "");
                                        if (!"".equals(user)) {
                                            Dy.prefs.put("gdgdtsdk_tmp_user", user);
                                        }
                                        String tmpPassword = result.optString("tmppwd", "");
                                        if (!"".equals(tmpPassword)) {
                                            Dy.tmpPwd = tmpPassword;
                                        }
                                    }
                                    // The post data is rebuilt after the channel ids change so
                                    // later requests carry the server-assigned ids, and prefs.save
                                    // runs once after all the puts in this block.
                                    Dy.reloadPostData(context);
                                    Dy.prefs.save();
                                }
                                // The upgrade check runs after every successful init, not only on
                                // first launch.
                                Dy.checkUpgradeOnStart(context);
                                resBean.setCode(0);
                                resBean.setMsg("\u521d\u59cb\u5316\u6210\u529f");
                            } else {
                                Dy.initialized = false;
                                resBean.setCode(1);
                                resBean.setMsg("\u89e3\u6790\u6570\u636e\u5931\u8d25");
                            }
                        } else {
                            Dy.initialized = false;
                            resBean.setCode(1);
                            resBean.setMsg("\u521d\u59cb\u5316\u5931\u8d25");
                        }
                        // A single callback covers both success and the non-exception failures;
                        // the catch block makes its own call, so each response produces exactly
                        // one callback.
                        Dy.initCallback.callback(resBean);
                    } catch (JSONException e) {
                        Dy.initialized = false;
                        resBean.setCode(1);
                        resBean.setMsg("\u521d\u59cb\u5316\u5931\u8d25");
                        Dy.initCallback.callback(resBean);
                        e.printStackTrace();
                    }
                } else {
                    Dy.initialized = false;
                    resBean.setCode(1);
                    resBean.setMsg(response.getMsg());
                    Dy.initCallback.callback(resBean);
                }
            }
        });
    }

    /**
     * mkdirs also creates missing parent directories; a failure only prints a message and nothing
     * is thrown.
     */
    public static void createSoldetixDir() {
        File file = new File(soldetixDir);
        if (!file.exists() && !file.mkdirs()) {
            System.out.println("\u521b\u5efa\u76ee\u5f55\u5931\u8d25");
        }
    }

    /**
     * Maps the current configuration to info's orientation code: landscape is 1, portrait is 2 and
     * anything else is 0.
     */
    public static void setOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            info.setOri(1);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            info.setOri(2);
        } else {
            info.setOri(0);
        }
    }

    /**
     * For game 75 only, clears the tower flags and both tower beans, so hasTowerInfo is false
     * until a new tower state response arrives.
     */
    public static void resetTowerState() {
        if (gameId == 75) {
            towerHomeShown = false;
            needTowerState = false;
            towerReported = false;
            info.setTowerFloorBean(null);
            info.setTowerStateBean(null);
        }
    }

    /**
     * Stores the default display metrics in info; dp2px reads the density from them, so it needs
     * initComponents to have run.
     */
    public static void setDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        info.setMetrics(metrics);
    }

    /**
     * Shows the bind-phone dialog with close_show fixed at 1.
     */
    public static void showBindPhone() {
        DialogFragment bindPhoneFragment = new BindPhoneFragment();
        if (canShow("dysdk_bind_phone_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putInt("close_show", 1);
            bindPhoneFragment.setArguments(bundle);
            bindPhoneFragment.show(fragmentManager, "dysdk_bind_phone_fragment");
        }
    }

    public static void showKefu() {
        DialogFragment kefuFragment = new KefuFragment();
        if (canShow("dysdk_kefu_fragment")) {
            kefuFragment.show(fragmentManager, "dysdk_kefu_fragment");
        }
    }

    /**
     * Opens the sign-in page in the web view dialog with close_show 2, width 297 and height 323,
     * and no logout listener.
     */
    public static void openSignPage() {
        showWebView("https://sdk.portal.example/sdk/sign/index.html", 2, 297, 323, 1, 1, null);
    }

    public static void showPtbPay() {
        DialogFragment ptbPayFragment = new PtbPayFragment();
        if (canShow("dysdk_ptb_pay_fragment")) {
            ptbPayFragment.show(fragmentManager, "dysdk_ptb_pay_fragment");
        }
    }

    public static boolean isRedPacketAdded() {
        return redPacketAdded;
    }

    public static String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Reports success to CallbackHolder.listener first and then starts the follow-up work: the
     * activity query (at most once per process), a tower state refresh, and the bind-phone dialog
     * when the user has no bound phone and the server set need_bind to 1.
     */
    public static void onLoginSuccess(String type, DysdkResBean resBean) {
        CallbackHolder.listener.callback(resBean);
        queryActivity();
        refreshTowerState();
        // getBindPhone is compared with equals, so the user info set by parseLoginData must have a
        // non-null bind_phone.
        if (info.getUserInfo().getBindPhone().equals("") && info.getNeedBind() == 1) {
            showBindPhone();
        }
    }

    /**
     * Finds the first stored event whose event_url equals url and opens it with that event's
     * web_width and web_height; an empty url or no match shows nothing.
     */
    public static void showEvent(String url) {
        JSONObject event = null;
        if (!"".equals(url) && events.length() > 0) {
            for (int index = 0; index < events.length(); index++) {
                JSONObject object = events.optJSONObject(index);
                if (object != null && url.equals(object.optString("event_url"))) {
                    event = object;
                    break;
                }
            }
        }
        if (event == null) {
            return;
        }
        showWebView(event.optString("event_url"), 1, event.optInt("web_width"), event.optInt("web_height"), 1, 1, null);
    }

    /**
     * Opens the phone registration dialog under its own tag and passes closeShow as close_show.
     */
    public static void showPhoneReg(int closeShow) {
        DialogFragment fragment = new PhoneRegDialog();
        if (canShow("dysdk_phone_reg_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putInt("close_show", closeShow);
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "dysdk_phone_reg_fragment");
        }
    }

    public static void openGameCenterShare(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.galdario.center://start/share?gid=" + tgId + "&tgid=" + gameId));
        // queryIntentActivities is checked first, so startActivity is never called for a link no
        // installed app can handle.
        if (!context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            context.startActivity(intent);
        } else {
            final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.setCallback(new ConfirmListener() {

                @Override
                public void onResult(String result, String data) {
                    // The listener only dismisses the dialog; any further handling of the "update"
                    // type happens inside ConfirmDialogFragment.
                    fragment.dismiss();
                }
            }, "update");
            if (canShow("dysdk_dialog_fragment")) {
                Bundle bundle = new Bundle();
                bundle.putString("title", "\u6e29\u99a8\u63d0\u793a");
                bundle.putString("msg",
                        "\u60a8\u8fd8\u6ca1\u6709\u5b89\u88c5\u6e38\u620f\u76d2\uff0c\u9996\u6b21\u5b89\u88c5\u5b8c\u6210\u5e76\u6253\u5f00\u76d2\u5b50\u4f1a\u5956\u52b15\u5e73\u53f0\u5e01\uff0c\u66f4\u6709\u7cbe\u54c1\u6e38\u620f\u7b49\u5f85\u60a8\u53d1\u73b0\uff0c\u662f\u5426\u7acb\u5373\u5b89\u88c5?");
                bundle.putString("cancel_btn", "\u53d6\u6d88");
                bundle.putString("confirm_btn", "\u786e\u5b9a");
                bundle.putBoolean("showCheckBox", false);
                bundle.putString("type", "update");
                bundle.putString("data", "https://sdk.portal.example/sdk/soldetix.apk@@@soldetix.apk");
                fragment.setArguments(bundle);
                fragment.show(fragmentManager, "dysdk_dialog_fragment");
            }
        }
    }

    /**
     * Stores the channel id and returns it.
     */
    public static int setChannelId(int value) {
        channelId = value;
        return value;
    }

    public static int setTowerChannelId(int value) {
        towerChannelId = value;
        return value;
    }

    /**
     * Called from the init callback to rebuild the post data after the channel ids are updated.
     */
    public static void reloadPostData(Context context) {
        refreshPostData(context);
    }

    public static void checkUpgradeOnStart(Context context) {
        checkUpgrade(context);
    }

    /**
     * Saves accountBitmap into the photo gallery and shows a toast; on API 23 and above it returns
     * quietly unless WRITE_EXTERNAL_STORAGE is already granted, since it does not request the
     * permission itself.
     */
    public static void saveAccountImage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = (Activity) context;
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        Bitmap bitmap = accountBitmap;
        if (bitmap == null) {
            return;
        }
        // The file name comes from the current time in milliseconds, which gives each save a new
        // name, because saveBitmap treats an existing file as already saved.
        String fileName = System.currentTimeMillis() + ".jpg";
        if (saveBitmap(context, bitmap, fileName)) {
            showToast(context, "\u8d26\u53f7\u5bc6\u7801\u5df2\u4fdd\u5b58\u5230\u76f8\u518c\u4e2d");
            accountBitmap.recycle();
            accountBitmap = null;
        } else {
            showToast(context, "\u8d26\u53f7\u5bc6\u7801\u4fdd\u5b58\u5931\u8d25");
        }
    }

    /**
     * Called when the FCM dialog reports back, so the login continues to onLoginSuccess.
     */
    public static void onFcmDone(String type, DysdkResBean resBean) {
        onLoginSuccess(type, resBean);
    }

    /**
     * On success, shows the FCM dialog when the server requires it (need_fcm above 0) and the
     * user's fcm is 0, otherwise completes the login at once; on failure the result goes straight
     * to the listener.
     */
    public static void handleLoginResult(String type, DysdkResBean resBean) {
        if (resBean.getCode() == 0) {
            if (info.getNeedFcm() > 0 && info.getUserInfo().getFcm() == 0) {
                showFcm(type, resBean);
            } else {
                onLoginSuccess(type, resBean);
            }
            // The last user name is remembered so startLogin can choose that account ahead of
            // index 0 next time.
            if (info.getUserInfo() != null && !TextUtils.isEmpty(info.getUserInfo().getUname())) {
                loginPrefs.edit().putString("uname", info.getUserInfo().getUname()).apply();
            }
        } else {
            CallbackHolder.listener.callback(resBean);
        }
    }

    /**
     * Used by login's HTTP callback to pass the raw response to parseLoginData.
     */
    public static void handleLoginData(Context context, String data, String userName, String password) {
        parseLoginData(context, data, userName, password);
    }

    /**
     * A cached IMEI in prefs wins; otherwise, if readImei allows it, the IMEI is read from
     * TelephonyManager (getImei on API 26 and up, getDeviceId below) and cached trimmed.
     */
    public static void initImei(Context context) {
        String imei = prefs.getString("my_imei_data", "");
        if (!"".equals(imei)) {
            info.setImeiId(imei);
        } else if (readImei) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (telephonyManager != null) {
                    imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephonyManager.getImei() : telephonyManager.getDeviceId();
                }
                if (imei != null) {
                    prefs.put("my_imei_data", imei.trim());
                    prefs.save();
                    info.setImeiId(imei.trim());
                } else {
                    info.setImeiId("");
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            info.setImeiId("");
        }
    }

    /**
     * Starts the landscape web activity with the URL in the webUrl extra.
     */
    public static void openWebLandscape(Activity activity, String url) {
        Intent intent = new Intent(activity, DysdkWebLandscapeActivity.class);
        intent.putExtra("webUrl", url);
        activity.startActivity(intent);
    }

    /**
     * Builds info's user-agent string only when none is set, from gameName, the app version code,
     * the OS release, the maker, the model, a network label, the screen size and the CPU ABI.
     */
    public static void initAgent(Context context) {
        if (info.getAgent() == null) {
            String network;
            // NetworkUtils codes map to labels: 1 is WIFI, 2 to 5 become the matching "nG" label,
            // and 0, 10 and any other value map to fixed text labels.
            switch (NetworkUtils.getNetworkType(context)) {
                case 10:
                    network = "\u6709\u7ebf";
                    break;
                case 0:
                    network = "\u672a\u8fde\u63a5";
                    break;
                case 1:
                    network = "WIFI";
                    break;
                case 2:
                    network = "2G";
                    break;
                case 3:
                    network = "3G";
                    break;
                case 4:
                    network = "4G";
                    break;
                case 5:
                    network = "5G";
                    break;
                default:
                    network = "\u672a\u77e5";
                    break;
            }
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Java assertions are off unless enabled, so this check does not stop a null window
            // manager; the next line would throw instead.
            assert windowManager != null;
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // The resolution part is width*height in pixels, for example 1080*2340.
            String agent = "dyAndroidSdk/2.3.5 gName/" + gameName + " gVersion/" + getVersionCode(context) + " (android/"
                    + Build.VERSION.RELEASE + "; manufacturer/" + Build.MANUFACTURER + "; model/" + Build.MODEL
                    + "; network/" + network + "; resolution/" + displayMetrics.widthPixels + "*" + displayMetrics.heightPixels + "; ABI/"
                    + Build.CPU_ABI + ")";
            info.setAgent(agent);
        }
    }

    /**
     * Runs only when info's Android ID is an empty string; a value cached in prefs wins over a
     * system lookup, and a successful lookup is cached trimmed.
     */
    public static void initAndroidId(Context context) {
        if (info.getAndroidId().equals("")) {
            String androidId = prefs.getString("my_android_id_data", "");
            if (androidId != null && !androidId.equals("")) {
                info.setAndroidId(androidId);
            } else {
                try {
                    String systemAndroidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (systemAndroidId != null) {
                        prefs.put("my_android_id_data", systemAndroidId.trim());
                        prefs.save();
                        info.setAndroidId(systemAndroidId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds info's post data, a form-style string of device fields followed by channel fields;
     * values are joined as they are, not URL-encoded.
     */
    public static void refreshPostData(Context context) {
        String postData = "device_id=" + info.getImeiId();
        postData = postData + "&phone_type=" + getOperatorType(context);
        postData = postData + "&mac_addr=" + info.getMacAddr();
        postData = postData + "&android_id=" + info.getAndroidId();
        postData = postData + "&device_type=1";
        postData = postData + "&sdk_type=1";
        postData = postData + "&address=" + address;
        postData = postData + "&position=" + position;
        postData = postData + "&lpermission=" + locationPermission;
        postData = postData + "&oaid=" + oaid;
        String channelData = getChannelData(context);
        String channel = "1";
        String tcid;
        String aid;
        // For channel data "5_3_2" this produces channel_id=5, tcid=3 and aid=2 and sets agentId
        // to 2; when there is none, all three are sent as 1.
        if (!"".equals(channelData)) {
            // channel data is "channel_tcid_aid"
            String[] parts = channelData.split("_");
            // The split needs at least three parts; getChannelData only returns such triples or an
            // empty string, and parseInt throws if aid is not numeric.
            channel = parts[0];
            tcid = parts[1];
            aid = parts[2];
            agentId = Integer.parseInt(aid);
        } else {
            aid = "1";
            tcid = "1";
        }
        postData = postData + "&game_id=" + gameId;
        postData = postData + "&channel_id=" + channel;
        postData = postData + "&aid=" + aid;
        postData = postData + "&tgid=" + tgId;
        postData = postData + "&tcid=" + tcid;
        info.setPostData(postData);
    }

    /**
     * True only when both the tower floor and the tower state beans are present, which
     * requestTowerState sets together.
     */
    public static boolean hasTowerInfo() {
        TowerFloorBean towerFloorBean = info.getTowerFloorBean();
        TowerStateBean towerStateBean = info.getTowerStateBean();
        return towerFloorBean != null && towerStateBean != null;
    }

    /**
     * Clears the tower data, then asks for tower state with an empty role id and no activity or
     * report; both steps do nothing unless gameId is 75.
     */
    public static void refreshTowerState() {
        resetTowerState();
        requestTowerState(null, "", null);
    }

    /**
     * Posts "init" again without the first flag while a loading dialog is shown, and reports the
     * outcome only as a toast; unlike initSdk it does not read the result into info.
     */
    public static void reInit(final Context context) {
        final LoadingDialogFragment loadingFragment = new LoadingDialogFragment();
        if (canShow("dysdk_loading_fragment")) {
            loadingFragment.show(fragmentManager, "dysdk_loading_fragment");
        }
        DysdkHttpHelper.getInstance().post("init", "", new DysdkHttpCallbackListener() {

            @Override
            public void callback(DysdkHttpBean response) {
                // The loading dialog is dismissed only if it was actually added, because canShow
                // may have skipped showing it.
                if (loadingFragment.isAdded()) {
                    loadingFragment.dismiss();
                }
                if (response.getCode() == 0) {
                    try {
                        // A code of 1 is success here, the same as in initSdk; a missing code
                        // throws and shows the failure toast.
                        if (new JSONObject(response.getReturnData()).getInt("code") == 1) {
                            Dy.showToast(context,
                                    "\u91cd\u65b0\u521d\u59cb\u5316\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u64cd\u4f5c");
                        } else {
                            Dy.showToast(context,
                                    "\u91cd\u65b0\u521d\u59cb\u5316\u5931\u8d25\uff0c\u65e0\u6cd5\u7ee7\u7eed\u64cd\u4f5c");
                        }
                    } catch (JSONException e) {
                        Dy.showToast(context,
                                "\u91cd\u65b0\u521d\u59cb\u5316\u5931\u8d25\uff0c\u65e0\u6cd5\u7ee7\u7eed\u64cd\u4f5c");
                        e.printStackTrace();
                    }
                } else {
                    Dy.showToast(context,
                            "\u91cd\u65b0\u521d\u59cb\u5316\u5931\u8d25\uff0c\u65e0\u6cd5\u7ee7\u7eed\u64cd\u4f5c");
                }
            }
        });
    }

    /**
     * Asks the server once per process for a promoted activity and, if one is returned, shows it
     * through showActivity with force set.
     */
    public static void queryActivity() {
        if (activityQueried) {
            return;
        }
        activityQueried = true;
        DysdkHttpHelper.getInstance().post("activity", "&type=query", new DysdkHttpCallbackListener() {

            @Override
            public void callback(DysdkHttpBean response) {
                LogUtil.i("activity callback:" + response.toString());
                if (response.getCode() == 0) {
                    try {
                        JSONObject object = new JSONObject(response.getReturnData());
                        // This endpoint signals success with code 0, unlike init and login, which
                        // use 1.
                        if (object.getInt("code") == 0) {
                            JSONObject data = object.optJSONObject("data");
                            if (data != null) {
                                // acts, url, web_width and web_height are required; a missing one
                                // throws, and nothing is shown.
                                Dy.showActivity(data.getString("acts"), data.getString("url"), data.getInt("web_width"),
                                        data.getInt("web_height"), true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds userNames and accounts from the active store; with the account store active, it
     * also moves every row of the old database into the store.
     */
    public static void refreshAccounts(Context context) {
        if (userNames.size() > 0) {
            userNames.clear();
        }
        if (useAccountStore) {
            accounts = accountStore.queryAll();
            for (int index = 0; index < accounts.size(); index++) {
                userNames.add(accounts.get(index).getMessage());
            }
            // move accounts from the database into the store
            List<DysdkResponseBean> legacyAccounts = accountDao.queryAll();
            if (legacyAccounts.size() > 0) {
                for (int index = 0; index < legacyAccounts.size(); index++) {
                    String userName = legacyAccounts.get(index).getMessage();
                    String password = legacyAccounts.get(index).getData();
                    int id = legacyAccounts.get(index).getCode();
                    // Each old row is deleted before saveAccount is called, because saveAccount
                    // calls refreshAccounts again; by then the row is gone, so the nested call
                    // does not move it a second time and the recursion ends.
                    accountDao.delete(id, "GdsdkLoginInfo");
                    saveAccount(context, userName, password);
                }
            }
        } else {
            accounts = accountDao.queryAll();
            for (int index = 0; index < accounts.size(); index++) {
                userNames.add(accounts.get(index).getMessage());
            }
        }
    }

    /**
     * Returns channel data as "channel_tcid_aid", trying in order: the static ids when all three
     * are above zero, the cached preference for this tgId, then the first asset named with the
     * "channel_" prefix; it returns an empty string when none is found.
     */
    public static String getChannelData(Context context) {
        if (channelId > 0 && towerChannelId > 0 && agentId > 0) {
            return channelId + "_" + towerChannelId + "_" + agentId;
        }
        // loginPrefs may still be null here, because initComponents calls refreshPostData before
        // it assigns loginPrefs.
        if (loginPrefs == null) {
            loginPrefs = context.getSharedPreferences("GdsdkLoginInfo", Context.MODE_PRIVATE);
        }
        String channelData = loginPrefs.getString("my_channel_data_" + tgId, "");
        if (!"".equals(channelData)) {
            return channelData;
        }
        String[] assetNames;
        try {
            // list("") lists the top level of the app's assets; a null result or an IOException
            // falls back to the empty string.
            assetNames = context.getAssets().list("");
            if (assetNames == null) {
                return channelData;
            }
        } catch (IOException e) {
            return channelData;
        }
        // an asset named channel_<channel>_<tcid>_<aid> carries the channel data
        String channelFile = "";
        for (String assetName : assetNames) {
            if (assetName.startsWith("channel_")) {
                channelFile = assetName;
                break;
            }
        }
        if (!channelFile.equals("")) {
            String[] parts = channelFile.split("_");
            // Needs at least four parts: an asset "channel_12_4_7" gives "12_4_7" and caches it
            // under this tgId, while "channel_12_4" has only three parts and is ignored.
            if (parts.length > 3) {
                String data = parts[1] + "_" + parts[2] + "_" + parts[3];
                loginPrefs.edit().putString("my_channel_data_" + tgId, data).apply();
                return data;
            }
        }
        return channelData;
    }

    /**
     * Opens the web view dialog with the URL, close button mode, size, background and padding
     * flags in its arguments; the logout listener is attached only when one is given.
     */
    public static void showWebView(String url, int closeShow, int width, int height, int backgroundColor, int noPadding, DysdkLogoutListener listener) {
        WebViewFragment webViewFragment = new WebViewFragment();
        if (canShow("dysdk_webview_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putString("webUrl", url);
            bundle.putInt("close_show", closeShow);
            bundle.putInt("webWidth", width);
            bundle.putInt("webHeight", height);
            bundle.putInt("isBackgroundColor", backgroundColor);
            bundle.putInt("no_padding", noPadding);
            webViewFragment.setArguments(bundle);
            if (listener != null) {
                webViewFragment.setLogoutListener(listener);
            }
            webViewFragment.show(fragmentManager, "dysdk_webview_fragment");
        }
    }

    /**
     * Opens the account login dialog and passes closeShow as close_show.
     */
    public static void showLogin(int closeShow) {
        DialogFragment fragment = new LoginDialogFragment();
        if (canShow("dysdk_login_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putInt("close_show", closeShow);
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "dysdk_login_fragment");
        }
    }

    /**
     * Saves a user name and password in the active store and then reloads the account list; in the
     * database path, an existing row with the same name is deleted before the insert, so each name
     * has at most one row.
     */
    public static void saveAccount(Context context, String userName, String password) {
        if (useAccountStore) {
            accountStore.save(userName, password);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserName", userName);
            contentValues.put("PassWord", password);
            // The duplicate search runs only when userNames is not empty, because an empty list
            // means accounts has nothing to match.
            if (userNames.size() != 0) {
                for (int index = 0; index < accounts.size(); index++) {
                    if (userName.equals(accounts.get(index).getMessage())) {
                        accountDao.delete(accounts.get(index).getCode(), "GdsdkLoginInfo");
                        break;
                    }
                }
            }
            accountDao.insert(contentValues, "GdsdkLoginInfo");
        }
        refreshAccounts(context);
    }

    /**
     * Maps the SIM's operator code (MCC plus MNC) to one of three groups, 0, 1 or 2, as listed;
     * any other value, such as an empty string when no SIM is present, gives -1.
     */
    public static int getOperatorType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assert telephonyManager != null;
        String simOperator = telephonyManager.getSimOperator();
        if ("46000".equals(simOperator) || "46002".equals(simOperator) || "46007".equals(simOperator)
                || "46008".equals(simOperator) || "45412".equals(simOperator)) {
            return 0;
        }
        if ("46001".equals(simOperator) || "46006".equals(simOperator) || "46009".equals(simOperator)) {
            return 1;
        }
        if ("46003".equals(simOperator) || "46005".equals(simOperator) || "46011".equals(simOperator)
                || "45502".equals(simOperator) || "45507".equals(simOperator)) {
            return 2;
        }
        return -1;
    }

    /**
     * Shows the auto-login dialog under its own tag, which differs from the tag used by
     * startLogin's account dialog.
     */
    public static void showAutoLogin() {
        DialogFragment fragment = new AutoLoginDialogFragment();
        if (canShow("dysdk_auto_login_fragment")) {
            fragment.show(fragmentManager, "dysdk_auto_login_fragment");
        }
    }

    /**
     * Shows the FCM dialog with close_show set to need_fcm and sets the shared FCM listener, which
     * continues the login for any result code.
     */
    public static void showFcm(final String type, final DysdkResBean resBean) {
        DialogFragment fragment = new FcmDialogFragment();
        if (canShow("dysdk_fcm_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putInt("close_show", info.getNeedFcm());
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "dysdk_fcm_fragment");
            // The listener is replaced only when the dialog is actually shown; if a dialog with
            // this tag is already open, the listener set by the earlier call stays in place.
            FcmListenerHolder.listener = new FcmListener() {

                @Override
                public void onResult(int code, String message, String data) {
                    Dy.onFcmDone(type, resBean);
                }
            };
        }
    }

    /**
     * Returns the app's versionCode, or 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Chooses the account to offer: index 0 by default, replaced by the account matching the last
     * stored user name (if several match, the last one wins). With both credentials present it
     * opens the account login dialog; otherwise it opens phone registration or the plain login
     * dialog, as phoneLogin selects.
     */
    public static void startLogin(boolean phoneLogin) {
        if (accounts.size() > 0 && !skipAutoLogin) {
            String userName = accounts.get(0).getMessage();
            String password = accounts.get(0).getData();
            String lastUserName = loginPrefs.getString("uname", "");
            if (!TextUtils.isEmpty(lastUserName)) {
                for (int index = 0; index < accounts.size(); index++) {
                    DysdkResponseBean account = accounts.get(index);
                    if (lastUserName.equals(account.getMessage())) {
                        userName = account.getMessage();
                        password = account.getData();
                    }
                }
            }
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                DialogFragment fragment = new AccountLoginDialogFragment();
                if (canShow("dysdk_auto_login_new_fragment")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userName", userName);
                    bundle.putString("password", password);
                    bundle.putBoolean("isShowPhoneLogin", phoneLogin);
                    fragment.setArguments(bundle);
                    fragment.show(fragmentManager, "dysdk_auto_login_new_fragment");
                }
            } else if (phoneLogin) {
                showPhoneRegNew(0);
            } else {
                showLogin(0);
            }
        } else if (phoneLogin) {
            showPhoneRegNew(0);
        } else {
            showLogin(0);
        }
    }

    /**
     * Opens the user center dialog.
     */
    public static void showUserCenter() {
        DialogFragment userFragment = new UserFragment();
        if (canShow("dysdk_user_fragment")) {
            userFragment.show(fragmentManager, "dysdk_user_fragment");
        }
    }

    /**
     * Same arguments as showWebView plus the activity list and a noSeeSwitchShow flag; force skips
     * the canShow check, so a second web view can be added under the same tag.
     */
    public static void showActivityWebView(String acts, boolean force, String url, int closeShow, int width, int height,
            int backgroundColor, int noPadding, DysdkLogoutListener listener, boolean noSeeSwitchShow) {
        WebViewFragment webViewFragment = new WebViewFragment();
        if (canShow("dysdk_webview_fragment") || force) {
            Bundle bundle = new Bundle();
            bundle.putString("webUrl", url);
            bundle.putInt("close_show", closeShow);
            bundle.putInt("webWidth", width);
            bundle.putInt("webHeight", height);
            bundle.putInt("isBackgroundColor", backgroundColor);
            bundle.putInt("no_padding", noPadding);
            bundle.putString("acts", acts);
            bundle.putBoolean("noSeeSwitchShow", noSeeSwitchShow);
            webViewFragment.setArguments(bundle);
            if (listener != null) {
                webViewFragment.setLogoutListener(listener);
            }
            webViewFragment.show(fragmentManager, "dysdk_webview_fragment");
        }
    }

    public static void showReg(int closeShow) {
        String tmpUser = prefs.getString("gdsdk_tmp_user", "");
        String user;
        String pwd;
        if (!"".equals(tmpUser)) {
            String[] parts = tmpUser.split("@@@@");
            user = parts[0];
            if (parts.length > 1) {
                pwd = parts[1];
            } else {
                pwd = "";
            }
        } else {
            pwd = "";
            user = "";
        }
        if (!"".equals(user) && !"".equals(pwd)) {
            // Both branches open RegFragment with the same arguments, so usePwdReg makes no
            // difference here.
            if (usePwdReg) {
                DialogFragment fragment = new RegFragment();
                if (canShow("dysdk_reg_fragment")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("close_show", closeShow);
                    bundle.putString("user", user);
                    bundle.putString("pwd", pwd);
                    fragment.setArguments(bundle);
                    fragment.show(fragmentManager, "dysdk_reg_fragment");
                }
            } else {
                DialogFragment fragment = new RegFragment();
                if (canShow("dysdk_reg_fragment")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("close_show", closeShow);
                    bundle.putString("user", user);
                    bundle.putString("pwd", pwd);
                    fragment.setArguments(bundle);
                    fragment.show(fragmentManager, "dysdk_reg_fragment");
                }
            }
        } else {
            showPhoneReg(closeShow);
        }
    }

    /**
     * On code 1, builds the result, user and token beans from the response, saves the credentials
     * and reports success; any other code reports the server's result text as the failure message.
     */
    public static void parseLoginData(Context context, String data, String userName, String password) {
        DysdkResBean resBean = new DysdkResBean();
        try {
            JSONObject object = new JSONObject(data);
            if (object.getInt("code") == 1) {
                DysdkResultBean resultBean = new DysdkResultBean();
                // All fields are read with throwing getters, so a missing one jumps to the catch
                // block after some beans may already have been replaced in info.
                resultBean.setUrl(object.getJSONObject("result").getString("url"));
                info.setResult(resultBean);
                DysdkUserInfoBean userInfoBean = new DysdkUserInfoBean();
                JSONObject userInfo = object.getJSONObject("userInfo");
                userInfoBean.setUid(userInfo.getInt("uid"));
                userInfoBean.setUname(userInfo.getString("uname"));
                userInfoBean.setGameId(userInfo.getInt("gid"));
                userInfoBean.setBindPhone(userInfo.getString("bind_phone"));
                userInfoBean.setFcm(userInfo.getInt("fcm"));
                info.setUserInfo(userInfoBean);
                DysdkTokenInfoBean tokenInfoBean = new DysdkTokenInfoBean();
                JSONObject tokenInfo = object.getJSONObject("tokenInfo");
                tokenInfoBean.setToken(tokenInfo.getString("token"));
                tokenInfoBean.setTime(tokenInfo.getInt("time"));
                tokenInfoBean.setUid(tokenInfo.getInt("uid"));
                tokenInfoBean.setOutTime(tokenInfo.getInt("out_time"));
                info.setTokenInfo(tokenInfoBean);
                // The account is saved before handleLoginResult runs, so the refreshed accounts
                // list already contains it when the login completes.
                saveAccount(context, userName, password);
                resBean.setCode(0);
                resBean.setMsg("\u767b\u9646\u6210\u529f");
            } else {
                resBean.setCode(1);
                resBean.setMsg(object.getString("result"));
            }
            handleLoginResult("login", resBean);
        } catch (JSONException e) {
            resBean.setCode(1);
            resBean.setMsg("\u89e3\u6790\u6570\u636e\u5931\u8d25");
            handleLoginResult("login", resBean);
            e.printStackTrace();
        }
    }

    public static void showToast(Context context, String message) {
        ToastUtil.showToast(context, message);
    }

    /**
     * Sets the login listener first so every later path reports to it, then logs in silently with
     * the first saved account; with no usable account it opens the login dialog.
     */
    public static void login(final Context context, DysdkCallbackListener listener) {
        // Not being initialized only shows a toast; execution continues.
        if (!initialized) {
            showToast(context, "\u8fd8\u6ca1\u6709\u521d\u59cb\u5316SDK");
        }
        CallbackHolder.listener = listener;
        if (accounts.size() > 0) {
            final String userName = accounts.get(0).getMessage();
            final String password = accounts.get(0).getData();
            String params = "&userAccount=" + encodeParam(userName) + "&userPassword=" + encodeParam(password) + "&type=account";
            if (!userName.isEmpty() && !password.isEmpty()) {
                DysdkHttpHelper.getInstance().post("login", params, new DysdkHttpCallbackListener() {

                    @Override
                    public void callback(DysdkHttpBean response) {
                        if (response.getCode() == 0) {
                            // A transport success hands the body to parseLoginData, which reports
                            // a server rejection as code 1, while a transport failure opens the
                            // login dialog instead of calling the listener.
                            Dy.handleLoginData(context, response.getReturnData(), userName, password);
                        } else {
                            Dy.showLogin(0);
                        }
                    }
                });
            } else {
                showLogin(0);
            }
        } else {
            showLogin(0);
        }
    }

    /** Form-encodes a value for a post's parameter string; null is sent as "null", as concatenation did. */
    public static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the lowercase hex MD5 of the text's default-charset bytes, 32 characters long; null
     * or empty text gives an empty string.
     */
    public static String md5(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) {
                String hex = Integer.toHexString(value & 0xff);
                // toHexString drops leading zeros, so a byte of 0x0a gives "a", which is padded to
                // "0a" to keep two digits per byte.
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Deletes the account at index from the active store, reloads the lists and returns the
     * removed user name; index must be valid for accounts as it was before the removal.
     */
    public static String removeAccount(Context context, int index) {
        String userName = accounts.get(index).getMessage();
        if (useAccountStore) {
            accountStore.remove(userName);
            refreshAccounts(context);
        } else {
            int id = accounts.get(index).getCode();
            accountDao.delete(id, "GdsdkLoginInfo");
            refreshAccounts(context);
        }
        return userName;
    }

    /**
     * Sends the local version to the server and, if an upgrade is offered, shows a confirm dialog
     * of type "update"; a local version of -1 skips the request.
     */
    public static void checkUpgrade(Context context) {
        int version = ApkUpdater.getLocalVersion(context);
        if (version == -1) {
            return;
        }
        String params = "&type=upgrade&version=" + version;
        DysdkHttpHelper.getInstance().post("get", params, new DysdkHttpCallbackListener() {

            @Override
            public void callback(DysdkHttpBean response) {
                if (response.getCode() == 0) {
                    try {
                        JSONObject object = new JSONObject(response.getReturnData());
                        if (object.getInt("code") == 1) {
                            String downloadUrl = object.getJSONObject("result").getString("download_url");
                            boolean empty = TextUtils.isEmpty(downloadUrl);
                            String fileName = "";
                            if (!empty) {
                                String[] parts = downloadUrl.split("/");
                                if (parts.length > 0) {
                                    // The file name is the last path segment without ".apk"; for
                                    // example a URL ending in "/game_v2.apk" gives "game_v2", and
                                    // an empty URL leaves the name empty.
                                    fileName = parts[parts.length - 1].replace(".apk", "");
                                }
                            }
                            LogUtil.i("download_url:" + downloadUrl + ",file_name:" + fileName);
                            final ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                            dialogFragment.setCallback(new ConfirmListener() {

                                @Override
                                public void onResult(String result, String data) {
                                    dialogFragment.dismiss();
                                }
                            }, "update");
                            if (Dy.canShow("dysdk_dialog_fragment")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("title", "\u6e29\u99a8\u63d0\u793a");
                                bundle.putString("msg",
                                        "\u68c0\u6d4b\u5230\u65b0\u7248\u672c\uff0c\u4e3a\u4e86\u66f4\u597d\u7684\u6e38\u620f\u4f53\u9a8c\u5efa\u8bae\u5347\u7ea7\uff0c\u662f\u5426\u8fdb\u884c\u5347\u7ea7?");
                                bundle.putString("cancel_btn", "\u53d6\u6d88");
                                bundle.putString("confirm_btn", "\u786e\u5b9a");
                                bundle.putBoolean("showCheckBox", false);
                                bundle.putString("type", "update");
                                // The dialog data joins the URL and the name with "@@@", the same
                                // format openGameCenterShare uses.
                                bundle.putString("data", downloadUrl + "@@@" + fileName);
                                dialogFragment.setArguments(bundle);
                                dialogFragment.show(Dy.fragmentManager, "dysdk_dialog_fragment");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Opens the tower detail activity; the current time in milliseconds is added as the v
     * parameter, so each open requests a distinct URL.
     */
    public static void openTowerDetail(Activity activity) {
        Intent intent = new Intent(activity, DysdkTowerDetailActivity.class);
        intent.putExtra("webUrl", "https://act.games.example/act/tower/tower.html?v=" + System.currentTimeMillis());
        activity.startActivity(intent);
    }

    /**
     * Shows the tower home dialog unless the stored isTowerHomeShow flag is false. Calls from a
     * level report show it only once, because the first one sets towerHomeShown; calls from a
     * tower state response are not limited this way.
     */
    public static void showTowerHome(boolean fromReport) {
        boolean homeShow = loginPrefs.getBoolean("isTowerHomeShow", true);
        if (fromReport && towerHomeShown || !homeShow) {
            return;
        }
        if (fromReport && !towerHomeShown) {
            towerHomeShown = true;
        }
        DialogFragment fragment = new RedPacketFragment();
        if (canShow("dysdk_redpacket_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putString("img_url",
                    "https://act.games.example/act/tower/img/dysdk_tower_home_page.jpg?v=" + System.currentTimeMillis());
            // Width 372 and height 300 go to the dialog as img_width and img_height.
            bundle.putInt("img_width", 372);
            bundle.putInt("img_height", 300);
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "dysdk_redpacket_fragment");
        }
    }

    /**
     * True when no fragment with the tag is attached; fragmentManager must not be null.
     */
    public static boolean canShow(String tag) {
        return fragmentManager.findFragmentByTag(tag) == null;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28.
     */
    public static int dp2px(float dp) {
        return (int) ((dp * info.getMetrics().density) + 0.5f);
    }

    /**
     * Dials the kefu phone number from init; on API 23 and above without CALL_PHONE it requests
     * the permission with code 87 and returns, so the caller has to call again once it is granted.
     */
    public static void callKefu(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CALL_PHONE};
            if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, 87);
                return;
            }
        }
        String tel = info.getKefuInfo().getTel();
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + tel));
        activity.startActivity(intent);
    }

    /**
     * Handles a level report: with tower data present it keeps the highest floor per role and adds
     * the red packet menu item once; then the first report only sets towerReported, and later
     * reports with tower data may show the tower home dialog.
     */
    public static void onLevelReport(DysdkReportingLogBean reportingLogBean) {
        if (hasTowerInfo()) {
            try {
                // The floor is the reported level minus 1: level 8 becomes floor 7, which replaces
                // a stored 5 under the role id key, while a stored 9 stays.
                int level = new JSONObject(reportingLogBean.getData()).optInt("level") - 1;
                int roleId = info.getTowerStateBean().getRoleId();
                if (roleId != 0 && level > 0) {
                    int savedLevel = prefs.getInt(String.valueOf(roleId), 0);
                    if (savedLevel < level) {
                        prefs.put(String.valueOf(roleId), Integer.valueOf(level));
                        prefs.save();
                        info.getTowerFloorBean().setFloor(level);
                    }
                }
                // redPacketAdded keeps this item from being added twice when requestTowerState has
                // already added it.
                if (roleId != 0 && !redPacketAdded) {
                    floatItems.add(new FloatItem("\u7ea2\u5305", 0x99000000, 0x99000000, "\ue600", "0"));
                    floatingMenu.report("\u7ea2\u5305", "1");
                    redPacketAdded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!towerReported) {
            towerReported = true;
        } else if (hasTowerInfo()) {
            showTowerHome(true);
        }
    }

    /**
     * Asks the server for an order's payment result, closes the pay dialogs first, and then shows
     * a toast; only a code of 1 with a positive result counts as paid, reports to the floating
     * menu and calls the optional listener.
     */
    public static void queryPayResult(final Context context, String orderId, final DysdkRegListener listener) {
        DysdkHttpHelper.getInstance().post("get", "&type=payinfo&orderid=" + orderId, new DysdkHttpCallbackListener() {

            @Override
            public void callback(DysdkHttpBean response) {
                Dy.dismissPayFragments();
                if (response.getCode() == 0) {
                    try {
                        JSONObject object = new JSONObject(response.getReturnData());
                        if (object.getInt("code") == 1) {
                            if (object.getInt("result") > 0) {
                                Dy.showToast(context, "\u652f\u4ed8\u6210\u529f");
                                Dy.floatingMenu.report("\u8d26\u53f7", "1");
                                if (listener != null) {
                                    listener.callback();
                                }
                            } else {
                                Dy.showToast(context, "\u652f\u4ed8\u5931\u8d25\uff0c\u6709\u53ef\u80fd\u4e3a\u7f51\u7edc\u5ef6\u8fdf");
                            }
                        } else {
                            Dy.showToast(context, object.getString("result"));
                        }
                    } catch (JSONException e) {
                        Dy.showToast(context, "\u89e3\u6790\u6570\u636e\u5931\u8d25");
                        e.printStackTrace();
                    }
                } else {
                    Dy.showToast(context, response.getMsg());
                }
            }
        });
    }

    /**
     * Writes the bitmap as a PNG into a fixed subfolder of the public DCIM directory and asks the
     * media scanner to index it; an existing file with the same name returns true without writing
     * anything.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String fileName) {
        String dirName = "Soldetix" + File.separator;
        String dirPath = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)) + File.separator + dirName;
        File dir = new File(dirPath);
        // mkdir creates only the last folder, which is enough because the DCIM directory is the
        // parent; a failure only prints a message, and the write below then fails and returns
        // false.
        if (!dir.exists() && !dir.mkdir()) {
            System.out.println("\u521b\u5efa\u76ee\u5f55\u5931\u8d25");
        }
        File file = new File(dir, fileName);
        if (file.exists()) {
            return true;
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The scan broadcast makes the new file show up in gallery apps; it is sent only after a
        // successful write.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        return true;
    }

    /**
     * Deletes the path only when it is an existing regular file and prints whether that worked;
     * directories and missing paths are left alone.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                System.out.println("\u5220\u9664\u5355\u4e2a\u6587\u4ef6" + path + "\u6210\u529f\uff01");
            } else {
                System.out.println("\u5220\u9664\u5355\u4e2a\u6587\u4ef6" + path + "\u5931\u8d25\uff01");
            }
        }
    }

    /**
     * Returns the SIM's line number as 11 digits with any "+86" removed, or an empty string when
     * none of the three phone permissions is granted, the number does not match, or any exception
     * occurs.
     */
    public static String getPhoneNumber(Activity activity) {
        String phoneNumber = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            String line1Number = telephonyManager.getLine1Number();
            if (!TextUtils.isEmpty(line1Number)) {
                String number = line1Number.replace("+86", "");
                // The check accepts only exactly 11 characters that are all digits, so "+86"
                // followed by 11 digits is accepted, while numbers with spaces or other prefixes
                // are rejected.
                if (number.length() == 11 && Pattern.compile("[0-9]*").matcher(number).matches()) {
                    phoneNumber = number;
                }
            }
        } catch (Exception e) {
        }
        return phoneNumber;
    }

    /**
     * Queues the APK at url with the DownloadManager to the external storage root under fileName
     * and registers a receiver that installs it when the download completes; if anything throws,
     * the URL opens in a browser instead.
     */
    public static void downloadApk(Context context, String url, String fileName) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setVisibleInDownloadsUi(true);
            request.setTitle(fileName);
            request.setDescription(fileName);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // When external storage is not mounted, the method returns without queuing or opening
            // anything.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            // downloadPath is static and is replaced on every call, so the receiver installs
            // whichever download was requested last.
            downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName;
            // Any earlier file at the same path is deleted first, so the file found there after
            // completion is the new download.
            deleteFile(downloadPath);
            request.setDestinationUri(Uri.fromFile(new File(downloadPath)));
            assert downloadManager != null;
            downloadManager.enqueue(request);
            context.registerReceiver(new DysdkDownloadReceiver(),
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
            // fall back to the browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * While needTowerState is set, a report of type 2 or 4 with a player id and a level of at
     * least 5 triggers a new tower state request for that player.
     */
    public static void checkTowerState(Activity activity, DysdkReportingLogBean reportingLogBean) {
        if (needTowerState) {
            try {
                int level = new JSONObject(reportingLogBean.getData()).optInt("level");
                int type = reportingLogBean.getType();
                if ((type == 4 || type == 2) && !TextUtils.isEmpty(reportingLogBean.getPlayerId()) && level >= 5) {
                    requestTowerState(activity, reportingLogBean.getPlayerId(), reportingLogBean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For game 75 only, requests the tower state of a role and applies the response to info and
     * the tower flags. The handler receives what 0 with the body on success, while 1 and 2 are
     * only logged.
     */
    public static void requestTowerState(final Activity activity, String roleId, final DysdkReportingLogBean reportingLogBean) {
        if (gameId != 75) {
            return;
        }
        // is_ptb is cleared before the request is sent, whatever the response turns out to be.
        info.setIs_ptb(0);
        String params = "&type=state&role_id=" + encodeParam(roleId);
        // A Handler made with the no-argument constructor attaches to the calling thread's Looper,
        // so this must be called from a thread that has one, such as the main thread.
        DysdkHttpHelper.getInstance().post(new Handler() {

            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                if (what != 0) {
                    if (what != 1) {
                        if (what == 2) {
                            LogUtil.e("\u8bf7\u6c42\u5931\u8d25");
                        }
                    } else {
                        LogUtil.e("\u7f51\u7edc\u72b6\u6001\u51fa\u9519");
                    }
                } else {
                    String data = message.obj.toString();
                    try {
                        JSONObject object = new JSONObject(data);
                        long code = object.getLong("code");
                        if (code == 0L) {
                            JSONObject result = object.getJSONObject("result");
                            // A code 0 result without role_id is ignored, and the earlier tower
                            // state stays as it was.
                            if (!result.has("role_id")) {
                                return;
                            }
                            Dy.setNeedTowerState(false);
                            int resultRoleId = result.getInt("role_id");
                            String roleName = result.getString("role_name");
                            long startAt = result.getLong("start_at");
                            long endAt = result.getLong("end_at");
                            int serverId = result.getInt("server_id");
                            TowerStateBean towerStateBean = new TowerStateBean(resultRoleId, roleName, startAt, endAt, "" + serverId, 0);
                            Dy.info.setTowerStateBean(towerStateBean);
                            Dy.info.setTowerFloorBean(new TowerFloorBean(resultRoleId));
                            // The red packet item is added at most once, shared with onLevelReport
                            // through redPacketAdded.
                            if (resultRoleId != 0 && !Dy.isRedPacketAdded()) {
                                Dy.floatItems.add(new FloatItem("\u7ea2\u5305", 0x99000000, 0x99000000, "\ue600", "0"));
                                Dy.floatingMenu.report("\u7ea2\u5305", "1");
                                Dy.setRedPacketAdded(true);
                            }
                            if (reportingLogBean != null) {
                                Dy.updateTowerState(reportingLogBean);
                            }
                            // Passes false so this call does not use up the once-only
                            // report-driven display.
                            Dy.showTowerHome(false);
                        } else if (code == -20220402001L) {
                            Dy.info.setTowerStateBean(null);
                            Dy.info.setTowerFloorBean(null);
                        } else if (code == -20220402004L) {
                            Dy.setNeedTowerState(true);
                            Dy.info.setTowerStateBean(null);
                            Dy.info.setTowerFloorBean(null);
                            Dy.showTowerHome(false);
                        } else if (code != -20220402002L && code != -20220412L) {
                            if (code == -20220402005L) {
                                Dy.info.setTowerStateBean(null);
                                Dy.info.setTowerFloorBean(null);
                                Dy.loginPrefs.edit().putBoolean("isTowerHomeShow", true).apply();
                            }
                        } else {
                            Dy.info.setTowerStateBean(null);
                            Dy.info.setTowerFloorBean(null);
                            if (activity != null) {
                                String resultMessage = object.getString("result");
                                Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "tower", params);
    }

    /**
     * Asks for a role's current floor and updates the floor bean and the stored per-role floor
     * when a bean exists and the returned role id is non-zero; the listener is called with null
     * after any response that arrives, even if parsing failed, but not on a transport failure.
     */
    public static void queryTowerFloor(int roleId, final DysdkCallbackListener listener) {
        String params = "&type=floor&role_id=" + roleId;
        DysdkHttpHelper.getInstance().post("tower", params, new DysdkHttpCallbackListener() {

            @Override
            public void callback(DysdkHttpBean response) {
                if (response.getCode() == 0) {
                    try {
                        JSONObject object = new JSONObject(response.getReturnData());
                        if (object.getInt("code") == 0) {
                            JSONObject result = object.getJSONObject("result");
                            int floor = result.getInt("floor");
                            int resultRoleId = result.getInt("role_id");
                            TowerFloorBean towerFloorBean = Dy.info.getTowerFloorBean();
                            if (towerFloorBean != null && resultRoleId != 0) {
                                towerFloorBean.setFloor(floor);
                                towerFloorBean.setRoleId(resultRoleId);
                                Dy.prefs.put(String.valueOf(resultRoleId), Integer.valueOf(floor));
                                Dy.prefs.save();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.callback(null);
                }
            }
        });
    }

    /**
     * Copies the reported level and server name into the tower state when the player id matches
     * the tower role, and always records the reporting player as the current role.
     */
    public static void updateTowerState(DysdkReportingLogBean reportingLogBean) {
        if (gameId != 75 || !hasTowerInfo()) {
            return;
        }
        try {
            String level = new JSONObject(reportingLogBean.getData()).optString("level");
            String serverName = new JSONObject(reportingLogBean.getData()).optString("serverName");
            // A non-numeric player id or level throws; the broad catch then skips the rest,
            // including setCurRoleId.
            int playerId = Integer.parseInt(reportingLogBean.getPlayerId());
            TowerStateBean towerStateBean = info.getTowerStateBean();
            if (!TextUtils.isEmpty(level) && playerId != 0) {
                if (playerId == towerStateBean.getRoleId()) {
                    towerStateBean.setRoleLevel(Integer.parseInt(level));
                    towerStateBean.setServerId(serverName);
                }
            }
            towerStateBean.setCurRoleId(playerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the activity web view and adds a floating menu item for each activity with a URL,
     * unless the time stored under isAdShow is less than 3,200,000 ms (about 53 minutes) ago.
     */
    public static void showActivity(String acts, String url, int width, int height, boolean force) {
        if (!TextUtils.isEmpty(url)) {
            long lastShow = prefs.getLong("isAdShow", 0L);
            if (new Date().getTime() - lastShow < 3200000L) {
                return;
            }
            showActivityWebView(acts, force, url, 1, width, height, 1, 1, null, true);
            try {
                JSONArray array = new JSONArray(acts);
                for (int index = 0; index < array.length(); index++) {
                    JSONObject object = array.optJSONObject(index);
                    // url, icon, title, web_width and web_height are required; a missing key stops
                    // the loop, and items added before it stay in floatItems.
                    String actUrl = object.getString("url");
                    String icon = object.getString("icon");
                    String title = object.getString("title");
                    int webWidth = object.getInt("web_width");
                    int webHeight = object.getInt("web_height");
                    if (!TextUtils.isEmpty(acts) && !TextUtils.isEmpty(actUrl)) {
                        floatItems.add(new FloatItem(title, 0x99000000, 0x99000000, icon, "0", actUrl, webWidth, webHeight, acts));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receiver registered by downloadApk; when a download finishes it opens the system installer
     * for the file at Dy.getDownloadPath().
     */
    public static class DysdkDownloadReceiver extends BroadcastReceiver {
        /**
         * Does nothing if the file is missing; from API 24 it shares the file through a
         * FileProvider whose authority is the package name, with read permission granted, and on
         * older versions it passes a plain file URI.
         */
        public final void installApk(Context context, String path) {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uriForFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uriForFile = FileProvider.getUriForFile(context, context.getPackageName(), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uriForFile = Uri.fromFile(file);
            }
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Objects.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    installApk(context, Dy.getDownloadPath());
                    context.unregisterReceiver(this);
                }
            } else if (!TextUtils.isEmpty(Dy.getDownloadPath())) {
                installApk(context, Dy.getDownloadPath());
            }
        }
    }
}
