/*
 * Shared static slot that holds one HTTP callback listener, initially null.
 */
package unnamed;

import com.galdario.dysdk.utils.DysdkHttpCallbackListener;

/**
 * HTTP 回调的静态持有类
 */
public class HttpCallbackHolder {
    public static DysdkHttpCallbackListener callback = null;
}
