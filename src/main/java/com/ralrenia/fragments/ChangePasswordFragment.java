/*
 * Lets a logged-in user change their password. The save button runs checks in a fixed order and
 * stops at the first failure, comparing the current password with USER_PASSWORD held in
 * preferences before any network call. When every check passes and a network is available, it
 * sends names from preferences plus both passwords as JSON, with the stored ACCESS_TOKEN, through
 * APIService.changePassword. A reply with status 1 saves the new password locally and moves to
 * TaskListFragment.
 */
package com.ralrenia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralrenia.R;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.RippleTextView;
import com.ralrenia.utils.ViewUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends Fragment {
    /**
     * Used both to read the stored password and names and, on success, to save the new password.
     */
    PreferenceUtil perPreferenceUtil;

    APIService mAPIService;
    EditText newPasswordET, currentPasswordET, confirmPasswordET;
    RippleTextView save;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        mAPIService = ApiUtils.getAPIService(getActivity());

        ViewUtil.setTitle(getActivity(), getResources().getString(R.string.profile_change_password));
        ViewUtil.setBackDrawer(getActivity(), getActivity().getSupportFragmentManager(), 0);

        perPreferenceUtil = new PreferenceUtil(getActivity());

        newPasswordET = (EditText) rootView.findViewById(R.id.newPasswordET);
        currentPasswordET = (EditText) rootView.findViewById(R.id.currentPasswordET);
        confirmPasswordET = (EditText) rootView.findViewById(R.id.confirmPasswordET);

        save = (RippleTextView) rootView.findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentpwd = currentPasswordET.getText().toString();
                String newpwd = newPasswordET.getText().toString();
                String confirmpwd = confirmPasswordET.getText().toString();

                // Only the first failing check is reported: with all three fields blank, only the
                // current-password message appears. Comparisons are exact, so spaces and case
                // count.
                if (currentpwd.equals("")) {
                    Toast.makeText(getActivity(), "Please enter current password", Toast.LENGTH_SHORT).show();
                } else if (newpwd.equals("")) {
                    Toast.makeText(getActivity(), "Please enter new password", Toast.LENGTH_SHORT).show();
                } else if (confirmpwd.equals("")) {
                    Toast.makeText(getActivity(), "Please confirm new password", Toast.LENGTH_SHORT).show();
                } else if (!confirmpwd.equals(newpwd)) {
                    Toast.makeText(getActivity(), "Confirm password does not match with new password", Toast.LENGTH_SHORT).show();
                } else if (!currentpwd.equals(perPreferenceUtil.GetPreferences("USER_PASSWORD"))) {
                    Toast.makeText(getActivity(), "Please enter correct current password", Toast.LENGTH_SHORT).show();
                } else {
                    if (ViewUtil.isNetworkConnected(getActivity())) {
                        // The body has four keys: firstName and lastName from the FNAME and LNAME
                        // preferences, currentPassword, and password holding the new value; it is
                        // sent as application/json text.
                        JSONObject paramObject = new JSONObject();
                        try {
                            paramObject.put("firstName", perPreferenceUtil.GetPreferences("FNAME"));
                            paramObject.put("lastName", perPreferenceUtil.GetPreferences("LNAME"));
                            paramObject.put("currentPassword", currentPasswordET.getText().toString());
                            paramObject.put("password", newPasswordET.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramObject.toString());
                        // A separate PreferenceUtil on the application context reads the access
                        // token, which is passed unchanged as the first argument of
                        // changePassword.
                        PreferenceUtil preferenceUtil = new PreferenceUtil(getActivity().getApplicationContext());
                        String token = preferenceUtil.GetPreferences("ACCESS_TOKEN");


                        // enqueue sends the call in the background and returns at once; Retrofit
                        // on Android delivers onResponse and onFailure on the main thread, which
                        // is why toasts and fragment changes can run inside them.
                        mAPIService.changePassword(token, body).enqueue(new Callback<Object>() {
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {

                                // The body is re-serialised with Gson so it can be read as a
                                // JSONObject. A null body becomes "null", which JSONObject rejects
                                // with a JSONException; the catch then shows a generic error.
                                String json = new Gson().toJson(response.body());
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    // Status 1 shows the server's msg and opens TaskListFragment.
                                    // Any other status only shows msg. A missing status or msg
                                    // throws JSONException. The new password is kept even when the
                                    // screen was left before the reply; only the screen steps stop.
                                    if (jsonObject.getInt("status") == 1) {
                                        // newpwd is the value captured when Save was pressed, so
                                        // edits made while waiting do not change what is stored.
                                        perPreferenceUtil.SavePreferences("USER_PASSWORD", newpwd);
                                        if (getActivity() == null) return;
                                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                        ViewUtil.replaceFragment(getActivity(), new TaskListFragment());
                                    } else if (getActivity() != null) {
                                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                }

                                // These logs run after every response, including error codes and
                                // failed parsing, and print the raw JSON, body, HTTP code and
                                // request URL.
                                Log.e("Change Pass Response ", " : " + json);
                                Log.e("Change Pass Response", " : " + response.body());
                                Log.e("Change Pass Response", " : " + response.code());
                                Log.e("Change Pass Response", "onFailure call.request().url() : " + call.request().url());

                            }

                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                // A network failure is only logged; the user gets no toast and the
                                // fields keep their text.
                                t.printStackTrace();
                                Log.e("log_tag", "onFailure : " + t.getMessage());

                            }
                        });
                    } else {
                        // Without a connection nothing is sent and the stored password is
                        // unchanged.
                        Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        return rootView;
    }


}
