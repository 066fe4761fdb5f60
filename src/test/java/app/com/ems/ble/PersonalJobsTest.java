/*
 * Covers the personal control screen, reached from the main screen's mode buttons, together with
 * the personal connect screen and BlePersonalService on its own. FitnessService is a singleton
 * whose connection would outlive a test, so it is disconnected after each test. The control test
 * is shared between the suit and pants cases. It follows the mode button's intent into
 * ControlPersonalActivity and waits for a personal suit to connect. It then sets mode and
 * strength, checks the bytes of the frame sent, and after the screen closes checks the remembered
 * device name and MAC. The other tests check connect screen rows, which screen's toasts are shown,
 * and that each drop is reported once.
 */
package app.com.ems.ble;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.com.ems.R;
import app.com.ems.activity.BluetoothConnectPersonalActivity;
import app.com.ems.activity.ControlPersonalActivity;
import app.com.ems.activity.MainActivity;
import app.com.ems.host.Suit;
import app.com.ems.pref.AppPrefs;
import app.com.ems.service.BlePersonalService;

import com.aigestudio.wheelpicker.WheelPicker;
import com.clj.fastble.BleManager;
import com.talronex.fitness.service.FitnessService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal control screen (suit and pants) and the personal connect screen. */
public class PersonalJobsTest extends SuitTest {

    @After
    public void forgetTheSuit() {
        FitnessService.getInstance().disconnect();   // a new process would not know it either
    }

    @Test
    public void suitControlShowsTheSuitSendsModeAndStrengthAndRemembersIt() throws Exception {
        // Suit case: mode button 2 must start the control screen with suittype 0, and its strength
        // lands on channel 0.
        control(R.id.btn_mode2, 0, R.id.btn_play_body1, 0);
    }

    @Test
    public void pantsControlShowsTheSuitSendsModeAndStrengthAndRemembersIt() throws Exception {
        // Pants case: mode button 1 gives suittype 1, with the strength on channel 7.
        control(R.id.btn_mode1, 1, R.id.btn_play_pants1, 7);
    }

    private void control(int modeButton, int suitType, int bodyButton, int channel) throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(m, modeButton);
        // The intent MainActivity started carries the suittype extra and is handed unchanged to
        // the control screen.
        Intent intent = shadowOf(m).getNextStartedActivity();
        assertEquals(suitType, intent.getIntExtra("suittype", -1));
        // Must come before the control screen is built so its bindService reaches
        // BlePersonalService.
        bindable(BlePersonalService.class);
        ActivityController<ControlPersonalActivity> c = Robolectric.buildActivity(ControlPersonalActivity.class, intent).setup();
        ControlPersonalActivity a = c.get();
        // BlePersonalService scans for "E104" suits and connects the first; its status frames come back.
        // The screen's tick shows it with the connected icon.
        waitFor("a suit connected and shown", () -> (personal1.isConnected() || personal2.isConnected())
                && FitnessService.getInstance().getK13Config(0).isConnected()
                && shadowOf(a.findViewById(R.id.iv_bluetooth).getBackground()).getCreatedFromResId() == R.drawable.blue_icon);
        // Either E104 suit may be the one connected, so later checks follow whichever it is.
        Suit suit = personal1.isConnected() ? personal1 : personal2;

        click(a, R.id.btn_selected_mode2);   // Strong: 120 Hz, 350 us
        click(a, bodyButton);
        Dialog strength = ShadowDialog.getLatestDialog();
        ((WheelPicker) strength.findViewById(R.id.wheel_play_strength)).setSelectedItemPosition(12);
        // Wheel position 12 confirmed sets the strength to 12 for the chosen body part.
        strength.findViewById(R.id.btnStrConfirm).performClick();
        click(a, R.id.btn_start);
        click(a, R.id.btn_start_play);
        // The strength byte sits at 8 + channel: byte 8 for the suit and byte 15 for the pants.
        // The substring from hex character 36 to 46 covers bytes 18 to 22.
        waitFor("the frame and the low battery", () -> suit.lastFrame()[8 + channel] == 12
                && hex(suit.lastFrame()).substring(36, 46).equals("0078015EAE")   // 120 Hz, 350 us, output on
                && a.findViewById(R.id.ll_battery_alert).getVisibility() == View.VISIBLE);

