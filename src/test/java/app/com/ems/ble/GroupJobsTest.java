/*
 * Covers the group connect screen and the group control screen against the two group suits from
 * SuitTest, checking each command by the hex of the last frame each suit received. The connect
 * test scans, connects and disconnects suits one at a time through the list rows. The control
 * tests bind the real BleService, wait for it to connect and start both suits, and then drive
 * time, mode, the strength ring, the start button and the per-suit icons. The ring is moved with
 * synthetic touches from drag. One test lets a suit drop and return. Another makes one suit's
 * readable characteristic also take writes and records any uncaught exception from any thread.
 */
package app.com.ems.ble;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.activity.BluetoothConnectActivity;
import app.com.ems.activity.ControlActivity;
import app.com.ems.host.Suit;
import app.com.ems.service.BleService;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The group connect screen and the group control screen, with the suit stand-ins. */
public class GroupJobsTest extends SuitTest {

    @Test
    public void scanListsBothGroupSuitsConnectsEachAndDisconnectsOne() throws Exception {
        // No service is bound for this screen; the scan and connections run from the activity
        // itself.
        BluetoothConnectActivity a = Robolectric.buildActivity(BluetoothConnectActivity.class).setup().get();
        click(a, R.id.rl_scan);
        ListView list = a.findViewById(R.id.list_device);
        // Four suits stand by, so a count of two shows the scan listed just the two group suits.
        waitFor("the scan's end", () -> list.getChildCount() == 2);
        row(list, "TENS EMS 1").findViewById(R.id.btn_device_connect).performClick();
        idle();
        // Connecting from one row leaves the other suit untouched.
        assertTrue(group1.isConnected() && !group2.isConnected());
        row(list, "TENS EMS 2").findViewById(R.id.btn_device_connect).performClick();
        idle();
        assertTrue(group1.isConnected() && group2.isConnected());
        // A connected row shows its disconnect button in place of the connect button.
        assertEquals(View.VISIBLE, row(list, "TENS EMS 1").findViewById(R.id.btn_device_disconnect).getVisibility());

        row(list, "TENS EMS 1").findViewById(R.id.btn_device_disconnect).performClick();
        idle();
        assertTrue(!group1.isConnected() && group2.isConnected());
        assertEquals(a.getString(R.string.active_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(list, "TENS EMS 1").findViewById(R.id.btn_device_connect).getVisibility());
        // The disconnected suit keeps its row, with the connect button back, so the list still
        // holds both.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void controlScreenDrivesTheConnectedSuitsAndSendsOffOnLeaving() throws Exception {
        // Must come before the activity is built, so the screen's bindService reaches the real
        // BleService.
        bindable(BleService.class);
        ActivityController<ControlActivity> c = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity a = c.get();
        // BleService scans and connects both suits; a second after each connection they get start and the first mode.
        waitFor("both suits shown", () -> a.findViewById(R.id.iv_device_check2).isShown());
        assertTrue(a.findViewById(R.id.iv_device_check1).isSelected() && a.findViewById(R.id.iv_device_check2).isSelected());
        waitFor("start and the first mode", () -> hex(group1.lastFrame()).equals("06000107") && hex(group2.lastFrame()).equals("06000107"));
        // The read-back text is the same bytes as the last frame, written as spaced hex pairs.
        waitFor("the state read back", () -> ((TextView) a.findViewById(R.id.btn_read)).getText().toString().equals("06 00 01 07"));

        click(a, R.id.rl_select_time);
        click(a, R.id.btn_time4);
        assertFrame("0540286D");   // preset 4, 40 minutes
        // Each slide panel is closed after its choice so the next control is reachable.
        click(a, R.id.ll_slide_time_close);
        click(a, R.id.rl_select_mode);
        click(a, R.id.btn_mode3);
        assertFrame("06000309");
        click(a, R.id.ll_slide_mode_close);

        CircularSeekBar bar = a.findViewById(R.id.seek_bar);
        drag(bar, 12.5f);          // held at 10 until the overload is confirmed
        // Until the overload is confirmed the frame sent is the one for the held level, not 12.5.
        assertFrame("03003235");
        AlertDialog overload = (AlertDialog) ShadowDialog.getLatestDialog();
        overload.onBackPressed();  // dismissed with Back: asked again next time
        idle();
        drag(bar, 12.5f);
        assertFrame("03003235");
        // Dismissing with Back does not count as consent, so the second drag shows a new dialog.
        assertNotSame(overload, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button the same drag goes through: a new frame is sent, and the level
        // shows 12, the whole part of 12.5.
        idle();
        drag(bar, 12.5f);
        assertFrame("03003C3F");
        assertEquals("12", ((TextView) a.findViewById(R.id.txt_level)).getText().toString());

        // The same button toggles between pause and start, so two clicks send both frames in that
        // order.
        click(a, R.id.btn_start);
        assertFrame("01000607");   // pause
        click(a, R.id.btn_start);
        assertFrame("0100090A");   // start

        // Leaving the screen sends the off frame to both suits and then disconnects them.
        c.pause().stop().destroy();
        idle();
        assertFrame("01000304");   // off
        assertFalse(group1.isConnected() || group2.isConnected());
    }

    @Test
    public void aSuitThatDropsOutAndComesBackTakesAFreeIconAndEachIconTogglesItsOwnSuit() throws Exception {
        bindable(BleService.class);
        ActivityController<ControlActivity> c = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity a = c.get();
        View icon1 = a.findViewById(R.id.iv_device_check1), icon2 = a.findViewById(R.id.iv_device_check2);
        waitFor("both suits driven", () -> hex(group1.lastFrame()).equals("06000107") && hex(group2.lastFrame()).equals("06000107"));
        click(a, R.id.iv_device_check1);       // icon 1 is the first-connected suit's: it alone is paused
        // Which group suit connected first is not fixed, so the paused one is taken as first and
        // the other as second.
        Suit first = hex(group1.lastFrame()).equals(PAUSE) ? group1 : group2, second = first == group1 ? group2 : group1;
        assertEquals("06000107", hex(second.lastFrame()));

        // After the drop only the second suit remains, and icon 1 is hidden until the first comes
        // back.
        first.drop();
        waitFor("the drop shown", () -> !icon1.isShown());
        click(a, R.id.iv_device_check2);       // the remaining suit's icon, while the other is away
        assertEquals(PAUSE, hex(second.lastFrame()));
        click(a, R.id.iv_device_check2);       // selected again; BleService connects the first suit anew
        waitFor("the first suit back", () -> icon1.isShown() && hex(first.lastFrame()).equals("06000107"));
        // On its return the first suit is shown again with both icons selected and running the
        // first mode.
        assertTrue(icon1.isShown() && icon2.isShown() && icon1.isSelected() && icon2.isSelected());

        click(a, R.id.iv_device_check1);
        assertEquals(PAUSE, hex(first.lastFrame()));
        assertFalse(PAUSE.equals(hex(second.lastFrame())));
        click(a, R.id.iv_device_check1);       // the first suit selected again: started, its power sent
        // Each icon pauses only its own suit; the final state has icon 1 selected and icon 2 not.
        click(a, R.id.iv_device_check2);
        assertEquals(PAUSE, hex(second.lastFrame()));
        assertFalse(PAUSE.equals(hex(first.lastFrame())));
        assertTrue(icon1.isSelected() && !icon2.isSelected());
        c.pause().stop().destroy();
    }

    @Test
    public void aSuitWhoseReadableCharacteristicAlsoTakesWritesIsDrivenAndTheOtherIsRead() throws Exception {
        // Only group1 gets the changed characteristic, so the two suits differ in which one takes
        // the writes.
        group1.readableTakesWrites();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, including the app's timer threads, which would
        // otherwise go unseen; the previous handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            bindable(BleService.class);
            ActivityController<ControlActivity> c = Robolectric.buildActivity(ControlActivity.class).setup();
            ControlActivity a = c.get();
            waitFor("both suits driven", () -> hex(group1.lastFrame()).equals("06000107") && hex(group2.lastFrame()).equals("06000107"));
            waitFor("the state read back", () -> ((TextView) a.findViewById(R.id.btn_read)).getText().toString().equals("06 00 01 07"));
            // Waits 2.5 s of wall time past the first read-back so at least one later read cycle
            // has run.
            long nextRead = System.currentTimeMillis() + 2500;
            waitFor("one more read", () -> System.currentTimeMillis() > nextRead);
            // Comparing with an empty list prints any collected exception in the failure message.
            assertEquals(new ArrayList<>(), crashes);
            c.pause().stop().destroy();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * The frame the pause click sends, as in the start button steps above.
     */
    private static final String PAUSE = "01000607";

    /**
     * Idles first so any writes still queued on the main looper reach both suits before the check.
     */
    private void assertFrame(String frame) {
        idle();
        assertEquals(frame, hex(group1.lastFrame()));
        assertEquals(frame, hex(group2.lastFrame()));
    }

    /** A finger put on the ring at the given value and lifted. */
    private static void drag(CircularSeekBar bar, float value) {
        // The value is a percentage of a full turn, clockwise from the top: 12.5 gives 45 degrees,
        // so sin and cos are both about 0.707 and the touch lands up and to the right of the
        // centre, 0.375 of the smaller side away.
        double angle = Math.toRadians(360 * value / 100);
        float d = 0.375f * Math.min(bar.getWidth(), bar.getHeight());
        float x = bar.getWidth() / 2f + d * (float) Math.sin(angle), y = bar.getHeight() / 2f - d * (float) Math.cos(angle);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, with no moves between them, set the ring to that
        // value as one tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
