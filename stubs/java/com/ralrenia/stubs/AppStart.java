/*
 * STAND-IN start for a person to try the app here: Robolectric plays the Android host. Starts the
 * backend stand-in (BackendStub), opens the launcher, signs in as a stub user (-Duser, -Dpassword;
 * default manager / manager123) and prints what the screen it reaches shows. Run it with the
 * README's start command; it is not part of the test run.
 */
package com.ralrenia.stubs;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralrenia.AppTestSupport;
import com.ralrenia.R;
import com.ralrenia.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {

    @Test
    public void signInAndShowTheMainScreen() {
        MainActivity main = signIn(System.getProperty("user", "manager"), System.getProperty("password", "manager123")).get();
        StringBuilder shown = new StringBuilder("\n=== Main screen ===\nTitle:  ")
                .append(((TextView) main.findViewById(R.id.pageTitle)).getText())
                .append("\nScreen: ").append(screen(main).getClass().getSimpleName()).append("\nDrawer:");
        RecyclerView rows = drawerList(main);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            shown.append("\n  ").append(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText());
        }
        System.out.println(shown.append("\n  About\n"));
    }
}
