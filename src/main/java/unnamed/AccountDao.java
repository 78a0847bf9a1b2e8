/*
 * Keeps saved login accounts in a local SQLite table, one row per insert with an autoincrement id.
 * queryAll maps each row into a DysdkResponseBean by reusing its fields: the id goes into code,
 * the user name into message and the password into data, ordered by id. insert and delete take the
 * table name from the caller.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库保存的登录账号，按保存先后排列
 */
public class AccountDao extends SQLiteOpenHelper {

    public AccountDao(Context context) {
        super(context, "dysdk_login.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS GdsdkLoginInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, UserName TEXT, PassWord TEXT)");
    }

    /**
     * The version passed to the constructor is fixed at 1, so this never runs and an existing
     * table is kept as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<DysdkResponseBean> queryAll() {
        List<DysdkResponseBean> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("GdsdkLoginInfo", new String[]{"id", "UserName", "PassWord"},
                null, null, null, null, "id");
        while (cursor.moveToNext()) {
            DysdkResponseBean bean = new DysdkResponseBean();
            bean.setCode(cursor.getInt(0));
            bean.setMessage(cursor.getString(1));
            bean.setData(cursor.getString(2));
            list.add(bean);
        }
        // Closing releases the cursor's window; the list already holds copies of every row.
        cursor.close();
        return list;
    }

    public void insert(ContentValues values, String table) {
        getWritableDatabase().insert(table, null, values);
    }

    public void delete(int id, String table) {
        // The id is bound as a selection argument, and an id that matches no row deletes nothing.
        getWritableDatabase().delete(table, "id = ?", new String[]{String.valueOf(id)});
    }
}
