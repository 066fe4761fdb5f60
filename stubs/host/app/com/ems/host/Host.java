/*
 * Shared by the tests and the start command (not part of the app): starts the API server stand-in (ApiServer)
 * once per JVM and points the setting "ems.api.url" (read by NetworkApi.BASIC_URL) at it, and idles
 * Robolectric's paused main looper until OkHttp's and AsyncTask's threads are quiet.
 */
package app.com.ems.host;

import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import app.com.ems.api.NetworkApi;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    public static final String URL_PROPERTY = "ems.api.url";

    private Host() {
    }

    /**
     * Starts the server once per JVM and sets ems.api.url to it; call before NetworkApi is first loaded.
     * Robolectric loads this class again in each sandbox, so the one server lives in the system class
     * loader's ApiServer and is reached by reflection.
     */
    public static String start() {
        server();
        return System.getProperty(URL_PROPERTY);
    }

    private static Object server() {
        synchronized (System.getProperties()) {
            try {
                Class<?> c;
                try {
                    c = ClassLoader.getSystemClassLoader().loadClass(ApiServer.class.getName());
                } catch (ClassNotFoundException e) {
                    c = ApiServer.class;
                }
                Object s = c.getMethod("instance").invoke(null);
                System.setProperty(URL_PROPERTY, (String) c.getMethod("url").invoke(s));
                return s;
            } catch (Exception e) {
                throw new IllegalStateException("API server stand-in did not start", e);
            }
        }
    }

    /** Calls one of ApiServer's public methods (setVersion, addNotice, addUser, profile, hasDevice, ...). */
    public static Object call(String method, Object... args) {
        Object s = server();
        for (Method m : s.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(s, args);
                } catch (Exception e) {
                    throw new IllegalStateException(method, e);
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    /** Idles the main looper until it, OkHttp's dispatcher and AsyncTask's pool are quiet (about 10 s at most). */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            looper.idle();
            quiet = looper.isIdle() && networkQuiet() && asyncQuiet() ? quiet + 1 : 0;
            if (quiet < 3) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static boolean networkQuiet() {
        okhttp3.Dispatcher d = NetworkApi.client.dispatcher();
        return d.runningCallsCount() == 0 && d.queuedCallsCount() == 0;
    }

    private static boolean asyncQuiet() {
        Executor e = AsyncTask.THREAD_POOL_EXECUTOR;
        if (!(e instanceof ThreadPoolExecutor)) return true;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) e;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }
}
