/*
 * Decides where a launch goes and, when a sign-in is needed, posts the user name, the password and
 * this device's id to the backend as JSON. A successful reply is unpacked into preferences that
 * later screens read: token, role, names, payroll number, sites and an optional device site. Then
 * IsLogin is set and MainActivity opens. The checks in onCreate run before any layout is set, so a
 * redirect never inflates the sign-in form.
 */
package com.ralrenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralrenia.AppController;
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

/**
 * The launcher. A signed-in user goes straight on to MainActivity, one signed out through the
 * fingerprint lock to FingerLock; everyone else signs in with user name and password.
 */
public class LoginActivity extends AppCompatActivity {

    EditText userNameET, passwordET;
    RippleTextView login;
    PreferenceUtil preferenceUtil;
    APIService mAPIService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceUtil = new PreferenceUtil(getApplicationContext());
        // A saved session wins over the fingerprint lock: when IsLogin is true the lock flags are
        // not read. Both redirects finish this activity so Back does not return to it.
        if (preferenceUtil.GetPrefBoolean("IsLogin")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // Both conditions are needed: fingerprint sign-in must be on and the last sign-out must
        // have stored the string "true" under IsLogout; any other value falls through to the form.
        if (preferenceUtil.GetPrefBooleanFinger("IsFingerlogin") && preferenceUtil.GetPreferencesFinger("IsLogout").equals("true")) {
            startActivity(new Intent(this, FingerLock.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        mAPIService = ApiUtils.getAPIService(this);
        userNameET = (EditText) findViewById(R.id.userNameET);
        passwordET = (EditText) findViewById(R.id.passwordET);
        login = (RippleTextView) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, so an empty user name is reported even if the password
                // is empty too, and the network is only checked once both fields are filled.
                if (userNameET.getText().toString().length() == 0) {
                    Toast.makeText(LoginActivity.this, "Please enter user name", Toast.LENGTH_SHORT).show();
                } else if (passwordET.getText().toString().length() == 0) {
                    Toast.makeText(LoginActivity.this, "Please enter password", Toast.LENGTH_SHORT).show();
                } else if (ViewUtil.isNetworkConnected(LoginActivity.this)) {
                    login();
                } else {
                    Toast.makeText(LoginActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void login() {
        // Captured before the call because the reply handler saves this value, not whatever the
        // field holds by the time the reply comes.
        final String password = passwordET.getText().toString();
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("username", userNameET.getText().toString());
            paramObject.put("password", password);
            paramObject.put("deviceId", AppController.getInstance().getLimitDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramObject.toString());
        mAPIService.login(body).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Log.e("Login Response", " : " + response.code());
                // Any code other than 200, or an empty body, shows the server's status message and
                // leaves the user on the form.
                if (response.code() != 200 || response.body() == null) {
                    Toast.makeText(LoginActivity.this, "" + response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The body arrives as a plain Object, so it is written back to JSON with Gson
                    // and parsed again. Gson holds numbers in such a body as doubles, and getInt
                    // and optInt turn them back into whole numbers. A role of 3 is therefore saved
                    // as "3", the form MainActivity compares against.
                    JSONObject user = new JSONObject(new Gson().toJson(response.body()));
                    preferenceUtil.SavePreferences("ACCESS_TOKEN", user.getString("id"));
                    preferenceUtil.SavePreferences("ROLE", String.valueOf(user.getInt("role")));
                    preferenceUtil.SavePreferences("FNAME", user.optString("firstName"));
                    preferenceUtil.SavePreferences("LNAME", user.optString("lastName"));
                    preferenceUtil.SavePreferences("PAYROLL_NO", user.optString("payrollNo"));
                    preferenceUtil.SavePreferences("USER_PASSWORD", password);
                    // id, role and sites are required. If one is missing, the JSONException below
                    // shows an error and no sign-in flag is set, though keys saved before the
                    // failing one stay saved. Sites are kept wrapped as {"sites":[...]}.
                    preferenceUtil.SavePreferences("SYNC_DATA", new JSONObject().put("sites", user.getJSONArray("sites")).toString());
                    JSONObject deviceSite = user.optJSONObject("deviceSite");
                    // Only a user with a device site gets ROLL5_SITE_ID and ROLL5_SITE_NAME;
                    // MainActivity opens the geofence screen for role 5 only when that id is
                    // non-empty.
                    if (deviceSite != null) {
                        preferenceUtil.SavePreferences("ROLL5_SITE_ID", String.valueOf(deviceSite.optInt("id")));
                        preferenceUtil.SavePreferences("ROLL5_SITE_NAME", deviceSite.optString("name"));
                    }
                    preferenceUtil.SavePrefBoolean("IsLogin", true);
                    // Clears the sign-out mark that would otherwise send a later launch to
                    // FingerLock.
                    preferenceUtil.SavePreferencesFinger("IsLogout", "false");
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(LoginActivity.this, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
