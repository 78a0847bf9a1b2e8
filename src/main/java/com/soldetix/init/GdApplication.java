/*
 * Reads the SDK configuration from the application's manifest meta-data at process start and
 * copies it into static fields on GdInit. The crash handler is installed first so failures during
 * setup are caught, and the process exits when no meta-data bundle is found. Missing required ids
 * only print a warning, while optional values fall back to defaults. Above Android P it loads a
 * cached OAID or requests a new one, then hands off to GdChannel.appCreate.
 */
package com.soldetix.init;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.soldetix.init.oaid.ImeiOaidProviderHelper;
import com.soldetix.init.utils.CrashCatchHandler;

public class GdApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashCatchHandler.getInstance().init(this);
        Bundle appInfo = GdInit.getApplicationMataData(this);
        if(appInfo == null){
            System.out.println("没有找到Mata数据，请检查！");
            // The process exits here because every later step reads from the meta-data bundle.
            System.exit(0);
            return;
        }
        // Bundle.getInt returns 0 for an absent key, so 0 is treated as missing; startup still
        // continues after the warning.
        GdInit.topGameId = appInfo.getInt("topGameId");  //获取topappid
        if(GdInit.topGameId == 0){
            System.out.println("缺少必要参数, " +
                    "在application中添加<meta-data android:name=\"topGameId\" android:value=\"xxx\" />，" +
                    "xxx请查看接入文档！");
        }
        GdInit.gameId = appInfo.getInt("gameId");  //获取appid
        if(GdInit.gameId == 0){
            System.out.println("缺少必要参数, " +
                    "在application中添加<meta-data android:name=\"gameId\" android:value=\"xxx\" />，" +
                    "xxx请查看接入文档！");
        }
        GdInit.channelId = appInfo.getInt("channelId");  //获取渠道号
        if(GdInit.channelId == 0){
            System.out.println("缺少必要参数, " +
                    "在application中添加<meta-data android:name=\"channelId\" android:value=\"xxx\" />，" +
                    "xxx请查看接入文档！");
        }
        GdInit.channelName = appInfo.getString("channelName");  //获取渠道名
        // getString returns null when the key is absent, which is why null marks a missing name.
        if(GdInit.channelName == null){
            System.out.println("缺少必要参数, " +
                    "在application中添加<meta-data android:name=\"channelName\" android:value=\"xxx\" />，" +
                    "xxx请查看接入文档！");
        }
        GdInit.sharedPreferences = getSharedPreferences("GD_LOGINFO", Context.MODE_PRIVATE);
        //渠道包预留版本号设置
        GdInit.channelVer = appInfo.getString("channelVer","");
        GdInit.mainActivity = appInfo.getString("mainActivity","");
        GdInit.oaidVer = appInfo.getString("msaOaidVer","");
        // Falls back to "release" when the key is absent.
        GdInit.mainRun = appInfo.getString("mainRun","release");
        // The privacy dialog flag is true unless the meta-data sets it to false.
        GdInit.isPrivacy = appInfo.getBoolean("isShowPrivacy",true);
        GdInit.privacyUseragreement = appInfo.getString("userAgreementUrl", GdInit.privacyUseragreement);
        GdInit.privacyPrivacypolicy = appInfo.getString("privacyUrl", GdInit.privacyPrivacypolicy);
        // Entries in this list are separated by "@@@@".
        GdInit.showPrivacyList = appInfo.getString("privacyList","存储权限：实现账号、图片的缓存和使用，图片的保存和分享；@@@@设备信息：读取设备唯一标识用于保护账号安全和福利发放；");
        GdInit.thirdSdkList = appInfo.getString("thirdSdkList","");
        GdInit.isWriteLogToFile = appInfo.getBoolean("isWriteLogToFile", false);
        // Only above Android 9 (P): an OAID saved under my_oaid_data is reused, and the helper is
        // asked to fetch one only when none is saved.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            GdInit.oaid = GdInit.sharedPreferences.getString("my_oaid_data","");
            if(TextUtils.isEmpty(GdInit.oaid)) {
                ImeiOaidProviderHelper.getOaid(this);
            }
        }
        // Runs last so channel setup sees every field set above.
        GdChannel.appCreate(this);
    }

    /**
     * 用于外部增加权限
     * */
    public static void setPermission(String[] addPermissionList) {
        // Replaces any earlier list instead of merging with it.
        GdInit.addPermissionList = addPermissionList;
    }
}
