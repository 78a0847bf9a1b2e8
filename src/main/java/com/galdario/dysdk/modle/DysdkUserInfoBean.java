/*
 * Holds the logged-in account: uid, bound phone, real-name flag, game id, user name and real-name
 * info. Setters store values as given with no checks, and toString prints all six fields quoted.
 */
package com.galdario.dysdk.modle;

public class DysdkUserInfoBean {

    //uid
    private int uid;
    //绑定手机号
    private String bind_phone;
    //是否需要实名
    private int fcm = 0;
    //游戏ID
    private int game_id;
    //登录的用户名
    private String uname;
    //实名信息
    private String pi = "";

    public String getBindPhone() {
        return bind_phone;
    }

    /**
     * Defaults to 0, so an account whose data never calls setFcm reads as 0.
     */
    public int getFcm() {
        return fcm;
    }

    public int getGameId() {
        return game_id;
    }

    /**
     * Starts as an empty string rather than null, unlike bind_phone and uname, which stay null
     * until set.
     */
    public String getPi() {
        return pi;
    }

    public int getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public void setBindPhone(String bind_phone) {
        this.bind_phone = bind_phone;
    }

    public void setFcm(int fcm) {
        this.fcm = fcm;
    }

    public void setGameId(int game_id) {
        this.game_id = game_id;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    @Override
    public String toString() {
        return "DysdkUserInfoBean{" +
                "uid='" + uid + '\'' +
                ", uname='" + uname + '\'' +
                ", game_id='" + game_id + '\'' +
                ", bind_phone='" + bind_phone + '\'' +
                ", fcm='" + fcm + '\'' +
                ", pi='" + pi + '\'' +
                '}';
    }
}
