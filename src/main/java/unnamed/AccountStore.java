/*
 * Keeps saved accounts in accounts.json under Dy.soldetixDir as a JSON array of {user, pwd}
 * objects, most recent first, with at most one entry per user. Every change reads the whole file,
 * builds a new array and rewrites it. read turns a missing, unreadable or malformed file into an
 * empty array, so the first save starts fresh. The constructor publishes itself in instance, so
 * the most recently built store wins.
 */
package unnamed;

import com.galdario.dysdk.Dy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台各游戏共用的账号文件（Dy.soldetixDir 下的 JSON 数组），每个账号一条，最近保存的在前
 */
public class AccountStore {

    public static AccountStore instance;

    public File file;

    public AccountStore() {
        file = new File(Dy.soldetixDir, "accounts.json");
        instance = this;
    }

    public List<DysdkResponseBean> queryAll() {
        List<DysdkResponseBean> list = new ArrayList<>();
        JSONArray array = read();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            DysdkResponseBean bean = new DysdkResponseBean();
            // code holds the list position, not a stored id, so it shifts whenever an earlier
            // entry is saved or removed; missing keys come back as empty strings.
            bean.setCode(index);
            bean.setMessage(object.optString("user"));
            bean.setData(object.optString("pwd"));
            list.add(bean);
        }
        return list;
    }

    public void save(String user, String pwd) {
        // The new entry goes first and any older entry for the same user is skipped; saving a into
        // [b, a] gives [a, b].
        JSONArray array = new JSONArray();
        array.put(entry(user, pwd));
        JSONArray old = read();
        for (int index = 0; index < old.length(); index++) {
            if (!user.equals(old.optJSONObject(index).optString("user"))) {
                array.put(old.optJSONObject(index));
            }
        }
        write(array);
    }

    public void remove(String user) {
        // The file is rewritten even when the user is not found, in which case its content stays
        // the same.
        JSONArray array = new JSONArray();
        JSONArray old = read();
        for (int index = 0; index < old.length(); index++) {
            if (!user.equals(old.optJSONObject(index).optString("user"))) {
                array.put(old.optJSONObject(index));
            }
        }
        write(array);
    }

    /**
     * 修改已保存账号的密码，flag 为 1 时同时移到最前
     */
    public void updateAccount(int flag, String user, String pwd) {
        JSONArray old = read();
        for (int index = 0; index < old.length(); index++) {
            if (user.equals(old.optJSONObject(index).optString("user"))) {
                // Flag 1 goes through save, which also moves the entry to the front: updating b in
                // [a, b] gives [b, a] with flag 1 and [a, b] otherwise.
                if (flag == 1) {
                    save(user, pwd);
                } else {
                    try {
                        old.put(index, entry(user, pwd));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    write(old);
                }
                // Stops at the first match; an unknown user writes nothing at all.
                return;
            }
        }
    }

    public JSONObject entry(String user, String pwd) {
        JSONObject object = new JSONObject();
        try {
            object.put("user", user);
            object.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public JSONArray read() {
        if (!file.exists()) {
            return new JSONArray();
        }
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The whole file is decoded as UTF-8 before parsing, the same encoding write uses.
            return new JSONArray(out.toString("utf-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public void write(JSONArray array) {
        try {
            // FileOutputStream truncates, so each write replaces the whole file. If the directory
            // is missing, opening fails and the error is only printed.
            FileOutputStream out = new FileOutputStream(file);
            out.write(array.toString().getBytes("utf-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
