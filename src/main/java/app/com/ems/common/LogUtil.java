/*
 * Static wrappers around android.util.Log that log only while DEBUG is true. Each level has one
 * overload that takes an explicit tag and one that uses the shared TAG.
 */
package app.com.ems.common;

import android.util.Log;

import java.util.Arrays;

public class LogUtil {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private LogUtil() {}

    private static final String LOG_FORMAT = "%1$s\n%2$s";

    /* 배포시 DEBUG 를 false로 변경 */
    public static boolean DEBUG = true;

    // 로그를 남기는 클래스의 TAG 지정이 되지 않으면 TAG 에 사용할 변수를 EMS 로 설정.
    public static String TAG = "EMS";

    public static void d(String className, String string) {
        if (DEBUG) {
            Log.d(className, string);
        }
    }

    public static void d(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }


    public static void i(String className, String string) {
        if (DEBUG) {
            Log.i(className, string);
        }
    }

    public static void i(String string) {
        if (DEBUG) {
            Log.i(TAG, string);
        }
    }


    public static void w(String className, String string) {
        if (DEBUG) {
            Log.w(className, string);
        }
    }

    public static void w(String string) {
        if (DEBUG) {
            Log.w(TAG, string);
        }
    }


    public static void e(String className, String string) {
        if (DEBUG) {
            Log.e(className, string);
        }
    }

    public static void e(String string) {
        if (DEBUG) {
            Log.e(TAG, string);
        }
    }


    /**
     * The extra arguments are appended after the message, for example "  err : [404, timeout]". A
     * call with exactly two strings resolves to e(className, string) instead, because Java picks
     * fixed-arity overloads before varargs.
     */
    public static void e(String className, String string, Object... arguments) {
        if (DEBUG) {
            Log.e(className, string + "  err : " + Arrays.toString(arguments));
        }
    }

    /**
     * Logs under the shared TAG. The arguments are formatted with Arrays.toString, so an empty
     * argument list prints as "[]".
     */
    public static void e(String string, Object... arguments) {
        if (DEBUG) {
            Log.e(TAG, string + "  err : " + Arrays.toString(arguments));
        }
    }


    public static void v(String className, String string) {
        if (DEBUG) {
            Log.v(className, string);
        }
    }

    public static void v(String string) {
        if (DEBUG) {
            Log.v(TAG, string);
        }
    }
}
