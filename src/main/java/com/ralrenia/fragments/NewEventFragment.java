/*
 * Loads the event list from the server with the saved access token, fills a RecyclerView with each
 * event's id and name, and opens CustomPageFragment with those two values when a row is tapped.
 * The root view is kept in a field, so a fragment brought back from the back stack returns the
 * same view and list without a second request. A reply that cannot be parsed triggers a token
 * check, which can clear stored preferences and send the user to login; a non-200 reply goes to
 * login directly.
 */
package com.ralrenia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrenia.R;
import com.ralrenia.activities.LoginActivity;
import com.ralrenia.adapters.EventAdapter;
import com.ralrenia.models.EventListModel;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewEventFragment extends Fragment {

	private static final String TAG = "Fragment";
	NavigationDrawerFragment drawerFragment;
	Toolbar toolbar;
	PreferenceUtil preferencesUtil;
	List<EventListModel> eventList;
	EventAdapter adapter;
	APIService mAPIService;
	RecyclerView eventRecycler;
	ProgressDialog progress;
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Reusing the view keeps the loaded rows and stops a second request from adding the same
		// events to eventList again.
		if (rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(R.layout.fragment_new_event, container,
				false);
		preferencesUtil = new PreferenceUtil(getActivity().getApplicationContext());
		eventList = new ArrayList<EventListModel>();
		mAPIService = ApiUtils.getAPIService(getActivity());
		ViewUtil.setTitle(getActivity(), getString(R.string.new_event));
		ViewUtil.setBackDrawer(getActivity(), getActivity().getSupportFragmentManager(), 0);

		eventRecycler = (RecyclerView) rootView.findViewById(R.id.eventRecycler);
		// Offline, the list stays empty and no adapter is set, because setDataAdapter runs only
		// after a successful parse.
		if(ViewUtil.isNetworkConnected(getActivity())) {
			progress = new ProgressDialog(getActivity());
			progress.setMessage("Loading....");
			progress.setCancelable(false);
			progress.show();
			getEventList();
		} else {
			Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
		}
		return rootView;
	}


	public void getEventList() {

		String accessToken = preferencesUtil.GetPreferences("ACCESS_TOKEN");
		Call<Object> call = mAPIService.listEvent(accessToken);
		call.enqueue(new Callback<Object>() {
			@Override
			public void onResponse(Call<Object> call, Response<Object> response) {
				EventListModel eventListModel;
				Log.e(TAG, " : " + response.body());
				Log.e(TAG, " : " + response.code());
				Log.e(TAG, "onFailure call.request().url() : " + call.request().url());
				// A reply after the screen has left its activity has nothing to show.
				if (getActivity() == null) return;
				if (response.code() == 200) {
					try {
						// The body arrives as plain Java objects; Gson writes it back to JSON text
						// so org.json can read it.
						String json = new Gson().toJson(response.body());
						JSONObject obj = new JSONObject(json);
						// optJSONArray gives null when "rows" is missing or not an array; the next
						// line then throws, and the catch runs the token check. For example,
						// {"rows":[{"id":"7","name":"A"}]} yields one event with id "7" and name
						// "A".
						JSONArray eventArray = obj.optJSONArray("rows");
						for (int i = 0 ; i < eventArray.length(); i++) {
							eventListModel = new EventListModel();
							JSONObject eventObj = eventArray.getJSONObject(i);
							eventListModel.setId(eventObj.optString("id"));
							eventListModel.setName(eventObj.optString("name"));
							eventList.add(eventListModel);
						}
						progress.dismiss();
						setDataAdapter();
					} catch (Exception e) {
						e.printStackTrace();
						getVerifyApi();
					}

					// Covers a reply with no rows and a parse that failed before the dismiss in
					// the try block, so the dialog never stays open after a 200 reply.
					if (eventList.size() == 0) {
						progress.dismiss();
					}

				} else {
					progress.dismiss();
					// Any status other than 200 shows the server's message and sends the user to
					// login, ending this activity.
					Toast.makeText(getActivity(), "" + response.message(), Toast.LENGTH_SHORT).show();
					Intent in = new Intent(getContext(), LoginActivity.class);
					startActivity(in);
					getActivity().finish();
				}
			}

			@Override
			public void onFailure(Call<Object> call, Throwable t) {
				t.printStackTrace();
				// On network failure only the dialog closes; the list stays empty and nothing is
				// retried.
				progress.dismiss();
			}
		});
	}

	public void setDataAdapter() {

		// A new adapter and listener are built on each call, over the same eventList.
		adapter = new EventAdapter(getActivity(),eventList,getActivity().getSupportFragmentManager());
		eventRecycler.setAdapter(adapter);
		eventRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		eventRecycler.setItemAnimator(new DefaultItemAnimator());
		adapter.SetOnItemClickListener(new EventAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View v, int position) {
				Log.e(TAG, "Id: " + eventList.get(position).getId());
				Log.e(TAG, "Name: " + eventList.get(position).getName());
				Fragment customPageFragment = new CustomPageFragment();
				String tag = customPageFragment.getClass().getName();
				Bundle bundle = new Bundle();
				// CustomPageFragment gets the tapped event under the keys "Id" and "Name".
				bundle.putString("Id", eventList.get(position).getId());
				bundle.putString("Name", eventList.get(position).getName());
				customPageFragment.setArguments(bundle);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.container, customPageFragment, tag);
				if (tag != null)
					fragmentTransaction.addToBackStack(tag);
				// Allows the commit even after the activity has saved its state, with the chance
				// that the change is lost if the activity is then restored.
				fragmentTransaction.commitAllowingStateLoss();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Title and back control are set again each time the fragment resumes, including after
		// Back from CustomPageFragment, as onCreateView is skipped then.
		ViewUtil.setTitle(getActivity(), getString(R.string.new_event));
		ViewUtil.setBackDrawer(getActivity(), getActivity().getSupportFragmentManager(), 0);
	}

	/**
	 * Token check after a failed parse. Status 1 only shows a toast; any other status clears both
	 * preference stores and opens login. A null body, a failure or a screen already left does
	 * nothing.
	 */
	private void getVerifyApi() {
		// The full URL is built here and the access token is sent as a query parameter, not as a
		// header.
		String url = getString(R.string.base_url) + "checktokendifference?access_token="+preferencesUtil.GetPreferences("ACCESS_TOKEN");
		Call<JsonObject> call = mAPIService.verifyToken(url);
		Log.e(TAG, "getVerifyApi: checktokendifference");
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				JsonObject jsonObject = response.body();
				Log.e(TAG, "onResponse: " + String.valueOf(response.body()));
				if (jsonObject != null && getActivity() != null) {
					if (jsonObject.get("status").getAsInt() == 1) {
						Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
						Log.e(TAG, "onResponse: Something went wrong");
					} else {
						preferencesUtil.removeAllPreferences();
						preferencesUtil.removeAllPreferencesFinger();
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						getActivity().finish();
					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				t.printStackTrace();
			}
		});
	}



}
