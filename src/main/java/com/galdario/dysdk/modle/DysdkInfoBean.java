/*
 * Holds the shared configuration and session state the SDK reads while it sends requests: the
 * server base address, the form-encoded prefix that starts every POST body, login results, device
 * identifiers, screen data and several server-issued int switches. The constructor picks the base
 * address once, from whether a marker file exists on external storage, so the address is fixed for
 * the life of each instance. DysdkHttpHelper reads getSdkUrl, getPostData and getAgent from
 * Dy.info on every request, so these must be set before posting. Apart from that one check,
 * all members are plain get/set state with no validation.
 */
package com.galdario.dysdk.modle;

import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

import org.json.JSONArray;

import unnamed.KefuInfo;
import unnamed.TowerFloorBean;
import unnamed.TowerStateBean;

public class DysdkInfoBean {
    //SDK服务地址（正式/预发）
    private String sdkUrl = "https://api.sdk.example/";
    // POST数据
    private String postData;
    //登录账号信息
    private DysdkUserInfoBean userInfo;
    //登录token
    private DysdkTokenInfoBean tokenInfo;
    //登录结果
    private DysdkResultBean result;
    //屏幕方向
    private int ori = -1;
    //屏幕分辨率
    private DisplayMetrics metrics;
    //客服信息
    private KefuInfo kefuInfo;
    //imeiId
    private String imeiId = "";
    //UA配置
    private String agent;
    //SDK需要商户绑定手机
    private int needBind;
    //SDK是否需要商户自己实名
    private int needFcm = 0;
    /**
     * Like imeiId, these start as empty strings rather than null, so reading them before their
     * setters run yields an empty string.
     */
    private String macAddr = "";
    private String androidId = "";
    /**
     * Only stored, returned and printed by toString; nothing in this class reads them otherwise.
     */
    private TowerStateBean towerStateBean;
    private TowerFloorBean towerFloorBean;
    /**
     * sdk_tips through xzs are left out of toString, so a logged instance never shows them; the
     * int flags start at 0 and xzs at null.
     */
    private String sdk_tips = "";
    private int is_ptb = 0;
    private int is_sign = 0;
    private int yybCutoverLogin = 0;
    private int yybCutoverPay = 0;
    private JSONArray xzs;

    /**
     * Runs the address check only at construction, so the marker file is read again only when a
     * new instance is created.
     */
    public DysdkInfoBean() {
        setAdsdkUrl();
    }

    // 外部存储根目录存在 GD_ADSDK_PRE 文件时切换到预发地址
    private void setAdsdkUrl() {
        // The marker path is the external storage root plus a separator plus the file name; for a
        // root of /sdcard the checked file is /sdcard/GD_ADSDK_PRE.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        try {
            File file = new File(rootPath + "GD_ADSDK_PRE");
            // Existence alone decides; the file's contents are never read.
            if (file.exists()) {
                sdkUrl = "https://api-pre.sdk.example/";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getAgent() {
        return agent;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getImeiId() {
        return imeiId;
    }

    public int getIs_ptb() {
        return is_ptb;
    }

    public int getIs_sign() {
        return is_sign;
    }

    public KefuInfo getKefuInfo() {
        return kefuInfo;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public DisplayMetrics getMetrics() {
        return metrics;
    }

    public int getNeedBind() {
        return needBind;
    }

    public int getNeedFcm() {
        return needFcm;
    }

    /**
     * Returns -1 until setOri is called.
     */
    public int getOri() {
        return ori;
    }

    /**
     * DysdkHttpHelper prepends this with no separator: a prefix of "a=1&" and data "b=2" send
     * "a=1&b=2", and a null prefix makes the body start with the text null.
     */
    public String getPostData() {
        return postData;
    }

    public DysdkResultBean getResult() {
        return result;
    }

    /**
     * There is no setter, so only the constructor's marker-file check can change this value.
     */
    public String getSdkUrl() {
        return sdkUrl;
    }

    public String getSdk_tips() {
        return sdk_tips;
    }

    public DysdkTokenInfoBean getTokenInfo() {
        return tokenInfo;
    }

    public TowerFloorBean getTowerFloorBean() {
        return towerFloorBean;
    }

    public TowerStateBean getTowerStateBean() {
        return towerStateBean;
    }

    public DysdkUserInfoBean getUserInfo() {
        return userInfo;
    }

    public JSONArray getXzs() {
        return xzs;
    }

    public int getYybCutoverLogin() {
        return yybCutoverLogin;
    }

    public int getYybCutoverPay() {
        return yybCutoverPay;
    }

    /**
     * Becomes the User-Agent header of every later POST.
     */
    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setImeiId(String imeiId) {
        this.imeiId = imeiId;
    }

    public void setIs_ptb(int is_ptb) {
        this.is_ptb = is_ptb;
    }

    public void setIs_sign(int is_sign) {
        this.is_sign = is_sign;
    }

    public void setKefuInfo(KefuInfo kefuInfo) {
        this.kefuInfo = kefuInfo;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public void setMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public void setNeedBind(int needBind) {
        this.needBind = needBind;
    }

    public void setNeedFcm(int needFcm) {
        this.needFcm = needFcm;
    }

    public void setOri(int ori) {
        this.ori = ori;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setResult(DysdkResultBean result) {
        this.result = result;
    }

    public void setSdk_tips(String sdk_tips) {
        this.sdk_tips = sdk_tips;
    }

    public void setTokenInfo(DysdkTokenInfoBean tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public void setTowerFloorBean(TowerFloorBean towerFloorBean) {
        this.towerFloorBean = towerFloorBean;
    }

    public void setTowerStateBean(TowerStateBean towerStateBean) {
        this.towerStateBean = towerStateBean;
    }

    public void setUserInfo(DysdkUserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public void setXzs(JSONArray xzs) {
        this.xzs = xzs;
    }

    public void setYybCutoverLogin(int yybCutoverLogin) {
        this.yybCutoverLogin = yybCutoverLogin;
    }

    public void setYybCutoverPay(int yybCutoverPay) {
        this.yybCutoverPay = yybCutoverPay;
    }

    @Override
    public String toString() {
        // Quotes each field; nested beans print through their own toString and null fields print
        // as null.
        return "DysdkInfoBean{" +
                "sdkUrl='" + sdkUrl + '\'' +
                ", postData='" + postData + '\'' +
                ", userInfo='" + userInfo + '\'' +
                ", tokenInfo='" + tokenInfo + '\'' +
                ", result='" + result + '\'' +
                ", ori='" + ori + '\'' +
                ", metrics='" + metrics + '\'' +
                ", imeiId='" + imeiId + '\'' +
                ", agent='" + agent + '\'' +
                ", needBind='" + needBind + '\'' +
                ", needFcm='" + needFcm + '\'' +
                ", macAddr='" + macAddr + '\'' +
                ", androidId='" + androidId + '\'' +
                ", towerStateBean='" + towerStateBean + '\'' +
                ", towerFloorBean='" + towerFloorBean + '\'' +
                '}';
    }

    /**
     * Returns a fixed literal, not a field, so no setter can change it.
     */
    public String getSdkGar() {
        return "YOUR_SDK_GAR_KEY";
    }
}
