/*
 * Lets the user pick one of the sites stored in the SYNC_DATA preference and attach this device to
 * it. setSiteList parses the stored sites into siteList and only then sets up the autocomplete
 * adapter. The connect button sends the site id held in AppController.attachDeviceSiteId to
 * attachDevice.
 */
package com.ralrenia.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.ralrenia.AppController;
import com.ralrenia.R;
import com.ralrenia.adapters.SitesAdapter;
import com.ralrenia.models.SiteModel;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.RippleTextView;
import com.ralrenia.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManageDeviceFragment extends Fragment {

    View rootView;
    AutoCompleteTextView sitesAutoComplete;
    private APIService mAPIService;
    private PreferenceUtil preferencesUtil;
    RippleTextView connect;
    ProgressDialog progress;
    List<SiteModel> siteList;
    SitesAdapter sitesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view is returned as it is, so the title, drawer, click listener and site list are
        // set up only on first inflation.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_manage_device, container, false);
        ViewUtil.setTitle(getActivity(), getString(R.string.drawer_manage_device));
        ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
        mAPIService = ApiUtils.getAPIService(getActivity());
        preferencesUtil = new PreferenceUtil(getActivity().getApplicationContext());
        connect = rootView.findViewById(R.id.connect);
        sitesAutoComplete = rootView.findViewById(R.id.sitesAutoComplete);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No request is made until AppController holds a non-empty site id, and none is
                // made without a network connection.
                if (AppController.getInstance().attachDeviceSiteId.length() > 0) {
                    if (ViewUtil.isNetworkConnected(getActivity())) {
                        connectSite();
                    } else {
                        Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Select Site", Toast.LENGTH_SHORT).show();
                }
            }
        });
        siteList = new ArrayList<>();
        setSiteList();
        return rootView;
    }

    public void setSiteAdapter() {
        // The adapter is given the autocomplete view itself and the shared siteList.
        sitesAdapter = new SitesAdapter(getActivity(), R.layout.fragment_manage_device, R.id.name, siteList, sitesAutoComplete, 0);
        sitesAutoComplete.setAdapter(sitesAdapter);
        // Suggestions appear after the first typed character.
        sitesAutoComplete.setThreshold(1);
    }

    /**
     * Sends {"connectedSiteId": id} as a JSON body, together with the device id and the access
     * token.
     */
    public void connectSite() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("connectedSiteId", AppController.getInstance().attachDeviceSiteId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("Param", jsonObject.toString());
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        String accessToken = preferencesUtil.GetPreferences("ACCESS_TOKEN");
        mAPIService.attachDevice(AppController.getInstance().getLimitDeviceId(
        ), accessToken, body).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Log.e("conn Response", "call.request().url() : " + call.request().url());
                Log.e("conn Response", " : " + response.code());
                Log.e("conn Response", " : " + response.body());
                if (response.code() == 200) {
                    // On 200 the screen closes first, unless the user has left it already. The
                    // chosen site name and id are then stored under the ROLL5 keys either way.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Device Attached Successfully...", Toast.LENGTH_SHORT).show();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    preferencesUtil.SavePreferences("ROLL5_SITE_NAME", AppController.getInstance().attachDeviceSiteName);
                    preferencesUtil.SavePreferences("ROLL5_SITE_ID", AppController.getInstance().attachDeviceSiteId);
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "" + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // A network failure logs the request URL and shows a generic toast only while the
                // fragment is attached.
                t.printStackTrace();
                Log.e("getDevices onFailure", "call.request().url() : " + call.request().url());
                Log.e("getDevices onFailure", "message : " + t.getLocalizedMessage() + t.getMessage());
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the sites array from the SYNC_DATA preference; stored text that is not a JSON object
     * is caught and leaves siteList empty.
     */
    public void setSiteList() {
        String data = preferencesUtil.GetPreferences("SYNC_DATA");
        try {
            JSONObject jsonObj = new JSONObject(data);
            JSONArray sitesArray = jsonObj.optJSONArray("sites");
            // With no sites, or no sites array, the adapter is never set and the field offers no
            // suggestions.
            if (sitesArray != null && sitesArray.length() > 0) {
                for (int i = 0; i < sitesArray.length(); i++) {
                    JSONObject object = sitesArray.optJSONObject(i);
                    SiteModel item = new SiteModel();
                    // Only the id and the name are kept, and a missing id becomes 0.
                    item.setId(object.optInt("id"));
                    item.setName(object.optString("name"));
                    siteList.add(item);
                }
                setSiteAdapter();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