        c.pause().stop().destroy();
        idle();
        AppPrefs prefs = new AppPrefs(a);
        // Name and MAC are joined with no separator, so "E104-BT01 1" and "00:11:22:33:55:01" read
        // as "E104-BT01 100:11:22:33:55:01".
        String remembered = suitType == 0 ? prefs.getSuitBleName() + prefs.getSuitBleMAC() : prefs.getPantsBleName() + prefs.getPantsBleMAC();
        assertEquals(suit == personal1 ? "E104-BT01 100:11:22:33:55:01" : "E104-BT01 200:11:22:33:55:02", remembered);
        assertFalse(suit.isConnected());
    }

    @Test
    public void connectScreenFindsTheE104SuitsAndConnectsOne() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<BluetoothConnectPersonalActivity> c = Robolectric.buildActivity(BluetoothConnectPersonalActivity.class).setup();
        BluetoothConnectPersonalActivity a = c.get();
        click(a, R.id.rl_scan);
        ListView list = a.findViewById(R.id.list_device);
        // The two rows are the E104 suits; the group suits are not listed here.
        waitFor("the scan's end", () -> list.getChildCount() == 2);
        row(list, "E104-BT01 2").findViewById(R.id.btn_device_connect).performClick();
        idle();
        assertTrue(personal2.isConnected() && FitnessService.getInstance().isConnected());
        row(list, "E104-BT01 1").findViewById(R.id.btn_device_connect).performClick();   // one suit at a time
        idle();
        // Tapping a second row leaves that suit unconnected while another is connected.
        assertFalse(personal1.isConnected());

        row(list, "E104-BT01 2").findViewById(R.id.btn_device_disconnect).performClick();
        idle();
        // Disconnecting from the row drops both the suit and FitnessService's connection.
        assertFalse(personal2.isConnected() || FitnessService.getInstance().isConnected());
        c.pause().stop().destroy();
    }

    @Test
    public void aClosedConnectScreenNoLongerHearsTheSuit() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A first connect screen goes through its whole lifecycle before the one under test is
        // opened.
        Robolectric.buildActivity(BluetoothConnectPersonalActivity.class).setup().pause().stop().destroy();
        ActivityController<BluetoothConnectPersonalActivity> c = Robolectric.buildActivity(BluetoothConnectPersonalActivity.class).setup();
        BluetoothConnectPersonalActivity a = c.get();
        click(a, R.id.rl_scan);
        ListView list = a.findViewById(R.id.list_device);
        waitFor("the scan's end", () -> list.getChildCount() == 2);
        row(list, "E104-BT01 1").findViewById(R.id.btn_device_connect).performClick();
        idle();
        // Toasts are counted just before the disconnect, so only toasts from that step are
        // compared.
        int toasts = ShadowToast.shownToastCount();
        row(list, "E104-BT01 1").findViewById(R.id.btn_device_disconnect).performClick();
        idle();
        // One more toast and no more, and it is the disconnected text.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());   // the open screen's toast alone
        assertEquals(a.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }

    @Test
    public void eachConnectionTheServiceMakesIsReportedOnceWhenItDrops() throws Exception {
        // The service is created with no activity around it, so BleManager is set up here.
        BleManager.getInstance().init(RuntimeEnvironment.getApplication());
        FitnessService.getInstance().stop();   // off: only the service's ticks connect, a tick every 7 s
        // Only create() is run; startBleDiscover is then called directly.
        ServiceController<BlePersonalService> s = Robolectric.buildService(BlePersonalService.class).create();
        try {
            s.get().startBleDiscover();
            // Two rounds show that after a drop the service's ticks connect a suit again, and that
            // the new connection is also reported once.
            for (int drop = 0; drop < 2; drop++) {
                waitFor("a suit connected", () -> FitnessService.getInstance().isConnected());
                int toasts = ShadowToast.shownToastCount();
                (personal1.isConnected() ? personal1 : personal2).drop();
                idle();
                assertEquals(toasts + 1, ShadowToast.shownToastCount());
                assertEquals(s.get().getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // Runs even if a wait times out, so the service does not outlive the test.
            s.unbind().destroy();
        }
    }
}
