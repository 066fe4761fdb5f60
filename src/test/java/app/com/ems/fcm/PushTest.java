/*
 * Exercises the Firebase messaging path against the local API server started once for the class.
 * Delivered messages go to a fresh TGSFireBaseMessagingService. There they are stored in the push
 * table read through DBHelper and posted as notifications, but only while the PUSH_CHECKING
 * preference is on. Sending a notification's pending intent opens NoticeActivity, which marks that
 * push read. A token refresh starts TGSRegisterationIntentService. The test runs that service's
 * handler itself, then checks that the token was stored under FCM_TOKEN and sent once in a local
 * "registrationComplete" broadcast.
 */
package app.com.ems.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.com.ems.EmsApplication;
import app.com.ems.activity.NoticeActivity;
import app.com.ems.common.storage.DBHelper;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.host.Host;
import app.com.ems.model.PushModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Received pushes are stored and notified, a tap marks one read, and a token refresh stores and broadcasts the token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void startServer() {
        Host.start(); // before NetworkApi is first loaded
    }

    @Before
    public void freshPreferences() {
        // PrefHelper keeps the application of its first load; each test has a new one.
        PrefHelper.application = (EmsApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Each push carries an id, a title and a content of the title plus " text"; each delivery goes
     * to a newly created service.
     */
    private static void deliver(String id, String title) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("title", title);
        data.put("content", title + " text");
        Robolectric.buildService(TGSFireBaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Maps each stored push id to its read flag and closes the database before returning.
     */
    private static Map<String, Boolean> stored(Context context) {
        Map<String, Boolean> read = new HashMap<>();
        DBHelper db = new DBHelper(context);
        for (PushModel p : db.getPushList()) {
            read.put(p.pushIdx, p.read);
        }
        db.CloseDB();
        return read;
    }

    @Test
    public void pushesAreStoredNotifiedAndATapMarksOneRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Pushes are stored and shown only while this preference is on.
        PrefHelper.setPrefValueBoolean(PrefHelper.PUSH_CHECKING, true);
        deliver("7", "First");
        deliver("8", "Second");

        assertEquals(2, stored(app).size());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Both pushes were posted, one notification each.
        assertEquals(2, posted.size());
        Notification first = null;
        // The first push is found by title, so the test does not depend on the order of the posted
        // list.
        for (Notification n : posted) {
            if ("First".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                first = n;
            }
        }

        // The tap: the pending intent starts NoticeActivity, which marks push 7 read.
        first.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the very intent the notification started, and Host.idle() is
        // waited on before the flags are read.
        Robolectric.buildActivity(NoticeActivity.class, started).setup();
        Host.idle();
        Map<String, Boolean> read = stored(app);
        assertTrue(read.get("7"));
        // Only the tapped push is read; the other stays unread.
        assertFalse(read.get("8"));

        // With the preference off nothing more is stored or shown.
        PrefHelper.setPrefValueBoolean(PrefHelper.PUSH_CHECKING, false);
        deliver("9", "Third");
        // With the preference off, push 9 adds neither a stored row nor a notification.
        assertEquals(2, stored(app).size());
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void tokenRefreshStoresAndBroadcastsTheToken() {
        Application app = RuntimeEnvironment.getApplication();
        // Collects the token extra of every "registrationComplete" broadcast sent during the test.
        final List<String> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("registrationComplete"));

        Robolectric.buildService(TGSFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // onTokenRefresh only starts the intent service, so the test runs its onHandleIntent with
        // that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TGSRegisterationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(TGSRegisterationIntentService.class, started).create().get().onHandleIntent(started);
        Host.idle();

        String token = PrefHelper.getPrefValue(PrefHelper.FCM_TOKEN);
        assertFalse(token.isEmpty());
        assertEquals(1, broadcast.size());
        // The stored token is not empty and was broadcast exactly once, with the same value.
        assertEquals(token, broadcast.get(0));
    }
}
