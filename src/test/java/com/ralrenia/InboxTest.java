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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppTestSupport {

    private static RecyclerView inbox(MainActivity main) {
        return laidOut((RecyclerView) screen(main).getView().findViewById(R.id.inboxRecycler));
    }

    private static String sender(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    /** Reaching the bottom of the scroll view asks for the next page 1.5 s later. */
    private static void scrollToBottom(MainActivity main) {
        NestedScrollView scroll = (NestedScrollView) screen(main).getView().findViewById(R.id.mNestedScrollView);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 1000, 50);
        scroll.scrollTo(0, 100000);
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    @Test
    public void pagesArriveNewestFirstAndScrollingLoadsTheNext() {
        MainActivity main = signIn("guard", "guard123").get();
        waitFor(() -> inbox(main).getAdapter() != null && inbox(main).getAdapter().getItemCount() == 5);
        assertEquals("Safety", sender(inbox(main), 0));

        scrollToBottom(main);
        waitFor(() -> inbox(main).getAdapter().getItemCount() == 10);
        List<InboxModel> stored = new DatabaseHelper(main).getMessages();
        assertEquals(10, stored.size());
        assertEquals("First aid", ((TextView) inbox(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subTitle)).getText().toString());
        assertEquals("Shift plan", ((TextView) inbox(main).findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.subTitle)).getText().toString());
    }

    @Test
    public void offlineVisitsShowEachStoredMessageOnce() {
        MainActivity main = signIn("guard", "guard123").get();
        waitFor(() -> inbox(main).getAdapter() != null && inbox(main).getAdapter().getItemCount() == 5);
        setOnline(false);
        tapDrawerRow(main, 2);
        tapDrawerRow(main, 1);
        assertEquals(5, inbox(main).getAdapter().getItemCount());
        tapDrawerRow(main, 2);
        tapDrawerRow(main, 1);
        assertEquals(5, inbox(main).getAdapter().getItemCount());
    }

    @Test
    public void deletingAMessageRemovesItFromTheInbox() {
        MainActivity main = signIn("guard", "guard123").get();
        waitFor(() -> inbox(main).getAdapter() != null && inbox(main).getAdapter().getItemCount() == 5);
        tapRow(inbox(main), 0);
        MessageViewFragment view = (MessageViewFragment) screen(main);
        assertEquals("First aid course next week.", ((TextView) view.getView().findViewById(R.id.text)).getText().toString());

        main.findViewById(R.id.delIv).performClick();
        waitFor(() -> screen(main) instanceof InboxFragment && inbox(main).getAdapter().getItemCount() == 4);
        assertEquals("Leave", ((TextView) inbox(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subTitle)).getText().toString());
    }

    @Test
    public void aDeadTokenOnAnUnreadableReplyLeadsToSignIn() throws Exception {
        MainActivity main = signIn("guard", "guard123").get();
        waitFor(() -> inbox(main).getAdapter() != null);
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
        for (int id = 1; id <= 3; id++) {
            InboxModel message = new InboxModel();
            message.setId(id);
            message.setSender("s" + id);
            message.setIsDeleted("0");
            db.insertMessage(message);
        }
        assertTrue(db.checkRecord(2));
        assertFalse(db.checkRecord(9));

        assertEquals(1, db.updateMessage("2", "1"));
        assertEquals(2, db.getMessages().size());
        assertEquals(3, db.getAllMessages().size());

        int firstRow = db.getAllMessages().get(0).getDbId();
        db.deleteNote(new Message(firstRow));
        assertFalse(db.checkRecord(1));
        assertEquals(2, db.getMessageCount());

        db.clearDataBase(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getMessageCount());
    }
}
