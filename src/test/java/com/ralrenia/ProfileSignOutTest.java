/*
 * Robolectric tests of the profile, password changes and sign-out. A manager signs in, opens the
 * profile from drawer row 5 and reaches the change-password form by a touch on its field; the
 * tests then check server replies, the stored password and the order of the local checks. The
 * sign-out tests start from drawer row 6, or row 4 for a guard. They check that the token is
 * cleared, MyGeoService is stopped, stored messages are deleted and the server rejects the old
 * token, also when the reply comes after the activity is destroyed. The last test follows sign-out
 * into FingerLock and back into MainActivity on a recognised finger.
 */
package com.ralrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrenia.activities.FingerLock;
import com.ralrenia.activities.LoginActivity;
import com.ralrenia.activities.MainActivity;
import com.ralrenia.database.DatabaseHelper;
import com.ralrenia.fragments.ChangePasswordFragment;
import com.ralrenia.fragments.ProfileSettingFragment;
import com.ralrenia.fragments.TaskListFragment;
import com.ralrenia.models.InboxModel;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.MyGeoService;
import com.ralrenia.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class ProfileSignOutTest extends AppTestSupport {

    private final PreferenceUtil prefs = new PreferenceUtil(RuntimeEnvironment.getApplication());

    /**
     * Searches the whole activity, so it finds views of whichever fragment is showing.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A tap on the change password field: a down, then an up event. */
    private static void tapChangePasswordField(MainActivity main) {
        View field = main.findViewById(R.id.changePasswordET);
        // The field is driven by raw touch events instead of a click: down at time 0 and up 50 ms
        // later, both at point (5, 5).
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Callers fill the form right after this, so it waits until ChangePasswordFragment is the
        // current screen.
        waitFor(() -> screen(main) instanceof ChangePasswordFragment);
    }

    /**
     * Opens the profile, then the form, fills all three fields and saves. Callers check the
     * outcome themselves, since the reply may come later.
     */
    private static void changePassword(MainActivity main, String current, String fresh, String confirm) {
        tapDrawerRow(main, 5);
        tapChangePasswordField(main);
        ((EditText) main.findViewById(R.id.currentPasswordET)).setText(current);
        ((EditText) main.findViewById(R.id.newPasswordET)).setText(fresh);
        ((EditText) main.findViewById(R.id.confirmPasswordET)).setText(confirm);
        main.findViewById(R.id.save).performClick();
    }

    @Test
    public void profileShowsTheUserAndThePasswordChangesTwice() {
        MainActivity main = signIn("manager", "manager123").get();
        tapDrawerRow(main, 5);
        assertEquals("Maria", text(main, R.id.fNameEditText));
        assertEquals("Keller", text(main, R.id.lNameEditText));
        assertEquals("00011", text(main, R.id.payRollNumEditText));
        // Opening the form must add exactly one back stack entry, so that Back returns to the
        // profile.
        int depth = main.getSupportFragmentManager().getBackStackEntryCount();
        tapChangePasswordField(main);
        assertEquals(depth + 1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        // The back stack pop runs on the main looper, so it is idled before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(main) instanceof ProfileSettingFragment);

        // A success shows the toast and moves to TaskListFragment. The second change gives the
        // first new password as its current one, so it passes only if the first change was kept.
        changePassword(main, "manager123", "s3cret", "s3cret");
        waitFor(() -> toast().equals("Password changed successfully") && screen(main) instanceof TaskListFragment);
        changePassword(main, "s3cret", "s3cret2", "s3cret2");
        waitFor(() -> toast().equals("Password changed successfully") && screen(main) instanceof TaskListFragment);

        // The save and Back both happen inside replyAfter, before the test goes on. USER_PASSWORD
        // must still become s3cret3, so the reply must be handled after the form is gone.
        replyAfter(() -> {
            changePassword(main, "s3cret2", "s3cret3", "s3cret3");
            main.onBackPressed();
        });
        waitFor(() -> prefs.GetPreferences("USER_PASSWORD").equals("s3cret3"));

        // All stored values are cleared before signing in with the third password, so this proves
        // the change reached the server and not just local storage.
        prefs.removeAllPreferences();
        signIn("manager", "s3cret3");
    }

    @Test
    public void passwordChecksRunInOrder() {
        MainActivity main = signIn("manager", "manager123").get();
        // An empty current password is the first check to fire, before any comparison.
        changePassword(main, "", "a", "a");
        assertEquals("Please enter current password", toast());
        main.findViewById(R.id.save).performClick();
        ((EditText) main.findViewById(R.id.currentPasswordET)).setText("manager123");
        ((EditText) main.findViewById(R.id.confirmPasswordET)).setText("b");
        // The current password is filled now, but confirm "b" differs from new "a", so the match
        // check fires next.
        main.findViewById(R.id.save).performClick();
        assertEquals("Confirm password does not match with new password", toast());
        ((EditText) main.findViewById(R.id.currentPasswordET)).setText("wrong");
        ((EditText) main.findViewById(R.id.confirmPasswordET)).setText("a");
        // New and confirm match, but the current password is wrong. The toast is read at once
        // without waiting, so this check must not depend on a reply.
        main.findViewById(R.id.save).performClick();
        assertEquals("Please enter correct current password", toast());
        // Each refusal leaves the user on the form.
        assertTrue(screen(main) instanceof ChangePasswordFragment);
    }

    @Test
    public void signOutEndsTheSessionHereAndOnTheServer() throws Exception {
        MainActivity main = signIn("manager", "manager123").get();
        // The token is kept before sign-out so the server can be asked about it afterwards.
        String token = prefs.GetPreferences("ACCESS_TOKEN");
        // One undeleted message is stored first, so the later count of 0 shows that sign-out
        // emptied the local database.
        InboxModel message = new InboxModel();
        message.setIsDeleted("0");
        new DatabaseHelper(main).insertMessage(message);

        tapDrawerRow(main, 6);
        // The start of LoginActivity follows a reply, so the test waits for it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.GetPreferences("ACCESS_TOKEN"));
        assertEquals(MyGeoService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, new DatabaseHelper(main).getMessageCount());
        // Asks the server directly with the old token; status 0 means the server no longer accepts
        // it.
        assertEquals(0, ApiUtils.getAPIService(main).verifyToken(main.getString(R.string.base_url)
                + "checktokendifference?access_token=" + token).execute().body().get("status").getAsInt());
    }

    @Test
    public void signOutReplyAfterTheAppClosedStillEndsTheSession() {
        // For a guard, sign-out is drawer row 4 of five.
        ActivityController<MainActivity> controller = signIn("guard", "guard123");
        MainActivity main = controller.get();
        // Waits for the inbox list's adapter, so that sign-out starts only after the first screen
        // has loaded.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.inboxRecycler)).getAdapter() != null);
        // Sign-out is tapped and the activity destroyed before the test goes on. The token must
        // still be cleared, the service stopped and the toast shown.
        replyAfter(() -> {
            tapDrawerRow(main, 4);
            controller.pause().stop().destroy();
        });
        assertEquals("", prefs.GetPreferences("ACCESS_TOKEN"));
        assertEquals(MyGeoService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals("Logout Successfully", toast());
    }

    @Test
    public void fingerprintSignOutLocksAndAFingerprintUnlocks() {
        // The fingerprint shadow must report hardware before sign-in, so that the profile shows
        // the login setting row.
        FingerprintManager fingerprints = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager scanner = Shadow.extract(fingerprints);
        scanner.setIsHardwareDetected(true);
        MainActivity main = signIn("manager", "manager123").get();
        tapDrawerRow(main, 5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginSettingLL).getVisibility());
        main.findViewById(R.id.fingerRL).performClick();
        assertEquals("Fingerlock enabled", text(main, R.id.fingerTV));

        // With finger lock on, sign-out opens FingerLock instead of LoginActivity. It still stops
        // MyGeoService and clears IsLogin, and it stores IsLogout as the string "true" in the
        // finger store.
        tapDrawerRow(main, 6);
        assertEquals(FingerLock.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyGeoService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.GetPrefBoolean("IsLogin"));
        assertEquals("true", prefs.GetPreferencesFinger("IsLogout"));

        FingerLock lock = Robolectric.buildActivity(FingerLock.class).setup().get();
        // A failed scan only shows a toast. A successful one starts MainActivity, sets IsLogin
        // again and resets IsLogout to "false".
        scanner.authenticationFails();
        assertEquals("Fingerprint not recognised, try again", toast());
        scanner.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.GetPrefBoolean("IsLogin"));
        assertEquals("false", prefs.GetPreferencesFinger("IsLogout"));
    }
}
