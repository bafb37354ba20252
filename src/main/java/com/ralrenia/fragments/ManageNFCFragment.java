/*
 * Shows a screen for attaching an NFC tag to a site. On creation it parses the site list out of
 * the stored sync JSON into SiteModel objects and feeds them to the site autocomplete. The attach
 * button registers a receiver for "NFC_CODE" broadcasts and opens a dialog; when a broadcast
 * arrives, the receiver stores the tag code, shows it on screen and closes the dialog. The add
 * button checks in turn for a site id on AppController, a name and a network connection, then
 * posts name, site, position and code as JSON, and leaves the screen on a 201 reply. The nfcCode
 * field is the state shared between the receiver and connectSite.
 */
package com.ralrenia.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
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

public class ManageNFCFragment extends Fragment {
    RippleTextView attach, addTag;
    View rootView;
    AutoCompleteTextView sitesAutoComplete;
    /**
     * Set true on the first attach tap and never reset, so the receiver is registered at most once
     * per fragment instance and onDestroy knows whether to unregister it.
     */
    boolean isPopupOpen = false;
    ProgressDialog progress;
    private PreferenceUtil preferencesUtil;
    EditText name;
    Dialog dialog;
    TextView nfcCodeTv;
    SitesAdapter sitesAdapter;
    List<SiteModel> siteList;
    /**
     * Starts empty and is only filled by the receiver, so a submit before any tag is read sends an
     * empty code.
     */
    String nfcCode = "";
    private APIService mAPIService;

