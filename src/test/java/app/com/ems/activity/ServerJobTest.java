package app.com.ems.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import app.com.ems.EmsApplication;
import app.com.ems.R;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.host.Host;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the network job tests: the API server stand-in, the screens' inputs and what they start. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerJobTest {

    protected static String server;

    @BeforeClass
    public static void startServer() {
        server = Host.start();   // before NetworkApi is first loaded
    }

    @Before
    public void freshPreferences() {
        // PrefHelper keeps the application of its first load; each test has a new one.
        PrefHelper.application = (EmsApplication) RuntimeEnvironment.getApplication();
    }

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** An account on the server (male, 1985, 175 cm, 70 kg); returns its idx. */
    static String addUser(String email, String password) {
        return (String) Host.call("addUser", email, password, "M", "1985", "175", "70");
    }

    static <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The activity the screen started last, checked by class. */
    static Intent next(Activity a, Class<?> expected) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String pref(String key) {
        return PrefHelper.getPrefValue(key);
    }

    /** Logs in through LoginActivity and returns the MainActivity intent it starts. */
    static Intent login(String email, String password) {
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.edit_id, email);
        type(a, R.id.edit_passwd, password);
        click(a, R.id.btnLogin);
        Host.idle();
        return next(a, MainActivity.class);
    }
}
