/*
 * Receives one int result, such as 1 or 0 from the privacy dialog or the code from
 * FcmListener.onResult.
 */
package com.soldetix.init.utils;

public interface FcmCallbackListener {
    void callback(int result);
}
