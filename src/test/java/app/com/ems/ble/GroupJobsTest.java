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
import app.com.ems.service.BleService;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J11 the group connect screen and J12 the group control screen, with the suit stand-ins. */
public class GroupJobsTest extends SuitTest {

    @Test
    public void j11_scanListsBothGroupSuitsConnectsEachAndDisconnectsOne() throws Exception {
        BluetoothConnectActivity a = Robolectric.buildActivity(BluetoothConnectActivity.class).setup().get();
        click(a, R.id.rl_scan);
        ListView list = a.findViewById(R.id.list_device);
        waitFor("the scan's end", () -> list.getChildCount() == 2);
        row(list, "TENS EMS 1").findViewById(R.id.btn_device_connect).performClick();
        idle();
        assertTrue(group1.isConnected() && !group2.isConnected());
        row(list, "TENS EMS 2").findViewById(R.id.btn_device_connect).performClick();
        idle();
        assertTrue(group1.isConnected() && group2.isConnected());
        assertEquals(View.VISIBLE, row(list, "TENS EMS 1").findViewById(R.id.btn_device_disconnect).getVisibility());

        row(list, "TENS EMS 1").findViewById(R.id.btn_device_disconnect).performClick();
        idle();
        assertTrue(!group1.isConnected() && group2.isConnected());
        assertEquals(a.getString(R.string.active_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(list, "TENS EMS 1").findViewById(R.id.btn_device_connect).getVisibility());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void j12_controlScreenDrivesTheConnectedSuitsAndSendsOffOnLeaving() throws Exception {
        bindable(BleService.class);
        ActivityController<ControlActivity> c = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity a = c.get();
        // BleService scans and connects both suits; a second after each connection they get start and the first mode.
        waitFor("both suits shown", () -> a.findViewById(R.id.iv_device_check2).isShown());
        assertTrue(a.findViewById(R.id.iv_device_check1).isSelected() && a.findViewById(R.id.iv_device_check2).isSelected());
        waitFor("start and the first mode", () -> hex(group1.lastFrame()).equals("06000107") && hex(group2.lastFrame()).equals("06000107"));
        waitFor("the state read back", () -> ((TextView) a.findViewById(R.id.btn_read)).getText().toString().equals("06 00 01 07"));

        click(a, R.id.rl_select_time);
        click(a, R.id.btn_time4);
        assertFrame("0540286D");   // preset 4, 40 minutes
        click(a, R.id.ll_slide_time_close);
        click(a, R.id.rl_select_mode);
        click(a, R.id.btn_mode3);
        assertFrame("06000309");
        click(a, R.id.ll_slide_mode_close);

        CircularSeekBar bar = a.findViewById(R.id.seek_bar);
        drag(bar, 12.5f);          // held at 10 until the overload is confirmed
        assertFrame("03003235");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        drag(bar, 12.5f);
        assertFrame("03003C3F");
        assertEquals("12", ((TextView) a.findViewById(R.id.txt_level)).getText().toString());

        click(a, R.id.btn_start);
        assertFrame("01000607");   // pause
        click(a, R.id.btn_start);
        assertFrame("0100090A");   // start

        c.pause().stop().destroy();
        idle();
        assertFrame("01000304");   // off
        assertFalse(group1.isConnected() || group2.isConnected());
    }

    private void assertFrame(String frame) {
        idle();
        assertEquals(frame, hex(group1.lastFrame()));
        assertEquals(frame, hex(group2.lastFrame()));
    }

    /** A finger put on the ring at the given value and lifted. */
    private static void drag(CircularSeekBar bar, float value) {
        double angle = Math.toRadians(360 * value / 100);
        float d = 0.375f * Math.min(bar.getWidth(), bar.getHeight());
        float x = bar.getWidth() / 2f + d * (float) Math.sin(angle), y = bar.getHeight() / 2f - d * (float) Math.cos(angle);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
