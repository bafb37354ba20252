/*
 * Base class for the Robolectric screen tests. Before each test it gets a fresh BackendStub,
 * grants fine location and remembers the current network so tests can go offline and come back.
 * Retrofit callbacks are posted to the main looper, so replies are handled by running that looper
 * until a condition holds or a held reply shows up. Helpers sign in through LoginActivity, open
 * the drawer and lay lists out so that rows have view holders to tap.
 */
package com.ralrenia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ralrenia.activities.LoginActivity;
import com.ralrenia.activities.MainActivity;
import com.ralrenia.stubs.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Shared steps of the screen tests: the backend stand-in, waiting, signing in, the drawer. */
public abstract class AppTestSupport {

    protected BackendStub stub;
    /**
     * The network active when the test starts, put back by setOnline(true).
     */
    private NetworkInfo network;

    @Before
    public void startStub() throws Exception {
        stub = BackendStub.fresh();
        // Granted so location code sees the permission it asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        network = connectivity().getActiveNetworkInfo();
    }

    @AfterClass
    public static void stopStub() {
        // Stops the stub once, after every test in the class has run.
        BackendStub.stopRunning();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected void setOnline(boolean online) {
        // A null network info makes the app see no connection; passing true restores the saved
        // network.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    /** Runs the main looper until the condition holds, as replies arrive from the stand-in. */
    protected static void waitFor(BooleanSupplier condition) {
        // A 15 s wall-clock limit, so a condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs posted tasks such as Retrofit callbacks, then sleeps 20 ms so the HTTP thread
            // can make progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Takes the steps while the stand-in holds its replies back, as a slow network would, then
     * runs the reply that was held.
     */
    protected void replyAfter(Runnable steps) {
        // The looper is drained inside the block, so everything the steps posted runs before a
        // held reply can arrive.
        synchronized (stub) {
            steps.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        long end = System.currentTimeMillis() + 15000;
        // Waits until a task lands on the main looper, which is the reply's callback; if none
        // comes within 15 s, the test fails.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply came");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs that reply's callback and anything it posts in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int receivers(String action) {
        // Counts receivers registered for the action; tests use it to check that screens
        // unregister.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size();
    }

    protected static String toast() {
        // String.valueOf turns "no toast yet" into "null", so string comparisons never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Signs in through the launcher and starts the main screen it opens. */
    protected static ActivityController<MainActivity> signIn(String user, String password) {
        // setup() takes the login screen through create, start, resume and visible before any
        // typing.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userNameET)).setText(user);
        ((EditText) login.findViewById(R.id.passwordET)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Peeking waits without consuming the intent; getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building from the login's own intent keeps whatever extras it carried.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static RecyclerView drawerList(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Passing false opens the drawer without animation, so layout can follow straight away.
        return laidOut((RecyclerView) activity.findViewById(R.id.drawerList));
    }

    /** Lays a list out tall enough that every row has its view. */
    protected static RecyclerView laidOut(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly 1000 by 5000 px. findViewHolderForAdapterPosition returns null for a row that is
        // not laid out, so a taller list would make callers throw NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    /** Taps a drawer row as a user would. */
    protected static void tapDrawerRow(MainActivity activity, int position) {
        RecyclerView list = drawerList(activity);
        // position is the adapter position, where 0 is the first row.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tapRow(RecyclerView list, int position) {
        laidOut(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
