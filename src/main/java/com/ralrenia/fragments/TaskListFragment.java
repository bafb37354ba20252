/*
 * Shows the user's task list, which can be refreshed by a swipe, and a pulsing button that checks
 * the access token with the server before opening NewEventFragment. The view is built once and
 * kept in rootView, and later onCreateView calls only reset the title and drawer. Tasks load only
 * for ROLE values "1" to "4" and only while a network is connected. getTaskList swaps in a new
 * taskList, fills it from the reply, and setDataAdapter attaches a fresh TaskAdapter. onResume
 * asks the host MainActivity to upload offline data on each return to this screen.
 */
package com.ralrenia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrenia.R;
import com.ralrenia.activities.LoginActivity;
import com.ralrenia.activities.MainActivity;
import com.ralrenia.adapters.TaskAdapter;
import com.ralrenia.models.TaskModel;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskListFragment extends Fragment {
    RecyclerView taskRecycler;
    View rootView;
    SwipeRefreshLayout swipeContainer;
    APIService mAPIService;
    TaskAdapter adapter;
    List<TaskModel> taskList;
    PreferenceUtil preferenceUtil;
    FloatingActionButton addEvent;
    ProgressDialog progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is returned as it is; only the title and drawer are set again, since
        // another screen may have changed them.
        if (rootView != null) {
            ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
            ViewUtil.setTitle(getActivity(), getString(R.string.drawer_list_of_tasks));
            return rootView;
        } else {
            rootView = inflater.inflate(R.layout.fragment_task_list, container, false);
            ViewUtil.setTitle(getActivity(), getString(R.string.drawer_list_of_tasks));
            ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
            addEvent = (FloatingActionButton) rootView.findViewById(R.id.addEvent);
            taskRecycler = (RecyclerView) rootView.findViewById(R.id.taskRecycler);
            swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            preferenceUtil = new PreferenceUtil(getActivity());
            mAPIService = ApiUtils.getAPIService(getActivity());
            // Starts the endless pulse on the add button as soon as it is bound.
            scaleView(addEvent, 1f, 1.2f);
            addEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkVerifyToken();
                }
            });
            taskList = new ArrayList<>();

            // Roles "1" to "4" show the list and fetch it; every other role hides the list and
            // makes no request.
            if (preferenceUtil.GetPreferences("ROLE").equals("1") || preferenceUtil.GetPreferences("ROLE").equals("2") || preferenceUtil.GetPreferences("ROLE").equals("3") || preferenceUtil.GetPreferences("ROLE").equals("4")) {
                taskRecycler.setVisibility(View.VISIBLE);
                if (ViewUtil.isNetworkConnected(getActivity()))
                    getTaskList();
                else
                    Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
            } else {
                taskRecycler.setVisibility(View.GONE);
            }
            // A swipe repeats the same role and network test. Each branch that makes no request
            // stops the spinner itself, because otherwise only getTaskList's callbacks stop it.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (preferenceUtil.GetPreferences("ROLE").equals("1") || preferenceUtil.GetPreferences("ROLE").equals("2") || preferenceUtil.GetPreferences("ROLE").equals("3") || preferenceUtil.GetPreferences("ROLE").equals("4")) {
                        taskRecycler.setVisibility(View.VISIBLE);
                        if (ViewUtil.isNetworkConnected(getActivity()))
                            getTaskList();
                        else {
                            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                            swipeContainer.setRefreshing(false);
                        }
                    } else {
                        taskRecycler.setVisibility(View.GONE);
                        swipeContainer.setRefreshing(false);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).uploadOfflineData();
    }

    /**
     * Status 1 opens NewEventFragment for roles 1, 2, 3, 4, 5 and 7, and other roles stay put. Any
     * other status clears both preference stores and returns to login, finishing this activity. A
     * network failure, an error status with no body or a screen already left does nothing.
     */
    private void checkVerifyToken() {
        // The token goes as a query parameter on a full URL built from the base_url string
        // resource.
        String url = getString(R.string.base_url) + "checktokendifference?access_token=" + preferenceUtil.GetPreferences("ACCESS_TOKEN");
        mAPIService.verifyToken(url).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject data = response.body();
                Log.e("Logout", "onResponse: " + String.valueOf(response.body()));
                if (data == null || getActivity() == null) return;
                if (data.get("status").getAsInt() == 1) {
                    if (preferenceUtil.GetPreferences("ROLE").equals("4") || preferenceUtil.GetPreferences("ROLE").equals("3") || preferenceUtil.GetPreferences("ROLE").equals("1")) {
                        ViewUtil.replaceFragment(getActivity(), new NewEventFragment());
                    } else if (preferenceUtil.GetPreferences("ROLE").equals("7") || preferenceUtil.GetPreferences("ROLE").equals("5") || preferenceUtil.GetPreferences("ROLE").equals("2")) {
                        ViewUtil.replaceFragment(getActivity(), new NewEventFragment());
                    }
                } else {
                    // Clearing both stores happens before the login screen starts; finish() closes
                    // this activity so back does not return to it.
                    preferenceUtil.removeAllPreferences();
                    preferenceUtil.removeAllPreferencesFinger();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Scales the view from startScale to endScale and back without end, 1000 ms each way, with the
     * pivot at the bottom-right corner. With 1f and 1.2f the button grows 20% toward its top-left
     * and shrinks back, one full cycle every 2 seconds.
     */
    public void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 1f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(1000);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        v.startAnimation(anim);
    }

    /**
     * A new list is made on each load, so a refresh never duplicates rows; the adapter still on
     * screen keeps the old list until setDataAdapter replaces it.
     */
    private void getTaskList() {
        taskList = new ArrayList<>();
        String mToken = preferenceUtil.GetPreferences("ACCESS_TOKEN");
        mAPIService.getTaskList(mToken).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Log.e("Task Response", "call.request().url() : " + call.request().url());
                Log.e("Task Response", " : " + response.code());
                Log.e("Task Response", " : " + response.body());
                // The refresh spinner stops on every reply, empty or failed ones included.
                swipeContainer.setRefreshing(false);
                // A 200 reply with no body skips parsing and leaves the old adapter and its rows
                // in place. Any other code shows the status message if the fragment is still
                // attached.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        String res = new Gson().toJson(response.body());
                        try {
                            // The untyped body is written back to JSON text by Gson so org.json
                            // can read it as an array; a body that is not an array ends in the
                            // catch below.
                            JSONArray jsonArray = new JSONArray(res);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                TaskModel model = new TaskModel();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // Only the site name, tag name and date are kept, and any missing
                                // key becomes an empty string.
                                model.setSiteName(jsonObject.optString("sitename"));
                                model.setTagName(jsonObject.optString("tagname"));
                                model.setDate(jsonObject.optString("date"));

                                taskList.add(model);
                            }
                            setDataAdapter();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (isAdded())
                                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), "" + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // A failure also stops the spinner but shows no message, only the logs.
                swipeContainer.setRefreshing(false);
                t.printStackTrace();
                Log.e("Task onFailure", "call.request().url() : " + call.request().url());
                Log.e("Task onFailure", "message : " + t.getLocalizedMessage() + t.getMessage());
            }
        });
    }

    /**
     * Builds a new adapter, layout manager and animator on every load. When the fragment is no
     * longer added it does nothing, since there is no activity to build them with.
     */
    public void setDataAdapter() {
        if (isAdded()) {
            adapter = new TaskAdapter(getActivity(), taskList, getActivity().getSupportFragmentManager());
            taskRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            taskRecycler.setItemAnimator(new DefaultItemAnimator());
            taskRecycler.setAdapter(adapter);
        }
    }
}
