/*
 * Drives the launch screen's startup sequence. After a short delay it shows the privacy consent
 * dialog on first run, then gathers missing runtime permissions, optionally requests them, and
 * finally sends a one-time init request to the server. onCreate starts the chain; init builds the
 * static permissionList and either requests permissions with code 235 or goes straight to
 * initHttp; onRequestPermissionsResult resumes the chain when the host forwards that result.
 * initHttp is guarded by a static flag so it runs once per process, and its reply can clear the
 * first-run flag and store a device id in GdInit's shared preferences.
 */
package com.soldetix.init;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;
import com.soldetix.init.fragment.PrivacyViewDailogFragment;
import com.soldetix.init.utils.FcmCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GdSplashActivity {
    /**
     * Set on the first initHttp call and never reset in this class, so every later call in the
     * same process returns at once.
     */
    private static boolean initHttpOut = false;
    /**
     * Becomes true as soon as the init request's callback runs, whatever its reply code, so it
     * means a response arrived, not that it succeeded.
     */
    public static boolean isInitHttpOut2 = false;

    /**
     * 在launch界面的Activity的onCreate中调用
     *
     * @param activity
     */
    public static void onCreate(final Activity activity, final Context context) {
        // Set before the delayed task is posted, because the privacy fragment transaction below
        // uses GdInit.fragmentManager.
        GdInit.fragmentManager = activity.getFragmentManager();
        GdInit.initScale(activity);
        GdInit.initOri(activity);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read only after the 500 ms delay; the default true makes a missing preference
                // count as a first run.
                GdInit.isFrist = GdInit.sharedPreferences.getBoolean("isFrist", true);
                // The consent dialog appears only on a first run with isPrivacy set; otherwise
                // initialization starts directly.
                if (GdInit.isFrist && GdInit.isPrivacy) {
                    PrivacyViewDailogFragment f = new PrivacyViewDailogFragment();
                    // When checkFragmentsFromTag returns false for this tag, nothing is added and
                    // init is not reached from this path.
                    if (GdInit.checkFragmentsFromTag("dysdk_privacy_fragment")) {
                        f.setCallback(new FcmCallbackListener() {
                            @Override
                            public void callback(int result) {
                                // Result 1 means consent. Any other value opens a non-cancelable
                                // confirmation: its positive button kills the process, and its
                                // negative button only closes the dialog, leaving init unstarted.
                                if (result == 1) {
                                    init(activity, context);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("温馨提示");
                                    builder.setMessage("不授权同意《用户协议》和《隐私政策》将无法进行游戏！是否确认取消授权并退出游戏？");
                                    builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }
                                    });
                                    builder.setNegativeButton("我再看看", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                }
                            }
                        });
                        // The showList argument is set only for a non-null, non-empty string;
                        // otherwise the fragment gets no arguments.
                        if (GdInit.showPrivacyList != null && !"".equals(GdInit.showPrivacyList)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("showList", GdInit.showPrivacyList);
                            f.setArguments(bundle);
                        }
                        // commitAllowingStateLoss lets the add go through even if the activity
                        // saved its state during the delay, at the cost of the fragment not being
                        // restored from that state.
                        GdInit.fragmentManager.beginTransaction().add(f, "dysdk_privacy_fragment").commitAllowingStateLoss();
                    }
                } else {
                    init(activity, context);
                }

            }
        }, 500);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // 235 is the request code used by init; results for other codes are ignored here.
        if (requestCode == 235) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    // Only READ_PHONE_STATE touches GdInit.sdkPhonePermission: a denial, or a
                    // rationale that can still be shown, sets it false, and nothing here sets it
                    // true.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        GdInit.sdkPhonePermission = false;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                        GdInit.sdkPhonePermission = false;
                    }
                }
                // Each answered permission is removed from the shared list, whether it was granted
                // or not.
                permissionList.remove(permissions[i]);
            }
            // Runs after all results are processed; the initHttpOut guard makes any repeat call
            // return immediately.
            initHttp(activity);
        }
    }

    /**
     * Static and shared across calls, filled by init with permission names that are not yet
     * granted; its contains checks keep the entries free of duplicates.
     */
    public static final List<String> permissionList = new ArrayList<>();

    private static void init(Activity activity, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否有读取手机标示符的权限，存储权限
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.READ_PHONE_STATE);
                }
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            String permissionStr = GdInit.getApplicationMataData(context).getString("requestPermissions", "");
            if (!TextUtils.isEmpty(permissionStr)) {
                String[] perStr = permissionStr.split("@");
                if (perStr.length > 0) {
                    for (String each : perStr) {
                        if (!permissionList.contains(each) && activity.checkSelfPermission(each) != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(each);
                        }
                    }
                }
            }
            // GdInit.addPermissionList gets the same duplicate and grant checks.
            if (GdInit.addPermissionList.length > 0) {
                for (String addPermission : GdInit.addPermissionList) {
                    if (!permissionList.contains(addPermission) && activity.checkSelfPermission(addPermission) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(addPermission);
                    }
                }
            }
            if (permissionList.size() > 0) {
                String[] permissions = permissionList.toArray(new String[]{});
                long beforeTime = System.currentTimeMillis();
                long localTime = GdInit.sharedPreferences.getLong("request_permission_time", 0);
                int hour = GdInit.getApplicationMataData(context).getInt("requestPermissionIntervalHour", 0);
                boolean isRequestPermission = GdInit.getApplicationMataData(context).getBoolean("isRequestPermission", true);
                // The request is made only when more milliseconds than hour × 3,600,000 have
                // passed since the stored time. For example, hour 24 needs 86,400,000 ms, so a
                // request 10 hours earlier skips asking. hour 0 asks every time. The product is
                // int arithmetic, so hour must stay at or below 596.
                if ((beforeTime - localTime) > (hour * 60 * 60 * 1000) && isRequestPermission) {
                    // The result arrives in the host activity, which must forward it to
                    // onRequestPermissionsResult for initHttp to run; the timestamp is stored only
                    // when a request is actually made.
                    activity.requestPermissions(permissions, 235);
                    GdInit.sharedPreferences.edit().putLong("request_permission_time", beforeTime).apply();
                } else {
                    // Inside the interval, or with isRequestPermission false, startup continues
                    // without asking.
                    initHttp(context);
                }
            } else {
                initHttp(context);
            }
        } else {
            initHttp(context);
        }
    }

    private static void initHttp(final Context context) {
        // The flag is set before the task is scheduled, so a second call from the permission path
        // and the direct path cannot start two init requests.
        if (initHttpOut) {
            return;
        }
        isWriteLogToFile();
        initHttpOut = true;
        GdInit.initData(context);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                String params = "";
                // First runs append "&first=1" to the request; later runs send an empty suffix.
                if (GdInit.isFrist) {
                    params += "&first=1";
                }
                DysdkHttpHelper.getInstance().post("init", params, new DysdkHttpCallbackListener() {
                    @Override
                    public void callback(DysdkHttpBean bean) {
                        isInitHttpOut2 = true;
                        // Only transport code 0 combined with a JSON code of 1 on a first run has
                        // an effect: the did is stored under my_imei_data, isFrist is cleared, and
                        // GdInit.initPostData rebuilds the post data. A missing code counts as 0,
                        // so nothing is saved.
                        if (bean.getCode() == 0) {
                            try {
                                JSONObject js = new JSONObject(bean.getReturnData());
                                int code = js.optInt("code", 0);
                                if (code == 1 && GdInit.isFrist) {
                                    // A missing result object throws JSONException, which is
                                    // caught below, leaving isFrist true in preferences so the
                                    // next launch sends first=1 again.
                                    JSONObject data = js.getJSONObject("result");
                                    String did = data.optString("did", "");
                                    GdInit.sharedPreferences.edit().putBoolean("isFrist", false).putString("my_imei_data", did).apply();
                                    Dy.info.setImeiId(did);
                                    Dy.refreshPostData(context);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        int oaidTime = 0;
        // On API 29 and later, while GdInit.oaid is still null, the request waits 1000 ms;
        // otherwise it is scheduled with no delay.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && GdInit.oaid == null) {
            oaidTime = 1000;
        }
        // Timer runs the task on its own background thread, so the post is issued off the main
        // thread.
        new Timer().schedule(task, oaidTime);
    }

    private static void isWriteLogToFile() {
        // A file named GD_DEBUG_SWITCH at the external storage root turns file logging on; its
        // absence leaves GdInit.isWriteLogToFile unchanged rather than setting it false.
        String filePathDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        try {
            File switchFile = new File(filePathDir + "GD_DEBUG_SWITCH");
            if (switchFile.exists()) {
                GdInit.isWriteLogToFile = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
