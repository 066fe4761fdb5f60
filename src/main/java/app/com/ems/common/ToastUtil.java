package app.com.ems.common;

import android.widget.Toast;

import app.com.ems.EmsApplication;

/**
 * Short toasts shown through the application context, so callers need no Context.
 */
public class ToastUtil {

    private ToastUtil() {}

    public static void showToast(String message) {
        Toast.makeText(EmsApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        Toast.makeText(EmsApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }
}
