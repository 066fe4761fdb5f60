/*
 * Base class for the Bluetooth tests: before each test it turns the adapter on, grants fine
 * location and clears EmsApplication's list of disconnected devices. It then puts four Suit
 * objects on standby, two group suits named "TENS EMS" and two personal "E104" suits with a
 * battery value set. Services that tests make bindable are kept in a list and torn down after each
 * test, before BleManager is destroyed. The helpers step the main looper, wait on conditions
 * within a time limit, click and idle, turn frames into hex, and find a list row by device name.
 */
package app.com.ems.ble;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.com.ems.EmsApplication;
import app.com.ems.R;
import app.com.ems.host.Suit;

import com.clj.fastble.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth on, location granted, and two suits of each kind standing by, as a user has them. */
@RunWith(RobolectricTestRunner.class)
public abstract class SuitTest {

    /**
     * Made anew before each test, so no suit state carries over between tests.
     */
    protected Suit group1, group2, personal1, personal2;
    /**
     * Filled by bindable; each entry is unbound and destroyed in leave.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void suitsStandBy() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A static list would otherwise keep devices from an earlier test in the same process.
        EmsApplication.disconDeviceList.clear();
        group1 = Suit.group("TENS EMS 1", "00:11:22:33:44:01").standBy();
        group2 = Suit.group("TENS EMS 2", "00:11:22:33:44:02").standBy();
        personal1 = Suit.personal("E104-BT01 1", "00:11:22:33:55:01").battery(0x78).standBy();
        personal2 = Suit.personal("E104-BT01 2", "00:11:22:33:55:02").battery(0x78).standBy();
    }

    @After
    public void leave() {
        // Services go first, then BleManager, then one idle so callbacks they posted run before
        // the next test.
        for (ServiceController<? extends Service> s : services) {
            s.unbind().destroy();
        }
        BleManager.getInstance().destroy();
        idle();
    }

    /** Lets bindService reach the real service, as the system would. */
    protected void bindable(Class<? extends Service> c) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), c);
        // The service is created once and its binder registered, so every bindService for that
        // component gets this one instance.
        ServiceController<? extends Service> s = Robolectric.buildService(c, intent).create();
        services.add(s);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), c), s.get().onBind(intent));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock 100 ms a step) while the app's timer threads work, until done. */
    protected static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The limit is 15 s of wall time, not looper time, since the app's timer threads run on
        // real time.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each step advances the looper clock 100 ms, then sleeps 20 ms of real time so other
            // threads can post work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected static void click(Activity a, int id) {
        // Unlike a bare performClick, this also idles the main looper so the click's posted work
        // has run.
        a.findViewById(id).performClick();
        idle();
    }

    protected static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        // A null frame gives an empty string; masking with 0xff makes a negative byte such as -6
        // print as "FA".
        for (byte b : frame == null ? new byte[0] : frame) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** The row of the connect screen's list that shows the named device. */
    protected static View row(ListView list, String name) {
        // Only rows the list currently holds as children are searched; a missing name fails the
        // test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_device_name);
            if (text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
