/*
 * Holds the process-wide application object and the static state that screens share: a
 * self-reference set in the constructor, a background flag, the current activity and a list of MAC
 * addresses the user disconnected. onCreate turns off LogUtil debugging, installs the app's
 * typefaces through Typekit, and registers a screen-off receiver and activity lifecycle callbacks.
 * Both the receiver and the resume callback clear isBackground, and onTrimMemory sets it when the
 * UI is hidden. Other classes read and write these statics directly, with no locking.
 */
package app.com.ems;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import app.com.ems.common.LogUtil;

import com.tsengvn.typekit.Typekit;

import java.util.ArrayList;

public class EmsApplication extends MultiDexApplication {
    public static final String TAG = EmsApplication.class.getName();

    private static EmsApplication instance;

    public static EmsApplication getInstance() {
        return instance;
    }

    /**
     * Assigned in the constructor, so getInstance() and getGlobalApplicationContext() are non-null
     * from the moment the framework builds the application, even before onCreate runs.
     */
    public EmsApplication() {
        instance = this;
        mInstance = this;
    }

    /**
     * Set only in onTrimMemory when the UI is hidden. It is cleared when the screen turns off or
     * when any activity resumes, so it stays true only while the app is out of sight and the
     * screen stays on.
     */
    public static boolean isBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned on every launch, before any other work in onCreate.
        LogUtil.DEBUG = false;

        // Maps each text style to a font asset file. The fonts load once here, when the process
        // starts, and are then served to every screen.
        Typekit.getInstance().addBoldItalic(Typekit.createFromAsset(this, "NotoSansCJKkr-Black.otf"))
                .addNormal(Typekit.createFromAsset(this, "NanumBarunGothic.otf"))
                .addItalic(Typekit.createFromAsset(this, "NanumBarunGothicLight.otf"))
                .addBold(Typekit.createFromAsset(this, "NanumBarunGothicBold.otf"));

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context, so the receiver lives as long as the process and
        // nothing here unregisters it.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isBackground) {
                    isBackground = false;
                }
            }
        }, screenStateFilter);

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isBackground) {
                    isBackground = false;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * volatile makes a write by setCurrentActivity on one thread visible to getCurrentActivity on
     * any other thread.
     */
    private static volatile Activity currentActivity;

    public static Activity getCurrentActivity() {
        // Logs the simple class name, or an empty string when no activity has been set.
        LogUtil.d("TAG", "++ currentActivity : " + (currentActivity != null ? currentActivity.getClass().getSimpleName() : ""));
        return currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        EmsApplication.currentActivity = currentActivity;
    }


    /**
     * MAC addresses of devices the user disconnected by hand. The connect screens add a MAC on
     * disconnect and remove it on connect. ArrayList.remove(Object) drops only the first match, so
     * a MAC added twice stays listed once.
     */
    public static ArrayList<String> disconDeviceList = new ArrayList<>();


    private static EmsApplication mInstance;

    public static EmsApplication getGlobalApplicationContext() {
        // Can fire only when called before this class's constructor has run in the process.
        if (mInstance == null)
            throw new IllegalStateException("this application does not inherit GlobalApplication");
        return mInstance;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when none of the app's UI is visible any longer. This is
        // where the app marks itself as being in the background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            isBackground = true;
        }
    }
}
