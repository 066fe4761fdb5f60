/*
 * Reads and writes login details, tokens, push settings and profile values as key/value pairs,
 * with the key strings declared as constants here. Each call looks up the preferences again, and
 * each setter commits synchronously, so the next getter sees the value as soon as the setter
 * returns.
 */
package app.com.ems.common.storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.com.ems.EmsApplication;

/**
 * Static access to the private SharedPreferences file named "ems_".
 */
public class PrefHelper {
    public static final String PREFERENCE_NAME = "ems_";
    public static final String TYPE_LOGIN = "ems_login_type";
    public static final String USER_IDX = "ems_user_idx";
    public static final String USER_ID = "ems_user_id";
    public static final String USER_PASSWD = "ems_user_pass";
    public static final String TODAY_POPVIEW_NO = "ems_today_popview";
    public static final String EMS_GUID = "ems_guid";
    public static final String USER_IMAGE = "ems_user_image";
    public static final String USER_ACCESSTOKEN = "ems_user_accesstoken";

    public static final String WIFI_CHECK = "ems_wifi_check";
    public static final String PUSH_CHECK = "ems_push_check";
    public static final String PUSH_NOTI = "ems_push_noti";
    public static final String PERMISSION_NOTI = "ems_permission_noti";
    public static final String FCM_TOKEN = "ems_fcm_token";
    public static final String PUSH_CHECKING = "ems_push_checking";

    public static final String USER_HEIGHT = "ems_user_height";
    public static final String USER_WEIGHT = "ems_user_weight";
    public static final String USER_GENDER = "ems_user_gender";
    public static final String USER_BIRTH = "ems_user_birth";


    /**
     * Captured once at class initialization, so the application instance must exist before any
     * member here is first used.
     */
    public static EmsApplication application = EmsApplication.getInstance();

    //Shared Preference 값 받아오기
    public static String getPrefValue(String name) {
        // A missing key yields an empty string rather than null.
        return application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(name, "");
    }
    public static Integer getPrefIntValue(String name){
        // A missing key yields 0.
        return application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(name, 0);
    }

    //Shared Prefrence 셋팅
    public static void setPrefValue(String name, String value) {

        SharedPreferences.Editor editor = application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(name, value);
        // commit blocks until the write finishes; its success flag is not checked.
        editor.commit();
    }

    //Shared Prefrence 셋팅
    public static void setPrefValue(String name, int value) {
        SharedPreferences.Editor editor = application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        // The value is stored as an int. Reading the same key with getPrefValue throws
        // ClassCastException, so each key must keep one type.
        editor.putInt(name, value);
        editor.commit();
    }


    //Shared Prefrence 셋팅
    public static void setPrefValueBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    //Shared Preference 값 받아오기
    public static boolean getPrefValueBoolean(String name) {
        // A missing key yields false. For PUSH_CHECKING this means pushes are ignored until the
        // setting is saved as true.
        return application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(name, false);
    }

}
