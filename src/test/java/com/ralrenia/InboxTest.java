/*
 * Robolectric tests for the guard's inbox. They cover paging as the scroll view reaches its
 * bottom, offline visits served from the local database, a reply that arrives after the screen is
 * gone, deleting from the message view, and sign-out once the session is refused. They also cover
 * how DatabaseHelper stores messages by server id and deleted flag. Drawer row 1 opens the inbox
 * and row 2 another screen, so tapping 2 then 1 loads the inbox again.
 */
package com.ralrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrenia.activities.LoginActivity;
import com.ralrenia.activities.MainActivity;
import com.ralrenia.database.DatabaseHelper;
import com.ralrenia.database.models.Message;
import com.ralrenia.fragments.InboxFragment;
import com.ralrenia.fragments.MessageViewFragment;
import com.ralrenia.models.InboxModel;
import com.ralrenia.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppTestSupport {

    private static RecyclerView inbox(MainActivity main) {
        return laidOut((RecyclerView) screen(main).getView().findViewById(R.id.inboxRecycler));
    }

    private static String sender(RecyclerView list, int position) {
        // The row's title view shows the sender.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    private static int count(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.inboxRecycler);
        // Reads 0 until the first page has set an adapter.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Scrolls the laid-out inbox to its bottom, where the listener hears twice while the view
     * rests; the next page is asked for 1.5 s later.
     */
    private static void scrollToBottom(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        NestedScrollView scroll = (NestedScrollView) main.findViewById(R.id.mNestedScrollView);
        scroll.scrollTo(0, 100000);
        // dispatchOnScrollChanged is not public, so it is called by reflection, as the view tree
        // would call it on a scroll.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Idling for 1.6 s covers the 1.5 s delay before the next page is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    /** A 1080x1920 phone screen, where the first page of ten is taller than the screen. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void pagesArriveNewestFirstAndScrollingLoadsTheRest() {
        MainActivity main = signIn("guard", "guard123").get();
        waitFor(() -> count(main) == 10);
        scrollToBottom(main);
        // The second page brings the count to 20, and getMessages finds all 20 stored.
        waitFor(() -> count(main) == 20);
        assertEquals(20, new DatabaseHelper(main).getMessages().size());
        scrollToBottom(main);
        // The third page brings only 5, for 25 in all. Scrolling again asks for nothing more and
        // leaves the progress bar hidden.
        waitFor(() -> count(main) == 25);
        scrollToBottom(main);
        assertEquals(View.GONE, main.findViewById(R.id.mProgressBAR).getVisibility());
        assertEquals(25, count(main));

        // Row 0 is the newest message and row 24 the oldest.
        assertEquals("Control room", sender(inbox(main), 0));
        assertEquals("Radio check", ((TextView) inbox(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subTitle)).getText().toString());
        assertEquals("Welcome", ((TextView) inbox(main).findViewHolderForAdapterPosition(24).itemView.findViewById(R.id.subTitle)).getText().toString());
    }

    @Test
    public void offlineVisitsShowEachStoredMessageOnce() {
        MainActivity main = signIn("guard", "guard123").get();
        waitFor(() -> inbox(main).getAdapter() != null && inbox(main).getAdapter().getItemCount() == 10);
        // Offline, visiting the inbox twice shows the 10 stored messages with no copies.
        setOnline(false);
        tapDrawerRow(main, 2);
        tapDrawerRow(main, 1);
        assertEquals(10, inbox(main).getAdapter().getItemCount());
        tapDrawerRow(main, 2);
        tapDrawerRow(main, 1);
        assertEquals(10, inbox(main).getAdapter().getItemCount());
    }

    @Test
    public void leavingBeforeAPageArrivesDropsItAndReleasesTheReceiver() {
        ActivityController<MainActivity> controller = signIn("guard", "guard123");
        MainActivity main = controller.get();
        waitFor(() -> count(main) == 10);
        // The page reply for this visit arrives only after the activity is destroyed, and
        // afterwards no DELETE_MESSAGE receiver stays registered.
        replyAfter(() -> {
            tapDrawerRow(main, 2);
            tapDrawerRow(main, 1);
            controller.pause().stop().destroy();
        });
        assertEquals(0, receivers("DELETE_MESSAGE"));
    }

    @Test
    public void deletingAMessageRemovesItFromTheInbox() {
        MainActivity main = signIn("guard", "guard123").get();
        waitFor(() -> inbox(main).getAdapter() != null && inbox(main).getAdapter().getItemCount() == 10);
        // Tapping row 0 opens the message's full text.
        tapRow(inbox(main), 0);
        MessageViewFragment view = (MessageViewFragment) screen(main);
        assertEquals("Radio check at 08:00 daily.", ((TextView) view.getView().findViewById(R.id.text)).getText().toString());

        // Deleting returns to the inbox with one row fewer, and the next message moves to the top.
        main.findViewById(R.id.delIv).performClick();
        waitFor(() -> screen(main) instanceof InboxFragment && inbox(main).getAdapter().getItemCount() == 9);
        assertEquals("Mileage", ((TextView) inbox(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subTitle)).getText().toString());
    }

    @Test
    public void aDeadTokenOnAnUnreadableReplyLeadsToSignIn() throws Exception {
        MainActivity main = signIn("guard", "guard123").get();
        waitFor(() -> inbox(main).getAdapter() != null);
        // After the reset, the stub's reply on the next inbox visit ends the session: the login
        // screen starts and the stored token reads as empty.
        stub.reset();
        tapDrawerRow(main, 2);
        tapDrawerRow(main, 1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new PreferenceUtil(main).GetPreferences("ACCESS_TOKEN"));
    }

    @Test
    public void databaseKeepsMessagesByIdAndFlag() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Three messages with server ids 1 to 3, all flagged "0".
        for (int id = 1; id <= 3; id++) {
            InboxModel message = new InboxModel();
            message.setId(id);
            message.setSender("s" + id);
            message.setIsDeleted("0");
            db.insertMessage(message);
        }
        // checkRecord looks messages up by server id, not by local row key.
        assertTrue(db.checkRecord(2));
        assertFalse(db.checkRecord(9));

        // One row is updated. getMessages then leaves out the flagged message, while
        // getAllMessages still returns it.
        assertEquals(1, db.updateMessage("2", "1"));
        assertEquals(2, db.getMessages().size());
        assertEquals(3, db.getAllMessages().size());

        // Deleting by the first row's local key removes the message with server id 1.
        int firstRow = db.getAllMessages().get(0).getDbId();
        db.deleteNote(new Message(firstRow));
        assertFalse(db.checkRecord(1));
        assertEquals(2, db.getMessageCount());

        // Clearing the database leaves no rows.
        db.clearDataBase(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getMessageCount());
    }
}
