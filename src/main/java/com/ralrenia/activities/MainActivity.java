/*
 * Picks the first screen from the saved role and starts MyGeoService once fine location is
 * allowed. It turns NFC tag ids arriving as new intents into "NFC_CODE" broadcasts. It also
 * resends the events stored in the "OFFLINE_EVENTS" preference while offline. That queue is a JSON
 * array of event strings shared with CustomPageFragment, which appends to it; uploadOfflineData
 * posts each entry and forgetOfflineEvent removes the ones the server accepted.
 */
package com.ralrenia.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ralrenia.R;
import com.ralrenia.fragments.GeofenceFragment;
import com.ralrenia.fragments.InboxFragment;
import com.ralrenia.fragments.ReportFragment;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.MyGeoService;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the toolbar, the drawer and the screens. Turns NFC tag intents into the "NFC_CODE"
 * broadcast and posts the events that were kept while offline.
 */
public class MainActivity extends AppCompatActivity {

    private static final int LOCATION_REQUEST = 1;
    PreferenceUtil preferenceUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferenceUtil = new PreferenceUtil(this);
        String role = preferenceUtil.GetPreferences("ROLE");
        Fragment first;
        // Roles "1", "3" and "4" get the report screen. Role "5" gets the geofence screen only
        // when sign-in stored a device site id; otherwise it falls back to the inbox like every
        // other role.
        if (role.equals("1") || role.equals("3") || role.equals("4")) {
            first = new ReportFragment();
        } else if (role.equals("5") && preferenceUtil.GetPreferences("ROLL5_SITE_ID").length() > 0) {
            first = new GeofenceFragment();
        } else {
            first = new InboxFragment();
        }
        // After a recreation the fragment manager restores the current screen itself; replacing it
        // again would throw away the screen the user was on.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, first).commit();
        }
        // The service starts here when permission is already held, otherwise from
        // onRequestPermissionsResult after the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, MyGeoService.class));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because only one permission is asked for; a denial
        // leaves the service stopped.
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, MyGeoService.class));
        }
    }

    /**
     * A tag's id goes out as its hex bytes separated by spaces, e.g. "04 a2 1f".
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (tagId != null) {
            StringBuilder data = new StringBuilder();
            for (byte b : tagId) {
                // The mask turns the signed byte into 0–255, so 0xA2 (-94 as a byte) becomes 162
                // and prints as "a2". The separating space goes before every value but the first.
                data.append(data.length() > 0 ? " " : "").append(String.format("%02x", b & 0xff));
            }
            Intent nfcIntent = new Intent("NFC_CODE");
            nfcIntent.putExtra("DATA", data.toString());
            sendBroadcast(nfcIntent);
        }
    }

    /**
     * Posts each event kept offline (the "OFFLINE_EVENTS" array) and keeps only those the server
     * did not take.
     */
    public void uploadOfflineData() {
        // Offline, nothing is sent and the queue is left as it is for a later call.
        if (!ViewUtil.isNetworkConnected(this)) {
            return;
        }
        try {
            String kept = preferenceUtil.GetPreferences("OFFLINE_EVENTS");
            JSONArray events = new JSONArray(kept.isEmpty() ? "[]" : kept);
            APIService apiService = ApiUtils.getAPIService(this);
            String accessToken = preferenceUtil.GetPreferences("ACCESS_TOKEN");
            // All entries are posted at once without waiting for replies; an entry stays queued if
            // its post fails or returns any code but 200.
            for (int i = 0; i < events.length(); i++) {
                final String event = events.getString(i);
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), event);
                apiService.submitEvent(accessToken, body).enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        Log.e("Offline upload", " : " + response.code());
                        if (response.code() == 200) {
                            forgetOfflineEvent(event);
                        }
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the preference instead of using the copy from uploadOfflineData, so replies handled
     * one after another each remove from the latest list. Every entry equal to the accepted string
     * goes, so an event queued twice is dropped by one success.
     */
    private void forgetOfflineEvent(String event) {
        try {
            JSONArray events = new JSONArray(preferenceUtil.GetPreferences("OFFLINE_EVENTS"));
            JSONArray left = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                if (!events.getString(i).equals(event)) {
                    left.put(events.getString(i));
                }
            }
            preferenceUtil.SavePreferences("OFFLINE_EVENTS", left.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
