/*
 * Robolectric tests of sign-in. A successful sign-in goes through the shared helper and is checked
 * against the session values in PreferenceUtil and against MainActivity's drawer rows and first
 * screen. LoginActivity must refuse empty fields and a wrong password. The first screen must
 * follow the role and a saved site. The launcher must pass over its form when a session or finger
 * lock flag is already stored.
 */
package com.ralrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrenia.activities.FingerLock;
import com.ralrenia.activities.LoginActivity;
import com.ralrenia.activities.MainActivity;
import com.ralrenia.fragments.GeofenceFragment;
import com.ralrenia.fragments.InboxFragment;
import com.ralrenia.fragments.ReportFragment;
import com.ralrenia.utils.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    /**
     * Built on the Robolectric application, so the tests can read what the app under test saved
     * and can write flags before an activity starts.
     */
    private final PreferenceUtil prefs = new PreferenceUtil(RuntimeEnvironment.getApplication());

    @Test
    public void signInSavesTheSessionAndShowsTheRoleRows() throws Exception {
        MainActivity main = signIn("manager", "manager123").get();

        // The manager sign-in must store a non-empty token, role "1", the user's names and payroll
        // number, and the password as typed.
        assertFalse(prefs.GetPreferences("ACCESS_TOKEN").isEmpty());
        assertEquals("1", prefs.GetPreferences("ROLE"));
        assertEquals("Maria", prefs.GetPreferences("FNAME"));
        assertEquals("Keller", prefs.GetPreferences("LNAME"));
        assertEquals("00011", prefs.GetPreferences("PAYROLL_NO"));
        assertEquals("manager123", prefs.GetPreferences("USER_PASSWORD"));
        // SYNC_DATA is stored as a JSON string; its sites array must hold two entries.
        assertEquals(2, new JSONObject(prefs.GetPreferences("SYNC_DATA")).getJSONArray("sites").length());
        assertTrue(prefs.GetPrefBoolean("IsLogin"));

        RecyclerView rows = drawerList(main);
        // The manager's drawer has seven rows, where a guard's has five (see
        // firstScreenFollowsTheRole). Positions 3 and 6 are checked by their titles.
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("Manage NFC", ((TextView) rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Sign Out", ((TextView) rows.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.title)).getText().toString());
        // A manager lands on ReportFragment, titled Job List.
        assertTrue(screen(main) instanceof ReportFragment);
        assertEquals("Job List", ((TextView) main.findViewById(R.id.pageTitle)).getText().toString());
    }

    @Test
    public void emptyFieldsAndWrongPasswordStayOnSignIn() {
        // setup() takes the activity through create, start and resume before any click.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both fields are empty, so the user name check fires first; once a name is set, the
        // password check fires next.
        login.findViewById(R.id.login).performClick();
        assertEquals("Please enter user name", toast());
        ((EditText) login.findViewById(R.id.userNameET)).setText("manager");
        login.findViewById(R.id.login).performClick();
        assertEquals("Please enter password", toast());

        ((EditText) login.findViewById(R.id.passwordET)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // The wrong password is refused only after a reply, so the test waits for the toast
        // instead of asserting at once.
        waitFor(() -> toast().equals("Unauthorized"));
        // A refused sign-in must start no activity and must leave IsLogin false.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.GetPrefBoolean("IsLogin"));
    }

    @Test
    public void firstScreenFollowsTheRole() {
        MainActivity guard = signIn("guard", "guard123").get();
        assertEquals(5, drawerList(guard).getAdapter().getItemCount());
        // A guard lands on InboxFragment instead of the report screen.
        assertTrue(screen(guard) instanceof InboxFragment);

        // The guard session is still stored, so a new MainActivity started after these two values
        // are saved must open GeofenceFragment first.
        prefs.SavePreferences("ROLL5_SITE_ID", "1");
        prefs.SavePreferences("ROLL5_SITE_NAME", "Harbour Depot");
        assertTrue(screen(Robolectric.buildActivity(MainActivity.class).setup().get()) instanceof GeofenceFragment);
    }

    @Test
    public void launcherSkipsSignInWhenSignedInOrFingerLocked() {
        // With IsLogin already true, the launcher must forward to MainActivity.
        prefs.SavePrefBoolean("IsLogin", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        prefs.SavePrefBoolean("IsLogin", false);
        // IsLogin is now cleared, and the finger flag and IsLogout are set through the separate
        // Finger methods; the launcher must then open FingerLock.
        prefs.SavePrefBooleanFinger("IsFingerlogin", true);
        prefs.SavePreferencesFinger("IsLogout", "true");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(FingerLock.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
