/*
 * Shows the inbox as a list of messages read from the local database, which is filled from the
 * server one page at a time. On first creation it either fetches page 0 or, with no network, draws
 * straight from the database. getMessages stores the new messages from each reply in the database
 * and then calls setDataAdapter, which rebuilds the whole list from that database. A scroll
 * listener asks for the next page when the scroll view reaches its bottom, and a DELETE_MESSAGE
 * broadcast rebuilds the list. The two static lists are shared by every instance and are cleared
 * before each rebuild so that rows are not added twice.
 */
package com.ralrenia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrenia.AppController;
import com.ralrenia.R;
import com.ralrenia.activities.LoginActivity;
import com.ralrenia.adapters.InboxAdapter;
import com.ralrenia.database.DatabaseHelper;
import com.ralrenia.models.InboxModel;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InboxFragment extends Fragment {

    private static final String TAG = "Fragment";

    /**
     * Static, so it outlives any one fragment and is shared by every InboxFragment; it is the very
     * list handed to InboxAdapter and read back by position on click.
     */
    static List<InboxModel> dataList = new ArrayList<>();
    View rootView;
    private APIService mAPIService;
    RecyclerView inboxRecycler;
    InboxAdapter adapter;
    static List<InboxModel> allData;
    int dbCount;
    private DatabaseHelper db;
    private PreferenceUtil preferencesUtil;
    NestedScrollView mNestedScrollView;
    ProgressBar mProgressBAR;
    /**
     * Receives the database rows when a page above 0 is shown; setDataAdapter then appends it to
     * dataList.
     */
    static List<InboxModel> loadMoreArrayList = new ArrayList<>();
    /**
     * Total page count as text, taken from the count field of the last status-1 reply; while it is
     * empty, reaching the bottom loads nothing more.
     */
    String strTotalPage = "";
    /**
     * Index of the last page requested; it starts at 0 and grows by one for each scroll to the
     * bottom that passes the count check.
     */
    int page = 0;
    /** True from the bottom being reached until that page's reply, so one rest asks once. */
    boolean isLoading = false;

    public InboxFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment keeps its inflated view, so coming back from the back stack reuses the list
        // and the receiver and only sets the title and drawer again.
        if (rootView != null) {
            ViewUtil.setTitle(getActivity(), getString(R.string.drawer_inbox));
            ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        mAPIService = ApiUtils.getAPIService(getActivity());
        preferencesUtil = new PreferenceUtil(getActivity().getApplicationContext());
        ViewUtil.setTitle(getActivity(), getString(R.string.drawer_inbox));
        ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
        inboxRecycler = rootView.findViewById(R.id.inboxRecycler);
        mNestedScrollView = rootView.findViewById(R.id.mNestedScrollView);
        mProgressBAR = rootView.findViewById(R.id.mProgressBAR);
        db = new DatabaseHelper(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("DELETE_MESSAGE");
        // Registered only on the first inflation, which matches the single unregister in
        // onDestroy.
        getActivity().registerReceiver(receiver, filter);
        if (ViewUtil.isNetworkConnected(getActivity())) {
            loadMoreArrayList.clear();
            dataList.clear();
            page = 0;
            getMessages(page);
        } else {
            loadMoreArrayList.clear();
            dataList.clear();
            // Offline, the list is built only from messages already stored in the database.
            setDataAdapter();
        }

        // Load the next page once the scroll view reaches its bottom
        mNestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The last child of the scroll view holds the content, and its bottom edge is
                // compared with the visible bottom.
                View view = mNestedScrollView.getChildAt(mNestedScrollView.getChildCount() - 1);
                // Zero means the visible bottom meets the content bottom; for example, a content
                // bottom of 2000, a view height of 800 and scrollY 1200 give 0.
                int diff = (view.getBottom() - (mNestedScrollView.getHeight() + mNestedScrollView.getScrollY()));
                if (diff == 0 && !isLoading) {
                    isLoading = true;
                    Handler mHandler = new Handler();
                    // The 1500 ms wait runs before the request, and isLoading stays true so that
                    // scroll events during it are ignored.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With count "3", later scrolls request pages 1, 2 and 3 after page 0;
                            // once page equals 3, further scrolls only hide the progress bar.
                            if (strTotalPage.isEmpty() || page == Integer.parseInt(strTotalPage)) {
                                mProgressBAR.setVisibility(View.GONE);
                                isLoading = false;
                            } else {
                                page++;
                                Log.e("TAG", "PAGE_NUM==" + page);
                                mProgressBAR.setVisibility(View.VISIBLE);
                                // Both lists are cleared because setDataAdapter refills dataList
                                // from the whole database after the reply.
                                loadMoreArrayList.clear();
                                dataList.clear();
                                getMessages(page);
                            }
                        }
                    }, 1500);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered with the view, which this fragment keeps until now.
        if (rootView != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Rebuilds the list from the database when a message is deleted elsewhere; isAdded skips
     * broadcasts that arrive while the fragment is detached and getActivity would be null.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                loadMoreArrayList.clear();
                dataList.clear();
                setDataAdapter();
            }
        }
    };

    /**
     * Refills dataList from every stored message and attaches a new adapter, so callers must clear
     * dataList and loadMoreArrayList first or rows repeat.
     */
    public void setDataAdapter() {
        dbCount = db.getMessageCount();
        if (dbCount > 0) {
            // Both branches end with all stored messages in dataList; for pages above 0 they pass
            // through loadMoreArrayList first.
            if (page == 0) {
                dataList.addAll(db.getMessages());
            } else if (page > 0) {
                loadMoreArrayList.addAll(db.getMessages());
            }
        }
        if (loadMoreArrayList.size() > 0) {
            dataList.addAll(loadMoreArrayList);
        }
        // Sorts by id with the highest first: ids 4, 9, 7 become 9, 7, 4.
        Collections.sort(dataList, new Comparator<InboxModel>() {
            public int compare(InboxModel a, InboxModel b) {
                return b.getId() - a.getId();
            }
        });
        Log.e("TAG ", "ARRAYLISTSIZE==" + dataList.size());
        // Nested scrolling is turned off so that the outer NestedScrollView does the scrolling
        // that the bottom check watches.
        inboxRecycler.setNestedScrollingEnabled(false);
        // A new adapter is set on each rebuild instead of notifying the old one.
        adapter = new InboxAdapter(getActivity(), dataList, getActivity().getSupportFragmentManager());
        inboxRecycler.setAdapter(adapter);
        inboxRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        inboxRecycler.setItemAnimator(new DefaultItemAnimator());
        adapter.SetOnItemClickListener(new InboxAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                FragmentManager fragmentManager;
                FragmentTransaction fragmentTransaction;
                fragmentManager = getFragmentManager();
                MessageViewFragment msgView = new MessageViewFragment();
                String backStateName = msgView.getClass().getName();
                Bundle bundle = new Bundle();
                // The position indexes the same static dataList that the adapter shows, so that
                // list must not change between display and click.
                bundle.putParcelable("Message", dataList.get(position));
                msgView.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, msgView, backStateName);
                if (backStateName != null) {
                    fragmentTransaction.addToBackStack(backStateName);
                }
                // commitAllowingStateLoss lets the replace go through even after the activity has
                // saved its state, at the cost of losing it if that state is restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Fetches one page for the stored access token and device id; the list is then rebuilt from
     * the database whatever the reply.
     */
    private void getMessages(int page_num) {
        loadMoreArrayList.clear();
        String accessToken = preferencesUtil.GetPreferences("ACCESS_TOKEN");
        Log.e("getMessages Response", "DEVICEID: " + AppController.getInstance().getLimitDeviceId());
        mAPIService.getMessages(accessToken, AppController.getInstance().getLimitDeviceId(), page_num).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Log.e("getMessages Response", "call.request().url() : " + call.request().url());
                Log.e("getMessages Response", " : " + response.code());
                Log.e("getMessages Response", " : " + response.body());
                mProgressBAR.setVisibility(View.GONE);
                isLoading = false;
                // A reply after the user has left the screen has nothing to show.
                if (getActivity() == null) return;
                if (response.code() == 200) {
                    if (response.body() != null) {
                        // The body arrives as a plain Object, so Gson turns it back into JSON text
                        // for org.json to parse.
                        String data = new Gson().toJson(response.body());
                        Log.e("getMessages Response", "RESPONCE: " + data);
                        try {
                            JSONObject jsonObj = new JSONObject(data);
                            // Any status other than "1" shows the server's message and stores
                            // nothing.
                            if (jsonObj.getString("status").equals("1")) {
                                strTotalPage = jsonObj.getString("count");
                                JSONArray jsonArray = jsonObj.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // Ids already in the database are skipped, and an empty
                                    // database needs no lookup; with stored ids 3 and 5 and page
                                    // ids 5 and 6, only 6 is inserted.
                                    if (db.getMessageCount() > 0) {
                                        if (!db.checkRecord(object.optInt("id"))) {
                                            InboxModel item = new InboxModel();
                                            item.setId(object.optInt("id"));
                                            item.setSender(object.optString("sender"));
                                            item.setText(object.optString("text"));
                                            item.setSubject(object.optString("subject"));
                                            item.setDate(object.optString("date"));
                                            item.setIsDeleted("0");
                                            db.insertMessage(item);
                                        }
                                    } else {
                                        InboxModel item = new InboxModel();
                                        item.setId(object.optInt("id"));
                                        item.setSender(object.optString("sender"));
                                        item.setText(object.optString("text"));
                                        item.setSubject(object.optString("subject"));
                                        item.setDate(object.optString("date"));
                                        item.setIsDeleted("0");
                                        db.insertMessage(item);
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), "" + jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that does not parse as expected triggers the token check,
                            // which may sign the user out.
                            getVerifyApi();
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "" + response.message(), Toast.LENGTH_SHORT).show();
                }
                // Reached after success, an error status or a parse failure, so each of these ends
                // with the stored messages shown.
                setDataAdapter();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Clearing the flag lets a later scroll retry, and the list shows what the
                // database already holds.
                isLoading = false;
                if (getActivity() == null) return;
                setDataAdapter();
                t.printStackTrace();
                Log.e("getMessages onFailure", "call.request().url() : " + call.request().url());
                Log.e("getMessages onFailure", "message : " + t.getLocalizedMessage() + t.getMessage());
            }
        });
    }

    /**
     * Sends the stored access token as a query parameter to checktokendifference; a status of 1
     * only shows an error toast, while any other status clears both preference stores, opens
     * LoginActivity and finishes the current activity.
     */
    private void getVerifyApi() {
        String url = getString(R.string.base_url) + "checktokendifference?access_token=" + preferencesUtil.GetPreferences("ACCESS_TOKEN");
        Call<JsonObject> checktoken = mAPIService.verifyToken(url);
        Log.e(TAG, "getVerifyApi: checktokendifference");
        checktoken.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject verifyToken = response.body();
                Log.e(TAG, "onResponse: " + String.valueOf(response.body()));
                // An error status with no body, or a screen already left, does nothing.
                if (verifyToken == null || getActivity() == null) return;
                if (verifyToken.get("status").getAsInt() == 1) {
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                } else {
                    preferencesUtil.removeAllPreferences();
                    preferencesUtil.removeAllPreferencesFinger();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

}
