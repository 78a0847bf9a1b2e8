/*
 * Static slot for the verification callback, read by the verification dialog when it finishes.
 */
package unnamed;

/**
 * 实名认证回调的静态持有类
 */
public class FcmListenerHolder {
    public static FcmListener listener = null;
}
