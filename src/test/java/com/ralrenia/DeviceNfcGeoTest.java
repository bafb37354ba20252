package com.ralrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrenia.activities.MainActivity;
import com.ralrenia.fragments.GeofenceFragment;
import com.ralrenia.fragments.ManageDeviceFragment;
import com.ralrenia.fragments.ManageNFCFragment;
import com.ralrenia.fragments.ReportFragment;
import com.ralrenia.models.SiteGeoModel;
import com.ralrenia.utils.MyGeoService;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceNfcGeoTest extends AppTestSupport {

    /**
     * Opens the same preference files as the app, so tests can seed values and read back what
     * screens saved.
     */
    private final PreferenceUtil prefs = new PreferenceUtil(RuntimeEnvironment.getApplication());

    /** Types into the site field and picks the one suggestion left. */
    private static void pickSite(MainActivity main, String typed) {
        AutoCompleteTextView sites = (AutoCompleteTextView) screen(main).getView().findViewById(R.id.sitesAutoComplete);
        sites.setText(typed);
        // Filtering finishes through the looper. Exactly one suggestion means the text picked a
        // single site, for example "Harb" for site 1 and "Hill" for Hill Station, site 2.
        waitFor(() -> sites.getAdapter().getCount() == 1);
        // Calls the field's listener directly for suggestion 0 instead of tapping a row in the
        // popup.
        sites.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamps the fix with the current elapsed time, as a real GPS fix carries.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void attachedDeviceGivesTheGuardHisSiteOnTheGeofence() {
        // Drawer row 4 opens Manage Device, and connecting with no site chosen only shows a toast.
        MainActivity main = signIn("manager", "manager123").get();
        tapDrawerRow(main, 4);
        assertTrue(screen(main) instanceof ManageDeviceFragment);
        main.findViewById(R.id.connect).performClick();
        assertEquals("Please Select Site", toast());
        pickSite(main, "Harb");
        // The attach reply arrives only after the screen has been left, and the site id is still
        // saved.
        replyAfter(() -> {
            main.findViewById(R.id.connect).performClick();
            main.onBackPressed();
        });
        waitFor(() -> prefs.GetPreferences("ROLL5_SITE_ID").equals("1"));

        // A second attach replaces site 1 with site 2 and also stores the site's name.
        tapDrawerRow(main, 4);
        pickSite(main, "Hill");
        main.findViewById(R.id.connect).performClick();
        waitFor(() -> toast().equals("Device Attached Successfully..."));
        assertEquals("2", prefs.GetPreferences("ROLL5_SITE_ID"));
        assertEquals("Hill Station", prefs.GetPreferences("ROLL5_SITE_NAME"));

        // The session store is cleared as at sign-out, so the guard's site label must come through
        // the fresh sign-in. The geofence screen shows it but does not let the guard edit it.
        prefs.removeAllPreferences();
        MainActivity guard = signIn("guard", "guard123").get();
        assertTrue(screen(guard) instanceof GeofenceFragment);
        TextView site = (TextView) guard.findViewById(R.id.sitesAutoComplete);
        assertEquals("Hill Station", site.getText().toString());
        assertFalse(site.isEnabled());
    }

    @Test
    public void nfcTagIntentReachesManageNfcAndAddTagPostsIt() {
        ActivityController<MainActivity> controller = signIn("manager", "manager123");
        MainActivity main = controller.get();
        // A stored device site lets Manage NFC open without the popup that the next test sees.
        prefs.SavePreferences("ROLL5_SITE_ID", "1");
        tapDrawerRow(main, 3);
        // Both checks run before any request: the site first, then the name.
        main.findViewById(R.id.addTag).performClick();
        assertEquals("Please Select Site", toast());
        pickSite(main, "Harb");
        main.findViewById(R.id.addTag).performClick();
        assertEquals("Please Enter Name", toast());

        // Cancelling the scan dialog and opening it again must leave one NFC_CODE receiver, not
        // two.
        main.findViewById(R.id.attach).performClick();
        ShadowDialog.getLatestDialog().cancel();
        main.findViewById(R.id.attach).performClick();
        assertEquals(1, receivers("NFC_CODE"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The tag id bytes 04 a2 1f 0b arrive as a new intent. The label shows them as lowercase
        // hex joined by colons, and the dialog closes.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xa2, 0x1f, 0x0b}));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("NFC tag #04:a2:1f:0b was attached", ((TextView) main.findViewById(R.id.nfcCodeTv)).getText().toString());

        ((EditText) main.findViewById(R.id.name)).setText("Back door");
        // Once a name is entered, the tag is posted and the success toast follows.
        main.findViewById(R.id.addTag).performClick();
        waitFor(() -> toast().equals("NFC Tag Attached Successfully..."));
        tapDrawerRow(main, 3);
        pickSite(main, "Harb");
        ((EditText) main.findViewById(R.id.name)).setText("Side door");
        // A second tag is sent and the screen is left before the reply, and afterwards no NFC_CODE
        // receiver remains.
        replyAfter(() -> {
            main.findViewById(R.id.addTag).performClick();
            main.onBackPressed();
        });
        assertEquals(0, receivers("NFC_CODE"));
        // Row 2's task list then has two rows, and the second names the first tag.
        tapDrawerRow(main, 2);
        RecyclerView tasks = (RecyclerView) main.findViewById(R.id.taskRecycler);
        waitFor(() -> tasks.getAdapter() != null);
        assertEquals(2, tasks.getAdapter().getItemCount());
        assertEquals("Back door", ((TextView) laidOut(tasks).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.subTitle)).getText().toString());
    }

    @Test
    public void manageNfcWithoutADeviceSiteSendsToManageDevice() {
        // This test's preferences hold no device site, so Manage NFC first shows a popup, and its
        // positive button leads to Manage Device.
        MainActivity main = signIn("manager", "manager123").get();
        tapDrawerRow(main, 3);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen(main) instanceof ManageDeviceFragment);
    }

    @Test
    public void siteScreensOpenWhenTheCachedDataHasNoSites() {
        // After signing in, the cached sync data is replaced by an object with no sites array. A
        // new main screen still opens on Reports, and both site screens open.
        signIn("manager", "manager123");
        prefs.SavePreferences("SYNC_DATA", "{}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(main) instanceof ReportFragment);
        tapDrawerRow(main, 4);
        assertTrue(screen(main) instanceof ManageDeviceFragment);
        tapDrawerRow(main, 3);
        assertTrue(screen(main) instanceof ManageNFCFragment);
    }

    @Test
    public void geoServiceChecksEachLocationAgainstTheDeviceSite() {
        // Site 2 has no corners, and site 1 is a rectangle from latitude 51.50 to 51.52 and
        // longitude -0.10 to -0.08. Only site 1's four corners load, as the last assert checks.
        prefs.SavePreferences("SYNC_DATA", "{\"sites\":[{\"id\":2,\"geo\":[]},{\"id\":1,\"geo\":[{\"lat\":51.50,\"lon\":-0.10},"
                + "{\"lat\":51.50,\"lon\":-0.08},{\"lat\":51.52,\"lon\":-0.08},{\"lat\":51.52,\"lon\":-0.10}]}]}");
        prefs.SavePreferences("ROLL5_SITE_ID", "1");
        // startCommand runs onStartCommand, which loads the corners and registers for GPS fixes.
        MyGeoService service = Robolectric.buildService(MyGeoService.class).create().startCommand(0, 1).get();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

        // The point (51.51, -0.09) lies in the middle of the rectangle.
        shadowOf(locations).simulateLocation(location(51.51, -0.09));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) ReflectionHelpers.getField(service, "insideSite"));
        assertEquals(51.51, AppController.getInstance().lat, 1e-9);
        // Advancing 11 s passes the service's 10 s minimum between updates, so the next fix is
        // delivered. That fix is also over 2 km away, well past the 10 m minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Latitude 51.53 lies north of the 51.52 edge, so the check turns false.
        shadowOf(locations).simulateLocation(location(51.53, -0.09));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((Boolean) ReflectionHelpers.getField(service, "insideSite"));
        assertEquals(4, AppController.getInstance().geoList.size());
    }

    @Test
    public void limitHashFormAndOpenRingPolygonRule() {
        // The hash is four capital letters, a dash and abs(hashCode % 10000) of the text. The same
        // input always gives the same hash, and null hashes like the text "null".
        String hash = ViewUtil.generateLimitHash("device-1");
        assertTrue(hash, hash.matches("[A-Z]{4}-\\d{1,4}"));
        assertTrue(hash.endsWith("-" + Math.abs("device-1".hashCode() % 10000)));
        assertEquals(hash, ViewUtil.generateLimitHash("device-1"));
        assertEquals(ViewUtil.generateLimitHash("null"), ViewUtil.generateLimitHash(null));

        // A diamond with corners (0,5), (5,10), (10,5) and (5,0), given as latitude then
        // longitude, with no repeated first corner.
        geo(new double[][]{{0, 5}, {5, 10}, {10, 5}, {5, 0}});
        assertTrue(ViewUtil.isPointInPolygon(location(3, 5)));
        // The point (8,9) lies past the edge from (5,10) to (10,5), since 8 + 9 = 17 is more than
        // 15.
        assertFalse(ViewUtil.isPointInPolygon(location(8, 9)));
        // The last corner is not joined back to the first: only the closed check sees (3, 1) outside.
        assertTrue(ViewUtil.isPointInPolygon(location(3, 1)));
        assertFalse(ViewUtil.checkIfLocationInPolygon(location(3, 1)));
        // A square site, whose east side runs north-south.
        geo(new double[][]{{0, 0}, {0, 10}, {10, 10}, {10, 0}, {0, 0}});
        // The point (5,5) is the centre of the square.
        assertTrue(ViewUtil.isPointInPolygon(location(5, 5)));
    }

    private static void geo(double[][] corners) {
        // Replaces the contents of the shared corner list, the same list MyGeoService fills.
        List<SiteGeoModel> ring = AppController.getInstance().geoList;
        ring.clear();
        for (double[] corner : corners) {
            SiteGeoModel point = new SiteGeoModel();
            point.setLat(corner[0]);
            point.setLon(corner[1]);
            ring.add(point);
        }
    }
}
