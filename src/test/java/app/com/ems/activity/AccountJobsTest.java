/*
 * Robolectric tests for the account screens that type into fields, click buttons and then check
 * the toast, the next started activity, the saved preferences and what the server stored, read
 * through Host.call. Client-side field checks are asserted straight after the click, while every
 * server answer is checked only after Host.idle(). Each test makes a fresh email with newEmail so
 * accounts from other tests never collide, and tests that change server error statuses reset them
 * in a finally block.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import app.com.ems.R;
import app.com.ems.common.Const;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.host.Host;

import com.aigestudio.wheelpicker.WheelPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, find password, edit profile, change password, against the server stand-in. */
public class AccountJobsTest extends ServerJobTest {

    /** Opens a picker, turns its wheel to position and closes it with the close button. */
    private static void pick(Activity a, int button, int position) {
        // The position is an index into the picker's list: registration later shows index 164 as
        // "165cm" and saves birthday index 90 as 1990.
        click(a, button);
        ((WheelPicker) a.findViewById(R.id.wheel_text)).setSelectedItemPosition(position);
        // Closing applies the chosen value to the button, which is why the button text can be
        // checked afterwards.
        click(a, R.id.btn_wheel_close);
    }

    /**
     * Fills a newly started registration screen.
     */
    private static RegistActivity fillRegistration(String email, String password) {
        return fillRegistration(start(RegistActivity.class), email, password);
    }

    /**
     * Takes an existing screen so a test can fill an activity it built through an
     * ActivityController; it fills every field and agrees to both policies, so every client-side
     * check passes.
     */
    private static RegistActivity fillRegistration(RegistActivity a, String email, String password) {
        type(a, R.id.edit_id, email);
        type(a, R.id.et_passwd, password);
        type(a, R.id.et_passwdconfirm, password);
        pick(a, R.id.btn_gender, 1);      // Female
        pick(a, R.id.btn_birthday, 90);   // 1990
        pick(a, R.id.btn_height, 164);    // 165cm
        pick(a, R.id.btn_weight, 59);     // 60kg
        click(a, R.id.linear_userpolicy);
        click(a, R.id.linear_privacypolicy);
        return a;
    }

    private static void clearPreferences() {
        // Wipes the whole preference file, so a following login must reload the profile from the
        // server rather than find old values.
        PrefHelper.application.getSharedPreferences(PrefHelper.PREFERENCE_NAME, 0).edit().clear().commit();
    }

    @Test
    public void logInChecksFieldsThenServerAnswers() {
        String email = newEmail();
        String idx = addUser(email, "abcd1234");
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.btnLogin);
        assertEquals(str(R.string.msg_no_ic), toast());
        type(a, R.id.edit_id, "not-an-email");
        click(a, R.id.btnLogin);
        assertEquals(str(R.string.msg_wrong_email), toast());
        type(a, R.id.edit_id, email);
        click(a, R.id.btnLogin);
        assertEquals(str(R.string.msg_no_passwd), toast());

        // A wrong password for a known email must give msg_respond_10017.
        type(a, R.id.edit_passwd, "wrong123");
        click(a, R.id.btnLogin);
        Host.idle();
        assertEquals(str(R.string.msg_respond_10017), toast());
        // An unknown email, still with the wrong password, must give msg_respond_10016 instead,
        // and neither failure may open another screen.
        type(a, R.id.edit_id, newEmail());
        click(a, R.id.btnLogin);
        Host.idle();
        assertEquals(str(R.string.msg_respond_10016), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        type(a, R.id.edit_id, email);
        type(a, R.id.edit_passwd, "abcd1234");
        click(a, R.id.btnLogin);
        Host.idle();
        next(a, MainActivity.class);
        // A successful login must start MainActivity and finish the login screen.
        assertTrue(a.isFinishing());
        assertEquals(Const.NORMAL, (int) PrefHelper.getPrefIntValue("ems_login_type"));
        // Joins the six saved profile fields with slashes so one assertion compares them all
        // against the user addUser made.
        assertEquals(email + "/" + idx + "/M/1985/175/70", pref("ems_user_id") + "/" + pref("ems_user_idx") + "/"
                + pref("ems_user_gender") + "/" + pref("ems_user_birth") + "/" + pref("ems_user_height") + "/" + pref("ems_user_weight"));
    }

