/*
 * Robolectric tests of the report screen and the About page. The report test attaches one NFC tag
 * for site 1 through the app's own API client. It then picks the site and each region in turn and
 * reads the count the server sends back as a toast. The About test checks the version text and the
 * page title.
 */
package com.ralrenia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.ralrenia.activities.MainActivity;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.PreferenceUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReportAboutTest extends AppTestSupport {

    @Test
    public void reportShowsTheFigureOfTheChosenSiteAndRegion() throws Exception {
        MainActivity main = signIn("manager", "manager123").get();
        String tag = "{\"name\":\"Dock\",\"siteId\":\"1\",\"lat\":0,\"lon\":0,\"code\":\"0a0b\"}";
        // Status 201 means the tag was accepted. The server dates it today, which places it in the
        // month built below.
        assertEquals(201, ApiUtils.getAPIService(main).attachNFC(new PreferenceUtil(main).GetPreferences("ACCESS_TOKEN"),
                RequestBody.create(MediaType.parse("application/json"), tag)).execute().code());
        AppCompatSpinner regions = (AppCompatSpinner) main.findViewById(R.id.spinner);
        // The region spinner fills after a reply and must offer two regions.
        waitFor(() -> regions.getAdapter() != null && regions.getAdapter().getCount() == 2);

        AutoCompleteTextView sites = (AutoCompleteTextView) main.findViewById(R.id.sitesAutoComplete);
        sites.setText("Harb");
        waitFor(() -> sites.getAdapter().getCount() == 1);
        // Typing "Harb" narrows the suggestions to one. Its listener is called directly for
        // position 0, with no parent or view.
        sites.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, so 1 is added and the result padded to two digits; month
        // index 2 becomes "03".
        String month = String.format("%d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);

        main.findViewById(R.id.connect).performClick();
        waitFor(() -> toast().equals("Harbour Depot, " + month + ": 1 tags"));
        // With the second region selected, the same site and month must count 0 tags.
        regions.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.connect).performClick();
        waitFor(() -> toast().equals("Harbour Depot, " + month + ": 0 tags"));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = signIn("guard", "guard123").get();
        drawerList(main);
        main.findViewById(R.id.aboutTextLay).performClick();
        // Idles the main looper so the About fragment is in place before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App Version 3.9.5", ((TextView) main.findViewById(R.id.version)).getText().toString());
        assertEquals("About", ((TextView) main.findViewById(R.id.pageTitle)).getText().toString());
    }
}
