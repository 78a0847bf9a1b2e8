/*
 * Builds a JSON report of one API call (its path, parameters, response, status, start and end
 * times) together with identifiers read from Dy fields, and posts it to a report endpoint on a
 * pool thread. getInstance hands out one shared logger, and its four-thread pool runs every
 * report, so reportApiLog returns without waiting on the network. getTimestamp supplies the
 * reportTime field at the moment the report is built, not when it is sent. A failure at any step
 * is printed and dropped, and nothing is returned to the caller.
 */
package unnamed;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.modle.DysdkInfoBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ApiReportLogger {

    /**
     * Created lazily by getInstance; the check outside the lock lets calls after creation skip
     * synchronization.
     */
    public static ApiReportLogger instance;
    /**
     * A fixed pool of four threads; reports beyond four in flight wait in the pool's unbounded
     * queue rather than being rejected.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(4);

    public static ApiReportLogger getInstance() {
        if (instance == null) {
            synchronized (ApiReportLogger.class) {
                if (instance == null) {
                    instance = new ApiReportLogger();
                }
            }
        }
        return instance;
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe; XXX writes
     * the zone offset as +08:00 style, or Z at UTC. Returns an empty string if formatting throws.
     */
    public String getTimestamp() {
        String nowTime = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            nowTime = dateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowTime;
    }

    public void reportApiLog(final String path, final String param, final String resp,
                             final String startAt, final String endAt, final String status) {
        DysdkInfoBean sdkInfo = Dy.info;
        // uid falls back to 0 when there is no info or no user info yet, so a report can be built
        // before login.
        final int uid = (sdkInfo == null || sdkInfo.getUserInfo() == null) ? 0 : Dy.info.getUserInfo().getUid();
        // Device id comes from saved preferences and is an empty string when the preferences
        // object is not set.
        final String did = Dy.prefs != null ? Dy.prefs.getString("my_imei_data", "") : "";
        final JSONObject params = new JSONObject();
        try {
            params.put("tgid", Dy.tgId);
            params.put("gid", Dy.gameId);
            params.put("aid", Dy.agentId);
            params.put("uid", uid);
            // openId and unionId are always sent empty.
            params.put("openId", "");
            params.put("unionId", "");
            params.put("sdkVer", "2.3.5");
            params.put("did", did);
            params.put("path", path);
            params.put("param", param);
            params.put("resp", resp);
            params.put("status", status);
            params.put("startAt", startAt);
            params.put("endAt", endAt);
            params.put("reportTime", getTimestamp());

            // The JSON object is filled on the caller's thread and only read afterwards by the
            // worker, which serializes it when it runs.
            if (executor != null) {
                executor.execute(new Runnable() {
                    public void run() {
                        HttpURLConnection httpURLConnection = null;
                        try {
                            byte[] data = params.toString().getBytes();
                            // The path is appended with no separator, so the SDK base URL must
                            // already end with a slash.
                            String urlStr = Dy.info.getSdkUrl() + "tianji/report/type/api_report_log";
                            URL url = new URL(urlStr);
                            httpURLConnection = (HttpURLConnection) url.openConnection();
                            // Only the connect timeout is limited; no read timeout is set here, so
                            // a stalled reply holds a pool thread.
                            httpURLConnection.setConnectTimeout(5000);
                            httpURLConnection.setUseCaches(false);
                            httpURLConnection.setDoOutput(true);
                            httpURLConnection.setDoInput(true);
                            httpURLConnection.setRequestMethod("POST");
                            httpURLConnection.setRequestProperty("Content-Type", "application/json");
                            httpURLConnection.setRequestProperty("User-Agent", Dy.info.getAgent());
                            httpURLConnection.addRequestProperty("Connection", "Keep-Alive");
                            httpURLConnection.connect();
                            OutputStream outputStream = httpURLConnection.getOutputStream();
                            outputStream.write(data);
                            outputStream.flush();
                            outputStream.close();
                            int responseCode = httpURLConnection.getResponseCode();
                            // Only a 200 reply has its body drained; other codes skip straight to
                            // disconnect.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                ByteArrayOutputStream byteArrayOutputStream =
                                    new ByteArrayOutputStream();

                                byte[] b = new byte[1024];
                                int len;
                                InputStream inputStream = httpURLConnection.getInputStream();
                                while ((len = inputStream.read(b, 0, b.length)) != -1) {
                                    byteArrayOutputStream.write(b, 0, len);
                                }
                                inputStream.close();
                                byteArrayOutputStream.toString("utf-8");

                            }
                            httpURLConnection.disconnect();
                        } catch (Exception e) {
                            // The connection is closed on the failure path as well, since the
                            // disconnect on the normal path is skipped when anything throws.
                            if (httpURLConnection != null) {
                                httpURLConnection.disconnect();
                            }
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
