/*
 * Lets the user choose a region and ask the server for a report for the current month.
 * onCreateView builds the view once and keeps it in rootView. setSiteList parses the cached
 * "SYNC_DATA" JSON into siteList. When there is at least one site it asks the server for regions
 * and attaches the site autocomplete adapter. getRegions fills regionList and the spinner and
 * preselects the first region, and spinner selections then update selectedRegion and
 * selectedRegionId. getReports sends that region id with the site id held on AppController, the
 * current year and month, and the stored access token.
 */
package com.ralrenia.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralrenia.AppController;
import com.ralrenia.R;
import com.ralrenia.adapters.SitesAdapter;
import com.ralrenia.models.RegionModel;
import com.ralrenia.models.SiteModel;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.RippleTextView;
import com.ralrenia.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportFragment extends Fragment {
    private PreferenceUtil preferencesUtil;
    ProgressDialog progress;
    private APIService mAPIService;
    AutoCompleteTextView sitesAutoComplete;
    SitesAdapter sitesAdapter;
    List<SiteModel> siteList;
    View rootView;
    AppCompatSpinner spinner;
    List<RegionModel> regionList;
    RippleTextView connect;
    String selectedRegion = "";
    /**
     * Stays 0 until regions arrive or the spinner reports a selection, so a report requested
     * earlier sends region "0".
     */
    int selectedRegionId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view stops the lists, listeners and network requests from being
        // rebuilt each time the view is recreated.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_report, container, false);
        ViewUtil.setTitle(getActivity(), "Job List");
        ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
        mAPIService = ApiUtils.getAPIService(getActivity());
        preferencesUtil = new PreferenceUtil(getActivity().getApplicationContext());
        sitesAutoComplete = (AutoCompleteTextView) rootView.findViewById(R.id.sitesAutoComplete);
        spinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner);
        connect = (RippleTextView) rootView.findViewById(R.id.connect);
        siteList = new ArrayList<>();
        regionList = new ArrayList<>();
        setSiteList();
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReports();
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position can index regionList directly because the spinner's strings are
                // built from regionList in the same order.
                selectedRegion = regionList.get(position).getName();
                selectedRegionId = regionList.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    /**
     * A threshold of 1 makes suggestions appear after the first typed character.
     */
    public void setSiteAdapter() {
        sitesAdapter = new SitesAdapter(getActivity(), R.layout.fragment_manage_device,
                R.id.name, siteList, sitesAutoComplete, 2);
        sitesAutoComplete.setAdapter(sitesAdapter);
        sitesAutoComplete.setThreshold(1);
    }

    /**
     * Only a "sites" array with at least one entry loads anything. Each site keeps only its id and
     * name, and a missing key becomes 0 or an empty string. Text that is not valid JSON is caught
     * and leaves both the autocomplete and the spinner empty.
     */
    public void setSiteList() {
        String data = preferencesUtil.GetPreferences("SYNC_DATA");
        Log.e("------------", data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.optJSONArray("sites");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objectSite = jsonArray.optJSONObject(i);
                    SiteModel siteModel = new SiteModel();
                    siteModel.setId(objectSite.optInt("id"));
                    siteModel.setName(objectSite.optString("name"));
                    siteList.add(siteModel);
                }
                // The region request runs in the background, so the site adapter below is attached
                // before any regions come back.
                getRegions();

                setSiteAdapter();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to regionList without clearing it, which is sound because setSiteList runs only when
     * the view is first built. A non-200 reply shows the server's status message, and a network
     * failure is only printed.
     */
    public void getRegions() {
        String mToken = preferencesUtil.GetPreferences("ACCESS_TOKEN");
        mAPIService.getRegions(mToken).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Log.e("LogOut Response", " : " + response.body());
                Log.e("LogOut Response", " : " + response.code());
                Log.e("LogOut Response", "onFailure call.request().url() : " + call.request().url());

                if (response.code() == 200) {
                    try {
                        // Retrofit hands back an untyped body, so it is turned back into JSON text
                        // that org.json can read as an array.
                        String res = new Gson().toJson(response.body());
                        JSONArray jsonArray = new JSONArray(res);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            RegionModel model = new RegionModel();
                            JSONObject object = jsonArray.getJSONObject(i);
                            // The first region is preselected so a report can be requested before
                            // the spinner sends any selection event.
                            if (i == 0) {
                                selectedRegion = object.optString("name");
                                selectedRegionId = object.optInt("id");
                            }
                            model.setId(object.optInt("id"));
                            model.setName(object.optString("name"));
                            regionList.add(model);
                        }
                        List<String> regionStringList = new ArrayList<>();
                        if (regionList.size() > 0) {
                            for (int i = 0; i < regionList.size(); i++) {
                                regionStringList.add(regionList.get(i).getName());
                            }
                        }
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, regionStringList);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(dataAdapter);
                    } catch (Exception e) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "" + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public void getReports() {
        // Calendar months start at zero, so the month is sent plus one; March gives MONTH 2 and is
        // sent as "3". Every number is sent as a string.
        Calendar cal = Calendar.getInstance();
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        String mToken = preferencesUtil.GetPreferences("ACCESS_TOKEN");
        // The reply's message is shown as a toast, an error code's message likewise.
        mAPIService.getReports(AppController.getInstance().attachReportSiteId, "" + selectedRegionId, "" + year, "" + (month + 1), mToken).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Log.e("conn Response", "call.request().url() : " + call.request().url());
                Log.e("getSites Response", " : " + response.body());
                // A reply after the user has left the screen has nothing to show.
                if (getActivity() == null) return;
                if (response.code() == 200) {
                    try {
                        // optString yields an empty string when "message" is missing, so the toast
                        // can be blank.
                        JSONObject report = new JSONObject(new Gson().toJson(response.body()));
                        Toast.makeText(getActivity(), report.optString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "" + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure is only logged; the user sees nothing.
            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                t.printStackTrace();
                Log.e("getDevices onFailure", "call.request().url() : " + call.request().url());
                Log.e("getDevices onFailure", "message : " + t.getLocalizedMessage() + t.getMessage());
            }
        });
    }
}