    @Test
    public void registerThroughThePickersThenLogIn() {
        String email = newEmail();
        RegistActivity a = fillRegistration(email, "abcdefgh");
        // Checks the picker index 164 shows as "165cm" before anything is sent.
        assertEquals("165cm", ((Button) a.findViewById(R.id.btn_height)).getText().toString());
        click(a, R.id.btn_regist);
        Host.idle();
        next(a, MainActivity.class);
        assertEquals(email, pref("ems_user_id"));
        // Reads the stored profile on the server side to prove all four picked values were sent:
        // F/1990/165/60.
        assertEquals("F/1990/165/60", Host.call("profile", email));

        // Clearing and logging in again proves the birth year comes back from the server, not from
        // values the registration screen saved.
        clearPreferences();
        login(email, "abcdefgh");
        assertEquals("1990", pref("ems_user_birth"));

        // Registering the same email a second time must end in msg_respond_10011 and stay on the
        // screen.
        RegistActivity again = fillRegistration(email, "abcdefgh");
        click(again, R.id.btn_regist);
        Host.idle();
        assertEquals(str(R.string.msg_respond_10011), toast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void registrationRulesComeInOrder() {
        // Each step fixes only the rule the previous click failed, proving the checks run in this
        // order: password letter rule, confirmation match, gender, terms, privacy.
        RegistActivity a = start(RegistActivity.class);
        type(a, R.id.edit_id, newEmail());
        // Eight digits without a letter fail the password rule before the empty confirmation field
        // is checked.
        type(a, R.id.et_passwd, "12345678");            // no letter
        click(a, R.id.btn_regist);
        assertEquals(str(R.string.msg_wrong_passwdconfirm), toast());
        type(a, R.id.et_passwd, "abcdefgh");
        type(a, R.id.et_passwdconfirm, "abcdefgX");
        click(a, R.id.btn_regist);
        assertEquals(str(R.string.msg_check_passwd), toast());
        type(a, R.id.et_passwdconfirm, "abcdefgh");
        click(a, R.id.btn_regist);
        assertEquals(str(R.string.msg_check_gender), toast());
        // Setting all four pickers lets the next click reach the policy checks; only the gender
        // message is asserted among them.
        pick(a, R.id.btn_gender, 0);
        pick(a, R.id.btn_birthday, 80);
        pick(a, R.id.btn_height, 170);
        pick(a, R.id.btn_weight, 70);
        click(a, R.id.btn_regist);
        assertEquals(str(R.string.msg_no_user), toast());
        click(a, R.id.linear_userpolicy);
        click(a, R.id.btn_regist);
        assertEquals(str(R.string.msg_no_privacy), toast());
    }

    @Test
    public void findPasswordForKnownAndUnknownEmail() throws Exception {
        String email = newEmail();
        addUser(email, "abcd1234");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.btnPasswd);
        Intent intent = next(login, SearchPasswdActivity.class);

        SearchPasswdActivity unknown = start(intent);
        type(unknown, R.id.edit_id, newEmail());
        click(unknown, R.id.btn_search);
        Host.idle();
        assertEquals(str(R.string.msg_respond_10014), toast());
        assertNull(shadowOf(unknown).getNextStartedActivity());
        // An unknown email must leave the user on the search screen.
        assertFalse(unknown.isFinishing());

        SearchPasswdActivity known = start(intent);
        type(known, R.id.edit_id, email);
        click(known, R.id.btn_search);
        Host.idle();
        assertEquals(str(R.string.msg_respond_10025), toast());
        next(known, SearchPasswd2Activity.class);
        assertTrue(known.isFinishing());
        // The server's list of password mails must now contain this email.
        assertTrue(((List<?>) Host.call("passwordMails")).contains(email));
    }

    @Test
    public void editedProfileIsKeptAfterLoggingInAgain() {
        String email = newEmail();
        addUser(email, "abcd1234");
        login(email, "abcd1234");
        ModifyUserActivity a = start(ModifyUserActivity.class);
        // The profile screen starts from the values loaded at login, 175cm for this user.
        assertEquals("175cm", ((Button) a.findViewById(R.id.btn_height)).getText().toString());
        // Index 179 is 180cm and index 64 is 65kg, matching the profile expected after the second
        // login.
        pick(a, R.id.btn_height, 179);   // 180cm
        pick(a, R.id.btn_weight, 64);    // 65kg
        click(a, R.id.btn_modify);
        Host.idle();
        assertEquals(str(R.string.msg_modifyinfo_ok), toast());
        assertTrue(a.isFinishing());

        clearPreferences();
        login(email, "abcd1234");
        assertEquals("M/1985/180/65", pref("ems_user_gender") + "/" + pref("ems_user_birth") + "/"
                + pref("ems_user_height") + "/" + pref("ems_user_weight"));
    }

    @Test
    public void changedPasswordLogsIn() {
        String email = newEmail();
        addUser(email, "abcd1234");
        login(email, "abcd1234");
        ModifyPasswdActivity a = start(ModifyPasswdActivity.class);
        // A wrong current password first, which the server must reject with msg_respond_10018
        // while the screen stays open with its fields.
        type(a, R.id.et_now_passwd, "zzzz9999");
        type(a, R.id.et_passwd, "efgh5678");
        type(a, R.id.et_passwdconfirm, "efgh5678");
        click(a, R.id.btn_regist);
        Host.idle();
        assertEquals(str(R.string.msg_respond_10018), toast());
        type(a, R.id.et_now_passwd, "abcd1234");
        click(a, R.id.btn_regist);
        Host.idle();
        assertEquals(str(R.string.msg_modifypasswd_ok), toast());
        assertTrue(a.isFinishing());

        // After the change the old password must fail with msg_respond_10017, and the new one must
        // log in.
        LoginActivity old = start(LoginActivity.class);
        type(old, R.id.edit_id, email);
        type(old, R.id.edit_passwd, "abcd1234");
        click(old, R.id.btnLogin);
        Host.idle();
        assertEquals(str(R.string.msg_respond_10017), toast());
        login(email, "efgh5678");
    }

    @Test
    public void newPasswordNeedsLetterAndDigit() {
        // Both messages come from client checks, so no login or Host.idle() is needed: "abcdefgh"
        // lacks a digit, and "abcd5678" then fails because the confirmation is still empty.
        ModifyPasswdActivity a = start(ModifyPasswdActivity.class);
        type(a, R.id.et_now_passwd, "abcd1234");
        type(a, R.id.et_passwd, "abcdefgh");
        click(a, R.id.btn_regist);
        assertEquals(str(R.string.msg_wrong_passwdconfirm), toast());
        type(a, R.id.et_passwd, "abcd5678");
        click(a, R.id.btn_regist);
        assertEquals(str(R.string.msg_no_new_passwd_confirm), toast());
    }

    @Test
    public void anErrorStatusShowsTheDataErrorOnEachScreen() {
        String email = newEmail();
        addUser(email, "abcd1234");
        login(email, "abcd1234");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edit_id, email);
        type(login, R.id.edit_passwd, "abcd1234");
        SearchPasswdActivity search = start(SearchPasswdActivity.class);
        type(search, R.id.edit_id, email);
        ModifyPasswdActivity passwd = start(ModifyPasswdActivity.class);
        type(passwd, R.id.et_now_passwd, "abcd1234");
        type(passwd, R.id.et_passwd, "efgh5678");
        type(passwd, R.id.et_passwdconfirm, "efgh5678");
        Activity[] screens = {login, fillRegistration(newEmail(), "abcdefgh"), search, start(ModifyUserActivity.class), passwd};
        int[] buttons = {R.id.btnLogin, R.id.btn_regist, R.id.btn_search, R.id.btn_modify, R.id.btn_regist};
        String[] paths = {"/api/users/me", "/api/users", "/api/users/find_password", "/api/users/update_profile", "/api/users/update_profile"};
        for (int i = 0; i < screens.length; i++) {
            // Only the current screen's path answers 500, and the finally block resets it to 0 so
            // later iterations and tests see normal answers.
            Host.call("setErrorStatus", paths[i], 500);
            try {
                click(screens[i], buttons[i]);
                Host.idle();
                assertEquals(str(R.string.data_error), toast());
                // After the error the latest dialog must not be left showing, and no other screen
                // may be started.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertNull(shadowOf(screens[i]).getNextStartedActivity());
            } finally {
                Host.call("setErrorStatus", paths[i], 0);
            }
        }
    }

