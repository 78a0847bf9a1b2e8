/*
 * Holds one static login callback that any code in the process can read or replace.
 */
package unnamed;

import com.galdario.dysdk.utils.DysdkCallbackListener;

/**
 * 登录回调的静态持有类
 */
public class CallbackHolder {
    public static DysdkCallbackListener listener = null;
}
