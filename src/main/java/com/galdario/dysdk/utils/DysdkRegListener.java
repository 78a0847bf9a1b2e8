/*
 * No-argument callback; Init hooks it so that each registration reaches onRegister.
 */
package com.galdario.dysdk.utils;

public interface DysdkRegListener {
    void callback();
}
