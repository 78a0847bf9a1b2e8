/*
 * Holds a single URL string behind a plain getter and setter.
 */
package com.galdario.dysdk.modle;

public class DysdkResultBean {

    //登录结果地址
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
