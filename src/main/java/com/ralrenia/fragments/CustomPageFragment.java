/*
 * Builds one event from the form and either posts it with the saved access token or, with no
 * network, appends it as a JSON string to the "OFFLINE_EVENTS" array that MainActivity later
 * resends. The signature arrives through a "SIGNATURE" broadcast: SignatureDialogFragment is
 * shown, and the receiver copies the static AppController.signature into this form. A picked video
 * is kept as a file path and read as Base64 only at submit time. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so the two must stay paired.
 */
package com.ralrenia.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.AppController;
import com.ralrenia.R;
import com.ralrenia.dialogs.SignatureDialogFragment;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.RippleTextView;
import com.ralrenia.utils.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The form of one event (arguments "Id" and "Name"): description, time, signature and an optional
 * video. Offline, the event is kept in "OFFLINE_EVENTS" for MainActivity.uploadOfflineData.
 */
public class CustomPageFragment extends Fragment {

    private static final int PICK_VIDEO = 1;
    EditText descriptionET;
    TextView timeTV, signatureTV;
    ImageView thumbnailIV;
    RippleTextView submit;
    PreferenceUtil preferencesUtil;
    APIService mAPIService;
    /**
     * signature and videoPath start empty, so an event with neither is built with empty strings
     * for both.
     */
    String eventId, signature = "", videoPath = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_custom_page, container, false);
        eventId = getArguments().getString("Id");
        ViewUtil.setTitle(getActivity(), getArguments().getString("Name"));
        ViewUtil.setBackDrawer(getActivity(), getActivity().getSupportFragmentManager(), 1);
        preferencesUtil = new PreferenceUtil(getActivity());
        mAPIService = ApiUtils.getAPIService(getActivity());
        descriptionET = (EditText) rootView.findViewById(R.id.descriptionET);
        timeTV = (TextView) rootView.findViewById(R.id.timeTV);
        signatureTV = (TextView) rootView.findViewById(R.id.signatureTV);
        thumbnailIV = (ImageView) rootView.findViewById(R.id.thumbnailIV);
        submit = (RippleTextView) rootView.findViewById(R.id.submit);
        timeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.getTime(getActivity(), timeTV);
            }
        });
        signatureTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SignatureDialogFragment().show(getFragmentManager(), "signature");
            }
        });
        // The attachment button belongs to the activity's layout, not this fragment's, so it is
        // looked up through getActivity().
        getActivity().findViewById(R.id.attachmentIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                startActivityForResult(intent, PICK_VIDEO);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descriptionET.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), "Please Enter Description", Toast.LENGTH_SHORT).show();
                } else {
                    submitEvent();
                }
            }
        });
        getActivity().registerReceiver(receiver, new IntentFilter("SIGNATURE"));
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a Uri is used. If ViewUtil.getPath gives no file
        // path, the previous video and thumbnail, if any, stay as they were.
        if (requestCode == PICK_VIDEO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String path = ViewUtil.getPath(getActivity(), data.getData());
            if (path != null) {
                videoPath = path;
                thumbnailIV.setImageBitmap(ViewUtil.createThumbnailFromPath(path));
                thumbnailIV.setVisibility(View.VISIBLE);
            }
        }
    }

    private void submitEvent() {
        JSONObject event = new JSONObject();
        try {
            event.put("eventId", eventId);
            event.put("description", descriptionET.getText().toString());
            event.put("time", timeTV.getText().toString());
            event.put("signature", signature);
            // The whole video is read into memory and Base64-encoded without line breaks. If
            // reading fails, the IOException is caught here and the event goes on without an
            // attachment key.
            event.put("attachment", videoPath.isEmpty() ? "" : Base64.encodeToString(Files.readAllBytes(new File(videoPath).toPath()), Base64.NO_WRAP));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        // The network is checked after the event is built, so a queued copy and a posted one carry
        // the same fields.
        if (!ViewUtil.isNetworkConnected(getActivity())) {
            try {
                String kept = preferencesUtil.GetPreferences("OFFLINE_EVENTS");
                // Each event is stored as a string inside the array, e.g.
                // ["{\"eventId\":\"7\",...}"]. MainActivity posts each string as a request body
                // unchanged and later removes it by exact string match.
                preferencesUtil.SavePreferences("OFFLINE_EVENTS", new JSONArray(kept.isEmpty() ? "[]" : kept).put(event.toString()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(getActivity(), "No internet connection, the event will be sent later", Toast.LENGTH_SHORT).show();
            // The form closes as if submitted, because the event now waits in the queue.
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), event.toString());
        mAPIService.submitEvent(preferencesUtil.GetPreferences("ACCESS_TOKEN"), body).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Log.e("Event Response", " : " + response.code());
                // The reply can come after the user has left this screen; with no activity
                // attached there is nothing to toast or pop, so the reply is dropped.
                if (getActivity() == null) return;
                if (response.code() == 200) {
                    Toast.makeText(getActivity(), "Event Submitted Successfully...", Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), "" + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // A network failure is only logged: the form stays open and the event is neither
                // sent nor queued.
                t.printStackTrace();
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the static AppController.signature, so the sender must set it before
            // broadcasting. The label only shows "Signed"; the value itself goes into the event at
            // submit time.
            signature = AppController.signature;
            signatureTV.setText("Signed");
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a signature broadcast never reaches a
        // form whose views are gone.
        getActivity().unregisterReceiver(receiver);
    }
}
