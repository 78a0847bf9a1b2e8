/*
 * Wraps the private "dysdk_data" SharedPreferences file with typed getters and one shared editor.
 * Values passed to put sit in that editor and reach storage only after save (asynchronous apply)
 * or commit (synchronous, returns success).
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 数据的 SharedPreferences 读写：put 只写入编辑器，save 异步提交，commit 同步提交
 */
public class PrefsHelper {

    public SharedPreferences preferences;
    /**
     * Created once in the constructor and reused, so puts from different callers pile up until the
     * next save or commit.
     */
    public SharedPreferences.Editor editor;

    public PrefsHelper(Context context) {
        preferences = context.getSharedPreferences("dysdk_data", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    /**
     * Any other type, including null, is ignored and nothing is written.
     */
    public void put(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
    }

    public void save() {
        editor.apply();
    }

    public boolean commit() {
        return editor.commit();
    }
}
