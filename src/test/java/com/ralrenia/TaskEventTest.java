package com.ralrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrenia.activities.LoginActivity;
import com.ralrenia.activities.MainActivity;
import com.ralrenia.fragments.CustomPageFragment;
import com.ralrenia.fragments.NewEventFragment;
import com.ralrenia.fragments.TaskListFragment;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Native graphics, so that a drawn signature has pixels to save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskEventTest extends AppTestSupport {

    /**
     * Looks the list up inside the current fragment's view, not the activity, and passes it
     * through laidOut before use.
     */
    private static RecyclerView list(MainActivity main, int id) {
        return laidOut((RecyclerView) screen(main).getView().findViewById(id));
    }

    private static MainActivity openTasks() {
        MainActivity main = signIn("manager", "manager123").get();
        tapDrawerRow(main, 2);
        // Tasks load after a reply, so the helper returns only once the list has an adapter.
        waitFor(() -> list(main, R.id.taskRecycler).getAdapter() != null);
        return main;
    }

    /** Task list -> button -> token check -> event list -> the first event's form. */
    private static MainActivity openFireAlarmForm() {
        MainActivity main = openTasks();
        screen(main).getView().findViewById(R.id.addEvent).performClick();
        // Waits for both NewEventFragment and its list, which must then show two events.
        waitFor(() -> screen(main) instanceof NewEventFragment && list(main, R.id.eventRecycler).getAdapter() != null);
        assertEquals(2, list(main, R.id.eventRecycler).getAdapter().getItemCount());
        // Tapping the first event must open its CustomPageFragment form at once.
        tapRow(list(main, R.id.eventRecycler), 0);
        assertTrue(screen(main) instanceof CustomPageFragment);
        ((EditText) main.findViewById(R.id.descriptionET)).setText("Smoke in hall B");
        return main;
    }

    @Test
    public void taskListShowsTheTagsAndEveryRefreshStopsTheSpinner() throws Exception {
        MainActivity main = openTasks();
        RecyclerView tasks = list(main, R.id.taskRecycler);
        // One task is expected, with the site name as title and the tag name as subtitle.
        assertEquals(1, tasks.getAdapter().getItemCount());
        assertEquals("Harbour Depot", ((TextView) tasks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Gate A", ((TextView) tasks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subTitle)).getText().toString());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout has no getter for its listener, so it is read from the private
        // mListener field and called in place of a pull gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        // Offline, a refresh must show the toast and stop the spinner without any reply.
        setOnline(false);
        swipe.setRefreshing(true);
        pull.onRefresh();
        assertEquals("No internet connection", toast());
        assertFalse(swipe.isRefreshing());

        setOnline(true);
        // The old adapter is kept so the wait can tell when the reply has set a new one.
        RecyclerView.Adapter<?> before = tasks.getAdapter();
        swipe.setRefreshing(true);
        pull.onRefresh();
        waitFor(() -> !swipe.isRefreshing() && tasks.getAdapter() != before);

        // After stub.reset() the current token no longer works, yet the refresh must still stop
        // the spinner.
        stub.reset();
        swipe.setRefreshing(true);
        pull.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void repliesAfterTheScreenIsGoneAreDropped() {
        ActivityController<MainActivity> controller = signIn("manager", "manager123");
        MainActivity main = controller.get();
        tapDrawerRow(main, 2);
        waitFor(() -> list(main, R.id.taskRecycler).getAdapter() != null);
        // The add-event click and Back both happen before the test goes on. The test passes only
        // if the late replies do not throw on a screen that is gone.
        replyAfter(() -> {
            main.findViewById(R.id.addEvent).performClick();
            main.onBackPressed();
        });
        replyAfter(() -> {
            // The event fragment is shown directly, then the activity is destroyed while its reply
            // is still pending.
            ViewUtil.replaceFragment(main, new NewEventFragment());
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
        });
    }

    @Test
    public void newEventButtonWithADeadTokenLeadsToSignIn() throws Exception {
        MainActivity main = openTasks();
        // After reset, the add-event token check must send the user to LoginActivity and clear the
        // stored ROLE.
        stub.reset();
        main.findViewById(R.id.addEvent).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new PreferenceUtil(main).GetPreferences("ROLE"));
    }

    @Test
    public void filledFormWithTimeAndSignatureIsPosted() {
        MainActivity main = openFireAlarmForm();
        // The first event's form is titled "Fire alarm" and shows the attachment icon.
        assertEquals("Fire alarm", ((TextView) main.findViewById(R.id.pageTitle)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.attachmentIv).getVisibility());

        main.findViewById(R.id.timeTV).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 9 and minute 5 must appear zero-padded as "09:05".
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:05", ((TextView) main.findViewById(R.id.timeTV)).getText().toString());

        main.findViewById(R.id.signatureTV).performClick();
        // The signature pad is a dialog fragment tagged "signature", shown after a wait.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("signature") != null);
        View pad = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("signature")).getView();
        // Saving an untouched pad is refused with a toast. Drawing a stroke first lets the save
        // set the label to "Signed" and fill AppController.signature.
        pad.findViewById(R.id.saveTV).performClick();
        assertEquals("Please Give Your Signature.", toast());
        draw(pad.findViewById(R.id.signaturePad));
        pad.findViewById(R.id.saveTV).performClick();
        waitFor(() -> ((TextView) main.findViewById(R.id.signatureTV)).getText().toString().equals("Signed"));
        assertFalse(AppController.signature.isEmpty());

        // The server must receive exactly one event with id "1", the description, the time and the
        // same signature string, and the app then returns to NewEventFragment.
        main.findViewById(R.id.submit).performClick();
        waitFor(() -> stub.postedEvents.size() == 1);
        JsonObject posted = stub.postedEvents.get(0);
        assertEquals("1", posted.get("eventId").getAsString());
        assertEquals("Smoke in hall B", posted.get("description").getAsString());
        assertEquals("09:05", posted.get("time").getAsString());
        assertEquals(AppController.signature, posted.get("signature").getAsString());
        waitFor(() -> screen(main) instanceof NewEventFragment);
    }

    /**
     * Lays the pad out at 400 by 240 first, so all touches fall inside it. It then sends one
     * stroke 20 ms per step: down at (20, 20), moves to (120, 90) and (220, 60), up at (300, 150).
     */
    private static void draw(View pad) {
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 240);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 220, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300, 150, 0));
    }

    @Test
    public void offlineEventIsKeptAndPostedOnceOnline() {
        MainActivity main = openFireAlarmForm();
        // Offline, the submit must store the event in OFFLINE_EVENTS and post nothing.
        setOnline(false);
        main.findViewById(R.id.submit).performClick();
        PreferenceUtil prefs = new PreferenceUtil(main);
        assertTrue(prefs.GetPreferences("OFFLINE_EVENTS").contains("Smoke in hall B"));
        assertTrue(stub.postedEvents.isEmpty());

        setOnline(true);
        // Called directly once online, it must post the stored event once and leave OFFLINE_EVENTS
        // as "[]".
        main.uploadOfflineData();
        waitFor(() -> stub.postedEvents.size() == 1);
        waitFor(() -> prefs.GetPreferences("OFFLINE_EVENTS").equals("[]"));
        assertEquals("Smoke in hall B", stub.postedEvents.get(0).get("description").getAsString());
    }

    @Test
    public void emptyDescriptionIsRefused() {
        MainActivity main = openFireAlarmForm();
        ((EditText) main.findViewById(R.id.descriptionET)).setText("");
        // An empty description is refused with a toast, and the form stays open.
        main.findViewById(R.id.submit).performClick();
        assertEquals("Please Enter Description", toast());
        assertTrue(screen(main) instanceof CustomPageFragment);
    }
}