    public ManageNFCFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Reusing the cached view keeps its listeners, site list and adapter, and skips the title,
        // drawer and site setup below, so these run once per fragment instance.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_manage_nfc, container, false);
        ViewUtil.setTitle(getActivity(), getString(R.string.drawer_manage_nfc));
        ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
        preferencesUtil = new PreferenceUtil(getActivity());
        mAPIService = ApiUtils.getAPIService(getActivity());
        attach = (RippleTextView) rootView.findViewById(R.id.attach);
        addTag = (RippleTextView) rootView.findViewById(R.id.addTag);
        sitesAutoComplete = (AutoCompleteTextView) rootView.findViewById(R.id.sitesAutoComplete);
        name = (EditText) rootView.findViewById(R.id.name);
        nfcCodeTv = (TextView) rootView.findViewById(R.id.nfcCodeTv);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver is registered on the first tap only, and released in onDestroy.
                if (!isPopupOpen) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("NFC_CODE");
                    getActivity().registerReceiver(receiver, filter);
                }
                isPopupOpen = true;
                showDialog();
            }
        });
        addTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failing check shows its toast, and no request is made unless all
                // three pass.
                if (AppController.getInstance().attachNFCSiteId.length() > 0) {
                    if (name.getText().toString().length() > 0) {
                        if (ViewUtil.isNetworkConnected(getActivity()))
                            connectSite();
                        else
                            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getActivity(), "Please Enter Name", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Please Select Site", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // setSiteList appends to this list, so it must exist before that call.
        siteList = new ArrayList<>();
        setSiteList();
        // The prompt appears when nothing is stored under this key; the screen stays usable behind
        // it.
        if (preferencesUtil.GetPreferences("ROLL5_SITE_ID").isEmpty()) {
            showSitePopup();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this follows the same flag that guarded registration.
        if (isPopupOpen) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Each call builds a new dialog and overwrites the field, so the receiver dismisses the most
     * recently shown one.
     */
    public void showDialog() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_nfctag);

        dialog.setCancelable(true);
        dialog.show();
        // Width fills the screen and height wraps the content; it is applied to the window after
        // show().
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams wlmp = new WindowManager.LayoutParams();
        wlmp.copyFrom(dialog.getWindow().getAttributes());
        dialog.getWindow().setAttributes(wlmp);
    }

    public void showSitePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please attach device to site first.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only role values "4", "3" and "1" are sent to ManageDeviceFragment; for any
                // other role OK just closes the popup.
                if (preferencesUtil.GetPreferences("ROLE").equals("4")
                        || preferencesUtil.GetPreferences("ROLE").equals("3")|| preferencesUtil.GetPreferences("ROLE").equals("1")) {
                    ViewUtil.replaceFragment(getActivity(), new ManageDeviceFragment());
                }
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void setSiteAdapter() {
        sitesAdapter = new SitesAdapter(getActivity(), R.layout.fragment_manage_device, R.id.name, siteList, sitesAutoComplete, 1);
        sitesAutoComplete.setAdapter(sitesAdapter);
        // A threshold of 1 makes suggestions appear after the first typed character.
        sitesAutoComplete.setThreshold(1);

    }

    public void connectSite() {

        JSONObject obj = new JSONObject();
        // If a put throws, the exception is only printed and the body is sent with the fields
        // added before it.
        try {
            obj.put("name", name.getText().toString());
            obj.put("siteId", AppController.getInstance().attachNFCSiteId);
            obj.put("lat", AppController.getInstance().lat);
            obj.put("lon", AppController.getInstance().lon);
            obj.put("code", nfcCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("PAPAP", obj.toString());
        RequestBody bodyReq = RequestBody.create(MediaType.parse("application/json"), obj.toString());
        // The stored token is passed to attachNFC as read, with no check that it is present.
        String token = preferencesUtil.GetPreferences("ACCESS_TOKEN");
        mAPIService.attachNFC(token, bodyReq).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.e("conn Response", "call.request().url() : " + call.request().url());
                Log.e("conn Response", " : " + response.code());
                Log.e("conn Response", " : " + response.body());
                // A reply after the user has left the screen has nothing to show.
                if (getActivity() == null) return;
                // Only 201 counts as success: a 200 reply, for example, still takes the else
                // branch and shows response.message() instead of closing the screen.
                if (response.code() == 201) {
                    Toast.makeText(getActivity(), "NFC Tag Attached Successfully...", Toast.LENGTH_SHORT).show();
                    // Popping the back stack returns to the previous screen once the tag is
                    // attached.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), "" + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                Log.e("getDevices onFailure", "call.request().url() : " + call.request().url());
                Log.e("getDevices onFailure", "message : " + t.getLocalizedMessage() + t.getMessage());
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the "sites" array from the SYNC_DATA preference; text that is not a JSON object, an
     * empty string included, throws JSONException and leaves the list empty.
     */
    public void setSiteList() {
        String syncData = preferencesUtil.GetPreferences("SYNC_DATA");
        Log.e("------------", syncData);
        try {
            JSONObject data = new JSONObject(syncData);
            JSONArray sites = data.optJSONArray("sites");
            // The adapter is only set when at least one site exists, so with no sites the
            // autocomplete has no suggestions.
            if (sites != null && sites.length() > 0) {
                for (int i = 0; i < sites.length(); i++) {
                    JSONObject site = sites.optJSONObject(i);
                    SiteModel model = new SiteModel();
                    // optInt gives 0 and optString gives an empty string when the key is missing,
                    // so incomplete entries are still added.
                    model.setId(site.optInt("id"));
                    model.setName(site.optString("name"));
                    siteList.add(model);
                }
                setSiteAdapter();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("DATA");
                // The shown form joins the bytes with colons and the sent form joins them with
                // nothing: for data "04 A1 B2\n" the text shows "04:A1:B2" and nfcCode becomes
                // "04A1B2".
                String shownCode = data.replace(" ", ":");
                shownCode = shownCode.replace("\n", "");
                String code = data.replace(" ", "");
                code = code.replace("\n", "");
                nfcCodeTv.setText("NFC tag #" + shownCode + " was attached");
                nfcCode = code;
                // The dialog closes only after the code is stored and shown.
                dialog.dismiss();
            } catch (Exception e) {

            }
        }
    };

}
