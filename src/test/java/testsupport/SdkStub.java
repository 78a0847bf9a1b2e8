package testsupport;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Test harness: the SDK server stand-in, routing of the SDK's *.example addresses to it, waits and resets. */
public final class SdkStub {
    private static final String PORT = "sdkstub.port";
    private static SdkServer server;

    /** The stand-in (one per Robolectric sandbox); *.example http(s) requests go to it. */
    public static synchronized SdkServer server() {
        try {
            if (server == null) {
                server = new SdkServer();
                server.start();
            }
            System.setProperty(PORT, String.valueOf(server.port()));
            if (System.getProperty(PORT + ".routed") == null) {
                System.setProperty(PORT + ".routed", "1");
                final URL local = new URL("http://127.0.0.1/");
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                        : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        if (!u.getHost().endsWith(".example")) {
                            throw new IOException("refused: " + u.getHost());
                        }
                        // the context URL's handler is the JDK's own http handler
                        return new URL(local, "http://127.0.0.1:" + System.getProperty(PORT) + u.getFile()).openConnection();
                    }
                });
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return server;
    }

    /** Idles the main looper until done, failing after 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; requests: " + server().requests);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Resets the SDK's static state and the server's. */
    public static void reset() {
        server().reset();
        try {
            Field helper = field(DysdkHttpHelper.class, null, DysdkHttpHelper.class);
            Object old = helper.get(null);
            if (old != null) {
                ExecutorService queue = requests();
                queue.shutdownNow();
                queue.awaitTermination(15, TimeUnit.SECONDS);
                // the last test's replies reach no listener of this one
                ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
            }
            helper.set(null, null);
            if (unnamed.ApiReportLogger.instance != null) {
                unnamed.ApiReportLogger.instance.executor.shutdownNow();
            }
            statics("com.galdario.dysdk.Dy", true, "userNames", new ArrayList<>(), "accounts", new ArrayList<>(),
                    "floatItems", new ArrayList<>(), "useAccountStore", true, "readImei", true, "tmpPwd", "",
                    "channelType", "", "lastAction", "", "oaid", "", "address", "", "position", "",
                    "soldetixDir", Environment.getExternalStorageDirectory() + File.separator + "Soldetix" + File.separator);
            while (Dy.events.length() > 0) {
                Dy.events.remove(0);
            }
            statics("com.galdario.dysdk.Dysdk", true);
            statics("unnamed.HttpCallbackHolder", true);
            statics("unnamed.CallbackHolder", true);
            statics("unnamed.FcmListenerHolder", true);
            statics("unnamed.ApiReportLogger", true);
            statics("unnamed.AccountStore", true);
            statics("unnamed.ApkUpdater", true);
            statics("com.soldetix.init.GdSplashActivity", true);
            ((List<?>) field(Class.forName("com.soldetix.init.GdSplashActivity"), "permissionList", null).get(null)).clear();
            statics("com.soldetix.init.GdInit", false, "isFrist", false, "sdkPhonePermission", true,
                    "addPermissionList", new String[0], "fragmentManager", null, "scale", 0f, "ori", 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A started activity; storage and phone-state permissions granted so initSdk asks nothing. */
    public static Activity activity() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Dysdk initData + initSdk as a game calls them; returns the init callback's result (queued requests answered). */
    public static DysdkResBean initSdk(Activity activity) {
        server();
        final DysdkResBean[] res = new DysdkResBean[1];
        Dysdk.getInstance().initData(101, 1001, "example", "gd");
        Dysdk.getInstance().initSdk(activity, r -> res[0] = r);
        await(() -> res[0] != null);
        settle();
        return res[0];
    }

    /** Makes the account on the server and logs in with the SDK's account login; returns the login callback's result
     *  once the requests the login starts (the activity query) are answered too. */
    public static DysdkResBean login(final Activity activity, final String user, final String pwd) {
        server().account(user, pwd);
        final DysdkResBean[] res = new DysdkResBean[1];
        unnamed.CallbackHolder.listener = r -> res[0] = r;
        DysdkHttpHelper.getInstance().post("login", "&type=account&userAccount=" + user + "&userPassword=" + pwd,
                new DysdkHttpCallbackListener() {
                    @Override
                    public void callback(DysdkHttpBean bean) {
                        Dy.handleLoginData(activity, bean.getReturnData(), user, pwd);
                    }
                });
        await(() -> res[0] != null);
        settle();
        return res[0];
    }

    /** Waits until the requests queued so far (e.g. the activity query a login starts) are answered and handled. */
    private static void settle() {
        java.util.concurrent.Future<?> marker = requests().submit(() -> { });
        await(marker::isDone);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The queue the SDK's requests wait in, one at a time. */
    public static ExecutorService requests() {
        try {
            return (ExecutorService) field(DysdkHttpHelper.class, "singleThreadExecutor", null).get(DysdkHttpHelper.getInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name, Class<?> type) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name) || type != null && f.getType() == type) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** Sets the static fields of cls: when all, every non-final one to 0/false/null first; then the name/value pairs. */
    private static void statics(String cls, boolean all, Object... pairs) throws Exception {
        Class<?> c = Class.forName(cls);
        if (all) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic() && !f.getName().contains("$") && !f.getName().startsWith("__")) {
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    f.set(null, t == boolean.class ? (Object) false : t == float.class ? (Object) 0f : t == long.class ? (Object) 0L
                            : t == double.class ? (Object) 0d : t.isPrimitive() ? (Object) 0 : null);
                }
            }
        }
        for (int i = 0; i < pairs.length; i += 2) {
            field(c, (String) pairs[i], null).set(null, pairs[i + 1]);
        }
    }
}
