/*
 * No-argument callback; Init forwards each finished Dysdk logout through it.
 */
package com.galdario.dysdk.utils;

public interface DysdkLogoutListener {
    void callback();
}
