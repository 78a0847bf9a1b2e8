/*
 * Holds the login token for a user with its login time, user id, expiry length and game id, each
 * set separately. toString prints token, time, uid and outTime but leaves gid out.
 */
package com.galdario.dysdk.modle;

public class DysdkTokenInfoBean {
    //登录token
    private String token;
    //登录时间
    private int time;
    //登录用户uid
    private int uid;
    //过期时长
    private int outTime;
    //游戏id
    private int gid;

    public int getGid() {
        return gid;
    }

    /**
     * Stored as given; this class never compares time and outTime, so any expiry check happens
     * elsewhere.
     */
    public int getOutTime() {
        return outTime;
    }

    public int getTime() {
        return time;
    }

    public String getToken() {
        return token;
    }

    public int getUid() {
        return uid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public void setOutTime(int outTime) {
        this.outTime = outTime;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "DysdkTokenInfoBean{" +
                "token='" + token + '\'' +
                ", time='" + time + '\'' +
                ", uid='" + uid + '\'' +
                ", outTime='" + outTime + '\'' +
                '}';
    }
}
