package app.com.ems.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.com.ems.common.storage.PrefHelper;
import app.com.ems.dialog.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Shared helpers: the loading dialog, dates, versions, the country and the device id.
 */
public class Util {

    private static Util instance;

    private Util() {}

    public static synchronized Util getInstance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    /**
     * A new LoadingDialog for the given screen; the caller shows, hides and dismisses it.
     */
    public LoadingDialog getLoadingPopup(Context context) {
        return new LoadingDialog(context);
    }

    // 사용자 국가 (e.g. "KR", "US"); "" when the locale names no country.
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    // 오늘 날짜, "yyyy-MM-dd"
    public String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // 현재 시각, "yyyy-MM-dd HH:mm:ss"
    public String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The installed versionName (e.g. "1.0"); "0" if the package info cannot be read.
     */
    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("Util", "getAppVersion : " + e);
            return "0";
        }
    }

    /**
     * The device id sent to the server. Made once as a random UUID and kept in the ems_guid
     * preference, so every call returns the same value.
     */
    public String GetGUID() {
        String guid = PrefHelper.getPrefValue(PrefHelper.EMS_GUID);
        if (guid.length() < 1) {
            guid = UUID.randomUUID().toString();
            PrefHelper.setPrefValue(PrefHelper.EMS_GUID, guid);
        }
        return guid;
    }

    // Android 버전 (e.g. "9")
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
