/*
 * Exercises the splash screen against the local API server started once for the class, driving the
 * main looper by hand to pass the routing delay. Each test checks a different route. A fresh
 * install registers its device and opens login. A stored login type opens the main screen. A newer
 * server version shows an update popup that blocks routing. An error status on either request
 * shows the data error toast and stops. Tests that change the server's version or error status put
 * it back in a finally block, since the same server serves every test in the class.
 */
package app.com.ems.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.common.Const;
import app.com.ems.common.Util;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash registers the device, checks the version and routes on after 1.5 s. */
public class StartJobTest extends ServerJobTest {

    /**
     * Starts the splash, then waits on Host.idle() so its server requests have run before any
     * assertion.
     */
    private SplashActivity splash() {
        SplashActivity a = start(SplashActivity.class);
        Host.idle();
        return a;
    }

    /**
     * Advances only the main looper's clock, by the 1.5 s delay the splash waits before routing.
     */
    private static void wait1500() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void registersDeviceThenOpensLoginAfterDelay() {
        SplashActivity a = splash();
        assertTrue((Boolean) Host.call("hasDevice", Util.getInstance().GetGUID()));
        // Right after the requests nothing has been started yet; routing waits for the delay.
        assertNull(shadowOf(a).getNextStartedActivity());
        wait1500();
        next(a, LoginActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void loggedInUserGoesToMain() {
        // With a login type stored as Const.NORMAL the splash skips login and routes to
        // MainActivity.
        PrefHelper.setPrefValue("ems_login_type", Const.NORMAL);
        SplashActivity a = splash();
        wait1500();
        next(a, MainActivity.class);
    }

    @Test
    public void newerMarketVersionShowsUpdatePopupAndStays() {
        // A version far above the installed one forces the popup; the finally block restores "1.0"
        // with an empty link for later tests.
        Host.call("setVersion", "99.0", "market://details?id=app.com.ems");
        try {
            SplashActivity a = splash();
            AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            assertTrue(((TextView) popup.findViewById(android.R.id.message)).getText().toString().contains("99.0"));
            wait1500();
            // Even after the full delay the popup keeps the splash where it is.
            assertNull(shadowOf(a).getNextStartedActivity());
            popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent market = shadowOf(a).getNextStartedActivity();
            // The positive button starts an activity whose data is exactly the market link the
            // server sent.
            assertEquals("market://details?id=app.com.ems", market.getDataString());
        } finally {
            Host.call("setVersion", "1.0", "");
        }
    }

    @Test
    public void aVersionWithMorePartsIsComparedPartByPart() {
        // The parts compare as 1 = 1, 0 = 0, then 1 against a missing part, so 1.0.1 counts as
        // newer than 1.0.
        Host.call("setVersion", "1.0.1", "");    // installed: 1.0
        try {
            splash();
            AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            assertTrue(((TextView) popup.findViewById(android.R.id.message)).getText().toString().contains("1.0.1"));
        } finally {
            Host.call("setVersion", "1.0", "");
        }
    }

    @Test
    public void anErrorStatusFromEitherRequestShowsTheDataErrorAndStays() {
        // Each path gets status 500 in turn and is reset with 0 before the next, so only one
        // request fails per pass.
        for (String path : new String[] {"/api/device", "/api/version"}) {
            Host.call("setErrorStatus", path, 500);
            try {
                SplashActivity a = splash();
                assertEquals(str(R.string.data_error), toast());
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                wait1500();
                assertNull(shadowOf(a).getNextStartedActivity());
            } finally {
                Host.call("setErrorStatus", path, 0);
            }
        }
    }
}
