/*
 * Callback that receives the DysdkHttpBean produced by a DysdkHttpHelper post request.
 */
package com.galdario.dysdk.utils;

import com.galdario.dysdk.modle.DysdkHttpBean;

public interface DysdkHttpCallbackListener {
    void callback(DysdkHttpBean http);
}