    @Test
    public void anAnswerAfterTheScreenClosedIsDropped() {
        String email = newEmail();
        addUser(email, "abcd1234");
        login(email, "abcd1234");
        ActivityController<RegistActivity> regist = Robolectric.buildActivity(RegistActivity.class).setup();
        ActivityController<ModifyUserActivity> user = Robolectric.buildActivity(ModifyUserActivity.class).setup();
        ActivityController<ModifyPasswdActivity> passwd = Robolectric.buildActivity(ModifyPasswdActivity.class).setup();
        type(passwd.get(), R.id.et_now_passwd, "abcd1234");
        // The new password equals the current one, so this request leaves the account's password
        // unchanged.
        type(passwd.get(), R.id.et_passwd, "abcd1234");
        type(passwd.get(), R.id.et_passwdconfirm, "abcd1234");
        click(passwd.get(), R.id.btn_regist);
        click(user.get(), R.id.btn_modify);
        String registered = newEmail();
        click(fillRegistration(regist.get(), registered, "abcdefgh"), R.id.btn_regist);
        passwd.pause().stop().destroy();
        user.pause().stop().destroy();
        regist.pause().stop().destroy();
        Host.idle();
        // The registration request was already sent, so the server still stores the profile
        // although its screen was destroyed.
        assertEquals("F/1990/165/60", Host.call("profile", registered));
    }
}
