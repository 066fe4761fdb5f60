/*
 * Robolectric tests for the main screen reached by logging in as a fresh user: each menu entry and
 * mode button must start its screen, back must be pressed twice to leave, and logout must clear
 * the saved login only after confirmation. The last test measures an ExpandableHeightPager that
 * has no adapter.
 */
package app.com.ems.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import app.com.ems.R;
import app.com.ems.common.Const;
import app.com.ems.common.ExpandableHeightPager;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen and logging out, after logging in through the stand-in. */
public class MainJobTest extends ServerJobTest {

    /**
     * Makes a new user, logs in and starts the screen that login leads to.
     */
    private MainActivity loggedInMain() throws Exception {
        String email = newEmail();
        addUser(email, "abcd1234");
        return start(login(email, "abcd1234"));
    }

    @Test
    public void drawerAndModeButtonsOpenTheirScreensAndDoubleBackLeaves() throws Exception {
        MainActivity m = loggedInMain();
        // Entries and screens are index-aligned, and the menu is opened again before each entry.
        int[] entries = {R.id.linear_myinfo, R.id.linear_modify_passwd, R.id.linear_notice};
        Class<?>[] screens = {ModifyUserActivity.class, ModifyPasswdActivity.class, NoticeActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(m, R.id.btn_menu);
            click(m, entries[i]);
            next(m, screens[i]);
        }
        click(m, R.id.btn_menu);
        click(m, R.id.linear_use_policy);
        assertEquals(str(R.string.label_setting_service_policy), next(m, WebViewerActivity.class).getStringExtra("title"));
        click(m, R.id.btn_menu);
        click(m, R.id.linear_private_policy);
        assertEquals(str(R.string.label_setting_privacy_policy), next(m, WebViewerActivity.class).getStringExtra("title"));

        click(m, R.id.btn_mode1);
        // Mode 1 must pass suittype 1 and mode 2 suittype 0; the default -1 makes a missing extra
        // fail.
        assertEquals(1, next(m, ControlPersonalActivity.class).getIntExtra("suittype", -1));
        click(m, R.id.btn_mode2);
        assertEquals(0, next(m, ControlPersonalActivity.class).getIntExtra("suittype", -1));
        click(m, R.id.btn_mode3);
        next(m, ControlActivity.class);

        // The first back only shows msg_app_finish and keeps the screen; the second finishes it.
        m.onBackPressed();
        assertEquals(str(R.string.msg_app_finish), toast());
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void logOutClearsThePreferencesAfterConfirm() throws Exception {
        MainActivity m = loggedInMain();
        click(m, R.id.btn_menu);
        click(m, R.id.linear_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(pref("ems_user_id").isEmpty());

        click(m, R.id.linear_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(str(R.string.msg_logout), toast());
        assertEquals(Const.NONE, (int) PrefHelper.getPrefIntValue("ems_login_type"));
        // Four cleared values joined into one string, so any value left behind makes it non-empty.
        assertEquals("", pref("ems_user_id") + pref("ems_user_idx") + pref("ems_user_pass") + pref("ems_user_height"));
        Intent intent = next(m, LoginActivity.class);
        assertTrue(m.isFinishing());
        // Starting the returned intent checks the login screen opens after logout.
        start(intent);
    }

    @Test
    public void anExpandableHeightPagerWithNoPagesMeasuresPlainly() {
        // With no pages, an exact width of 320 must give a measured width of 320 under an at-most
        // height.
        ExpandableHeightPager pager = new ExpandableHeightPager(RuntimeEnvironment.getApplication());
        pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
        assertEquals(320, pager.getMeasuredWidth());
    }
}
