/*
 * Downloads an APK into the app's files directory on a background thread, then starts the system
 * installer; when storage permission is missing or external storage is not mounted, it opens the
 * URL in a browser instead. startDownload stores the views, context and URL, picks the target file
 * and calls startDownloadTask, which starts downloadTask and dismisses the host dialog.
 * downloadTask streams into apkFile and, at end of stream, posts message 2, so installApk runs on
 * the thread that owns handler. All of this state lives on the shared singleton, so startDownload
 * must run before any message reaches handler. getLocalVersion, hasAsset and readVersionJson
 * separately read a version number from the bundled ver.json asset.
 */
package unnamed;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdario.dysdk.Dy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ApkUpdater {
    public String apkUrl;
    public File apkFile;
    public Context context;
    public TextView progressText;
    public ProgressBar progressBar;
    public LinearLayout statusLayout;
    public RelativeLayout progressLayout;
    public static ApkUpdater instance;
    /**
     * Checked before every read in downloadTask; nothing in this class sets it to true.
     */
    public boolean downloadCancelled = false;

    public static synchronized ApkUpdater getInstance() {
        if (instance == null)
            instance = new ApkUpdater();
        return instance;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread must have a Looper and is where the view updates and installApk run.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 carries a percent in obj for the text and bar, 2 means the file is
            // complete and triggers install, 3 swaps the status layout for the transparent
            // progress layout.
            switch (msg.what) {
            case 1: {
                // obj must be a boxed Integer; any other type throws ClassCastException here.
                int progress = (int) (msg.obj);
                progressText.setText(progress + "%");
                progressBar.setProgress(progress);
                break;
            }
            case 2:
                installApk();
                break;
            case 3:
                progressLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.GONE);
                progressLayout.setBackgroundColor(Color.TRANSPARENT);
                break;

            }
        }
    };

    public void installApk() {
        try {
            // Nothing is installed if the file was never written, e.g. when the first connection
            // failed.
            if (!apkFile.exists()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String packageName = context.getApplicationContext().getPackageName();
                uri = FileProvider.getUriForFile(context, packageName, apkFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
            // The process ends right after the installer activity is requested, so no code after
            // installApk runs on this thread.
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startDownload(Context c, DialogFragment host, String url, String fileName, RelativeLayout layout,
            LinearLayout statusLayout, TextView text, ProgressBar bar) {
        this.progressLayout = layout;
        this.statusLayout = statusLayout;
        this.progressBar = bar;
        this.progressText = text;
        this.context = c;
        this.apkUrl = url;
        // On Android M and later without runtime write permission, the download is handed to a
        // browser and apkFile is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri param = Uri.parse(url);
                intent.setData(param);
                context.startActivity(intent);
                return;
            }

        }
        String storageState = Environment.getExternalStorageState();
        // Mounted external storage is required even though the file goes to internal storage;
        // otherwise the browser fallback runs.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            // The app's own files, where no other app can replace the package before it installs.
            String path = context.getFilesDir().getAbsolutePath();
            apkFile = new File(path + File.separator + fileName);
            startDownloadTask(host);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            Uri param = Uri.parse(url);
            intent.setData(param);
            context.startActivity(intent);
        }
    }

    public static String readVersionJson(Context context) {
        StringBuilder sb = new StringBuilder();
        // Lines are joined with no newline between them, which is harmless for JSON. A read
        // failure returns whatever was read so far, possibly an empty string.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("ver.json")))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Only top-level asset names are listed; the requested name is trimmed and then compared
     * exactly, and a listing failure yields false.
     */
    public static boolean hasAsset(Context context, String name) {
        boolean hasAsset = false;
        AssetManager am = context.getAssets();
        String[] assetNames;
        try {
            assetNames = am.list("");
            int i;
            for (i = 0; i < assetNames.length; i++) {
                String assetName = assetNames[i];

                if (assetName.equals(name.trim())) {
                    hasAsset = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasAsset;
    }

    public Runnable downloadTask = new Runnable() {
        public void run() {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength returns -1 when the server sends no length.
                int max = conn.getContentLength();
                InputStream inputstream = conn.getInputStream();
                FileOutputStream outputstream = new FileOutputStream(apkFile);
                byte buffer[] = new byte[1024];
                int len = 0;
                // The loop exits either at end of stream, which posts message 2, or when
                // downloadCancelled is set, which posts nothing and leaves a partial file.
                while (!downloadCancelled) {
                    int numread = inputstream.read(buffer);
                    len += numread;

                    Message msg = new Message();
                    msg.what = 1;
                    float percent = (float) len / max;
                    msg.obj = (int) (percent * 100);
                    // read returns -1 at end of stream, so this branch is what starts
                    // installation.
                    if (numread <= 0) {
                        handler.sendEmptyMessage(2);
                        break;
                    }
                    outputstream.write(buffer, 0, numread);
                }

                outputstream.close();
                inputstream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public void startDownloadTask(DialogFragment host) {
        // Needs apkUrl and apkFile, which startDownload sets; without them nothing starts and the
        // host dialog stays open.
        if (handler != null && !TextUtils.isEmpty(apkUrl) && apkFile != null) {
            Thread thread = new Thread(downloadTask);
            thread.start();

            Dy.showToast(host.getActivity(), "努力下载中，后台下载完成后直接安装!");
            // The host dialog closes at once, and the download continues in the background thread.
            host.dismiss();

        }
    }

    /**
     * Returns -1 when ver.json is absent, empty or unparseable; optInt yields 0 when the version
     * key is missing or is not a number.
     */
    public static int getLocalVersion(Context context) {
        int version = -1;
        if (hasAsset(context, "ver.json")) {
            String jsonStr = readVersionJson(context);
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    version = jsonObject.optInt("version");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }
}
