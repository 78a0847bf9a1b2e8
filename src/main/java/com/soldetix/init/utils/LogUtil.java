/*
 * Writes info and error messages to logcat under the "dysdk" tag. When GdInit.isWriteLogToFile is
 * set, it also appends each message with a millisecond timestamp to GD_DEBUG_LOG.txt at the root
 * of external storage. writeToFile is synchronized so that lines from different threads don't
 * interleave, and write failures are only printed.
 */
package com.soldetix.init.utils;

import android.os.Environment;
import android.util.Log;

import com.soldetix.init.GdInit;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static final String TAG = "dysdk";

    public static void i(String msg) {
        Log.i(TAG, msg);
        writeToFile("I", msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        writeToFile("E", msg);
    }

    private static synchronized void writeToFile(String level, String msg) {
        if (!GdInit.isWriteLogToFile) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GD_DEBUG_LOG.txt");
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write(time + " " + level + "/" + TAG + ": " + msg + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
