/*
 * Holds the outcome of one SDK POST as given to the callback listener: a status code, a readable
 * message and the raw response body.
 */
package com.galdario.dysdk.modle;

public class DysdkHttpBean {

    //错误码（0：成功  1：网络状态出错  2：请求失败）
    private int code;
    //错误信息
    private String msg;
    /**
     * Raw response text; only code 0 fills it, so it stays null when code is 1 or 2.
     */
    private String returnData;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getReturnData() {
        return returnData;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setReturnData(String returnData) {
        this.returnData = returnData;
    }

    @Override
    public String toString() {
        return "DysdkInfoBean{" +
                ", code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", returnData='" + returnData + '\'' +
                '}';
    }
}
