/*
 * Drives the account screens the way a user does, by typing into fields and clicking buttons, then
 * checks what the screens show and what the backend and the local login state end up holding. Each
 * screen is built by hand from the intent the previous one started. That intent is taken from
 * Robolectric's queue with next when it should already be there, or with awaitNext when it follows
 * a network reply. Accounts that must exist beforehand are made directly on the server with
 * createAccount, and SMS and reset codes are read from the store instead of being received.
 */
package com.evtetia.groupup.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.LoginContract;
import com.evtetia.groupup.ui.activities.ForgotPasswordActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.LoginActivity;
import com.evtetia.groupup.ui.activities.SignUpGetInActivity;
import com.evtetia.groupup.ui.activities.SignUpInfoActivity;
import com.evtetia.groupup.ui.activities.SignupSMSActivity;
import com.evtetia.groupup.ui.activities.TourActivity;
import com.evtetia.groupup.utils.UserUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, log-in, password reset and the start of a logged-in user. */
public class AccountTest extends AppTest {

    /**
     * The same address serves as the account, the store lookup key and the typed e-mail in every
     * test.
     */
    private static final String EMAIL = "ada@example.com";

    @Test
    public void signUpWithAvatarLandsOnMainScreen() throws Exception {
        // setup runs the activity through create, start and resume, so its views can be clicked.
        ActivityController<TourActivity> tour = Robolectric.buildActivity(TourActivity.class).setup();
        tour.get().findViewById(R.id.tour_sign_up_button).performClick();
        ActivityController<SignUpGetInActivity> getIn = Robolectric.buildActivity(SignUpGetInActivity.class,
                next(tour.get(), SignUpGetInActivity.class)).setup();
        type(getIn.get(), R.id.sign_up_email_edit_text, EMAIL);
        type(getIn.get(), R.id.sign_up_password_edit_text, "secret1");
        getIn.get().findViewById(R.id.sign_up_next_button).performClick();

        SignUpInfoActivity info = Robolectric.buildActivity(SignUpInfoActivity.class,
                next(getIn.get(), SignUpInfoActivity.class)).setup().get();
        fillProfile(info, "Ada", "Lovelace", new GregorianCalendar(1990, Calendar.JANUARY, 1));
        // A 40 by 40 JPEG in the activity's cache directory is handed to the activity as the
        // picked picture through onActivityResult with request code 10, so no picker is opened.
        File picture = new File(info.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        info.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        info.findViewById(R.id.next2_signup).performClick();
        // awaitNext has already taken the first intent off the queue, so the following assertion
        // would only see a second start.
        Intent smsIntent = awaitNext(info, SignupSMSActivity.class);
        assertNull("SignupSMSActivity is started once", shadowOf(info).getNextStartedActivity());

        SignupSMSActivity sms = Robolectric.buildActivity(SignupSMSActivity.class, smsIntent).setup().get();
        type(sms, R.id.sms_phone_edit_text, "(415) 555-0100");
        sms.findViewById(R.id.sms_request_button).performClick();
        // The code field becomes visible only after the request reply is handled on the main
        // thread, so the test waits for it.
        waitFor("the code field", () -> sms.findViewById(R.id.sms_code_container).getVisibility() == View.VISIBLE);
        type(sms, R.id.sms_code_edit_text, store().smsCode(EMAIL));
        sms.findViewById(R.id.sms_verify_button).performClick();
        // A correct code finishes this screen and sends the user back to SignUpGetInActivity.
        Intent back = awaitNext(sms, SignUpGetInActivity.class);
        assertTrue(sms.isFinishing());

        // The returning intent goes to the SignUpGetInActivity that is already running, which then
        // starts GroupUpMain with show_refresh set.
        getIn.newIntent(back);
        Intent main = awaitNext(getIn.get(), GroupUpMain.class);
        assertTrue(main.getBooleanExtra("show_refresh", false));
        GroupUpMain mainScreen = Robolectric.buildActivity(GroupUpMain.class, main).setup().get();
        assertFalse(mainScreen.isFinishing());
        assertEquals(3, ((android.support.design.widget.TabLayout) mainScreen.findViewById(R.id.main_tab_layout)).getTabCount());

        // The profile is read directly from the server with the token UserUtil holds after
        // sign-up. It must carry the typed names, the gender picked in fillProfile, the picked
        // date as 1/1/1990 and an image.
        JsonObject profile = call("GET", "profile/gu/" + store().userId(EMAIL), UserUtil.getInstance().mToken, null)
                .getAsJsonObject("profile");
        assertEquals("Ada", profile.get("first_name").getAsString());
        assertEquals("Lovelace", profile.get("last_name").getAsString());
        assertEquals("Female", profile.get("gender").getAsString());
        assertEquals("1/1/1990", profile.get("birthday").getAsString());
        assertTrue(profile.get("has_image").getAsBoolean());
    }

    @Test
    public void signUpWithEmptyNameIsRefusedByTheForm() throws Exception {
        SignUpInfoActivity info = Robolectric.buildActivity(SignUpInfoActivity.class, signUpExtras()).setup().get();
        fillProfile(info, "", "Lovelace", new GregorianCalendar(1990, Calendar.JANUARY, 1));
        // The form has no message for it: Next stays disabled until the first name is filled in.
        assertFalse(info.findViewById(R.id.next2_signup).isEnabled());
        // Typing the first name alone enables Next, because the other fields are already filled.
        type(info, R.id.name_signup, "Ada");
        assertTrue(info.findViewById(R.id.next2_signup).isEnabled());
    }

    @Test
    public void thirteenYearOldMaySignUpTwelveYearOldMayNot() throws Exception {
        SignUpInfoActivity info = Robolectric.buildActivity(SignUpInfoActivity.class, signUpExtras()).setup().get();
        // Thirteen years back and then one month forward gives an age of 12 years and 11 months: a
        // toast appears and Next stays disabled.
        Calendar twelve = Calendar.getInstance();
        twelve.add(Calendar.YEAR, -13);
        twelve.add(Calendar.MONTH, 1);
        fillProfile(info, "Ada", "Lovelace", twelve);
        assertEquals("Sorry, You must be at least 13 years old to Signup.", ShadowToast.getTextOfLatestToast());
        assertFalse(info.findViewById(R.id.next2_signup).isEnabled());
        // Reset so that the next check sees only a toast raised by the following date pick.
        ShadowToast.reset();
        // Turning 13 tomorrow is still 12: the leap days of 13 years don't count as a year.
        Calendar dayShort = Calendar.getInstance();
        dayShort.add(Calendar.YEAR, -13);
        dayShort.add(Calendar.DAY_OF_MONTH, 1);
        pickBirthday(info, dayShort);
        assertEquals("Sorry, You must be at least 13 years old to Signup.", ShadowToast.getTextOfLatestToast());
        assertFalse(info.findViewById(R.id.next2_signup).isEnabled());
        ShadowToast.reset();
        // Thirteen years and one month back passes: no toast has been shown since the reset, and
        // Next is enabled.
        Calendar thirteen = Calendar.getInstance();
        thirteen.add(Calendar.YEAR, -13);
        thirteen.add(Calendar.MONTH, -1);
        pickBirthday(info, thirteen);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(info.findViewById(R.id.next2_signup).isEnabled());
    }

    @Test
    public void wrongSmsCodeShowsTheServersMessage() throws Exception {
        // The account exists on the server, and the SMS screen receives its e-mail, token and
        // numeric user id as extras.
        Account account = createAccount(EMAIL, "secret1", "Ada", "Lovelace");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupSMSActivity.class)
                .putExtra("emailGlobal", EMAIL).putExtra("fc_token", account.token)
                .putExtra("userId", Integer.parseInt(account.id));
        SignupSMSActivity sms = Robolectric.buildActivity(SignupSMSActivity.class, intent).setup().get();
        type(sms, R.id.sms_phone_edit_text, "4155550100");
        sms.findViewById(R.id.sms_request_button).performClick();
        waitFor("the code field", () -> sms.findViewById(R.id.sms_code_container).getVisibility() == View.VISIBLE);
        // Prefixing x makes the typed code differ from the stored one, whatever the stored code
        // is.
        type(sms, R.id.sms_code_edit_text, "x" + store().smsCode(EMAIL));
        sms.findViewById(R.id.sms_verify_button).performClick();
        // The toast must contain the server's message text; after that the screen must still be
        // open and no user may be stored locally.
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("invalid verification code"));
        assertFalse(sms.isFinishing());
        assertFalse(LoginContract.isUserLoggedIn());
    }

    @Test
    public void logInLandsOnMainScreen() throws Exception {
        // signedUp leaves a server account with a verified phone, and nothing in the app's local
        // state.
        Account account = signedUp();
        ActivityController<TourActivity> tour = Robolectric.buildActivity(TourActivity.class).setup();
        tour.get().findViewById(R.id.tour_login_button).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                next(tour.get(), LoginActivity.class)).setup().get();
        logIn(login, EMAIL, "secret1");
        awaitNext(login, GroupUpMain.class);
        // After login, the login screen finishes, users_table holds the user, and UserUtil carries
        // the server id and first name.
        assertTrue(login.isFinishing());
        assertTrue(LoginContract.isUserLoggedIn());
        assertEquals(account.id, UserUtil.getInstance().mId);
        assertEquals("Ada", UserUtil.getInstance().firstName);
    }

    @Test
    public void logInWithWrongPasswordIsRefused() throws Exception {
        createAccount(EMAIL, "secret1", "Ada", "Lovelace");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, EMAIL, "wrong-password");
        // Only the appearance of a toast is waited for; its text, the hidden progress frame and
        // the empty start queue are checked afterwards.
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Couldn't log you into your account. Please try again",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.login_progress_frame).getVisibility());
        assertFalse(LoginContract.isUserLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatLogsIn() throws Exception {
        signedUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_password_button).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                next(login, ForgotPasswordActivity.class)).setup().get();
        type(forgot, R.id.reset_password_email_edit_text, EMAIL);
        forgot.findViewById(R.id.reset_password_request_button).performClick();
        // Both must hold before going on: the store has a reset code and a toast has been shown.
        waitFor("the code to be sent", () -> store().resetCode(EMAIL) != null
                && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Reset Code sent successfully. Please check your email inbox", ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.reset_password_code_edit_text, store().resetCode(EMAIL));
        type(forgot, R.id.reset_password_new_edit_text, "newsecret");
        type(forgot, R.id.reset_password_repeat_edit_text, "newsecret");
        forgot.findViewById(R.id.reset_password_next_button).performClick();
        // The reset screen finishes once the new password has been accepted.
        waitFor("the password change", forgot::isFinishing);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());

        // The original login screen is reused, and the new password must lead to GroupUpMain.
        logIn(login, EMAIL, "newsecret");
        awaitNext(login, GroupUpMain.class);
    }

    @Test
    public void loggedInUserReopeningTheAppLandsOnMainScreen() throws Exception {
        Account account = createAccount(EMAIL, "secret1", "Ada", "Lovelace");
        // Only users_table holds the user, as after a restart of the process.
        LoginContract.addUser("Ada", "Lovelace", EMAIL, account.id, "US", null, null, null, null, null,
                null, null, null, account.token, 0, 1234L);
        // Started from the launcher intent, GroupUpMain can find the user only in users_table,
        // because UserUtil was cleared during set-up.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        GroupUpMain main = Robolectric.buildActivity(GroupUpMain.class, launch).setup().get();
        waitFor("the start-up requests", () -> true);
        assertFalse(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // No explicit activity may have been started: the queue holds either nothing or an intent
        // without a component.
        assertTrue(next == null || next.getComponent() == null);
        assertEquals(account.id, UserUtil.getInstance().mId);
        assertEquals(account.token, UserUtil.getInstance().mToken);
        // The 1234 passed to addUser comes back as imageTimestamp, so the values reached UserUtil
        // through its load from the database.
        assertEquals(1234L, UserUtil.getInstance().imageTimestamp);
    }

    // ---- helpers ----

    /** An account as sign-up leaves it: profile and a phone verified by SMS. */
    private Account signedUp() throws Exception {
        // Requests a code and then verifies it with the same JSON object, to which the code is
        // added, so phone_number is sent both times.
        Account account = createAccount(EMAIL, "secret1", "Ada", "Lovelace");
        JsonObject phone = new JsonObject();
        phone.addProperty("phone_number", "4155550100");
        call("POST", "sms/request", account.token, phone);
        phone.addProperty("code", store().smsCode(EMAIL));
        call("POST", "sms/verify", account.token, phone);
        return account;
    }

    private static Intent signUpExtras() {
        // The extras SignUpInfoActivity reads, for tests that start directly at the profile form.
        return new Intent(RuntimeEnvironment.getApplication(), SignUpInfoActivity.class)
                .putExtra("emailGlobal", EMAIL).putExtra("passwordGlobal", "secret1");
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.login_email_edit_text, email);
        type(login, R.id.login_password_edit_text, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Names, a birthday through the date picker, and "Female". */
    private static void fillProfile(SignUpInfoActivity info, String first, String last, Calendar birthday) {
        type(info, R.id.name_signup, first);
        type(info, R.id.last_signup, last);
        ((Spinner) info.findViewById(R.id.gender_signup)).setSelection(1);
        pickBirthday(info, birthday);
    }

    private static void pickBirthday(SignUpInfoActivity info, Calendar date) {
        // Clicking the day field opens the picker; the wait ends once a DatePickerDialog is the
        // latest dialog and is showing.
        info.findViewById(R.id.day_signup).performClick();
        waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog.updateDate expects, so the values
        // pass through unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One looper pass, so the activity handles the chosen date before the caller checks the
        // result.
        waitFor("the date", () -> true);
    }

    private static Intent next(Activity from, Class<?> type) {
        // Takes an intent that is already queued, without waiting for one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent awaitNext(Activity from, Class<?> type) {
        // A one-element array carries the intent out of the lambda, because a lambda may only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), found[0].getComponent().getClassName());
        return found[0];
    }
}
