/*
 * Carries one result code and message to DysdkCallbackListener callbacks; the setters fill it and
 * the getters read it.
 */
package com.galdario.dysdk.modle;

public class DysdkResBean {

    //结果码（0：成功）
    private int code;
    //结果信息
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
