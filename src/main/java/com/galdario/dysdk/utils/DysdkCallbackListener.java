/*
 * Callback contract that receives one DysdkResBean with a result code and message.
 */
package com.galdario.dysdk.utils;

import com.galdario.dysdk.modle.DysdkResBean;

public interface DysdkCallbackListener {
    void callback(DysdkResBean res);
}
