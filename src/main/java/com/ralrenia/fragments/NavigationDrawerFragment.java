/*
 * Builds the navigation drawer as a list whose first row is a profile header, followed by menu
 * rows chosen by the ROLE preference, and maps each tapped position to a screen or a sign-out. The
 * host must call setUp after the view exists, because hideDrawer, close, showDrawer and every item
 * click use the drawer layout and container it stores. getData and fillDrawerData use the same
 * role groups (4, 3, 1 and 7, 5, 2), so a row's position is also its switch case. Sign-out either
 * hands over to the fingerprint lock screen or, through logOut, calls the server before clearing
 * local data and opening login.
 */
package com.ralrenia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralrenia.R;
import com.ralrenia.activities.FingerLock;
import com.ralrenia.activities.LoginActivity;
import com.ralrenia.adapters.DrawerAdapter;
import com.ralrenia.database.DatabaseHelper;
import com.ralrenia.models.DrawerModel;
import com.ralrenia.retrofit.APIService;
import com.ralrenia.retrofit.ApiUtils;
import com.ralrenia.utils.MyGeoService;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment
{
	/**
	 * Preference key that records whether the drawer has ever been opened; onCreate reads it and
	 * onDrawerOpened writes it.
	 */
	public static final String KEY_USER_LEARNED_DRAWER="user_learnred_drawer";
	/**
	 * Screen chosen by fillDrawerData for the current click; it stays null when the click signs
	 * out or matches no row.
	 */
	Fragment fragment;
	private RecyclerView recyclerView;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private boolean mUserLearnedDrawer;
	private boolean mFromSavedInstanceState;
	private View containerView;
	/**
	 * Titles and icons are parallel arrays indexed together in getData, so each role branch must
	 * give them the same length.
	 */
	String[] titles = {};
	int[] icons = {};
	PreferenceUtil preferencesUtil;
	private DrawerAdapter adapter;
	private DatabaseHelper db;
	List<DrawerModel> data;
	APIService mAPIService;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferencesUtil = new PreferenceUtil(getActivity().getApplicationContext());
		// Boolean.valueOf gives true only for the text "true", ignoring case, so a missing or
		// unset preference counts as not yet learned.
		mUserLearnedDrawer = Boolean.valueOf(preferencesUtil.GetPreferences(KEY_USER_LEARNED_DRAWER));
		if (savedInstanceState != null)
		{
			// Set when the fragment is recreated from saved state; setUp reads it together with
			// mUserLearnedDrawer.
			mFromSavedInstanceState = true;
        }
		db =  new DatabaseHelper(getActivity());
	}

	public void hideDrawer()
	{
		// Removes the toggle icon and locks the drawer closed, so neither the toolbar nor a swipe
		// can open it until showDrawer runs.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

	}
	public void close()
	{
		mDrawerLayout.closeDrawer(containerView);
	}
	public void showDrawer()
	{
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void updateDrawer(){
		// Only redraws the existing rows; the list built by getData is not rebuilt, so a changed
		// role shows no new rows here.
		adapter.notifyDataSetChanged();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_navigation_drawer, null, false);
		mAPIService = ApiUtils.getAPIService(getActivity());
		FrameLayout aboutlay = (FrameLayout)layout.findViewById(R.id.aboutTextLay);
		recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
		// The menu is built once, from the role saved when the view is created.
		adapter = new DrawerAdapter(getActivity(),getData(getActivity().getApplicationContext()));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter.SetOnItemClickListener(new DrawerAdapter.OnItemClickListener()
		{

			@Override
			public void onItemClick(View view,final int pos)
			{
				// Reset first, so a sign-out or an unmatched position leaves it null and no
				// fragment replacement or drawer close happens.
				fragment = null;
				fillDrawerData(pos);
				if(fragment!=null) {
					ViewUtil.replaceFragment(getActivity(),fragment);
					mDrawerLayout.closeDrawer(containerView);

					adapter.notifyDataSetChanged();
				}
			}

		});

		aboutlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The about area opens the same screen for every role, apart from the numbered
				// rows.
				ViewUtil.replaceFragment(getActivity(),	new AboutFragment());
				mDrawerLayout.closeDrawer(containerView);
				adapter.notifyDataSetChanged();
			}
		});

		return layout;

	}

	public List<DrawerModel> getData(Context context)
	{
		// Row 0 is always the header, which offsets the menu rows by one, so the first title lands
		// at position 1, matching case 1 in fillDrawerData.
		data = new ArrayList<>();
		DrawerModel drawerModel=new DrawerModel();
		drawerModel.setTitle("Name");
		drawerModel.setSubTitle("Pay Roll Number : 00011");
		drawerModel.setIcons(0);
		data.add(drawerModel);
		if(preferencesUtil.GetPreferences("ROLE").equals("4") ||
				preferencesUtil.GetPreferences("ROLE").equals("3") ||
				preferencesUtil.GetPreferences("ROLE").equals("1"))
		{
			// Roles 4, 3 and 1 get six rows: inbox, tasks, NFC, device, settings and sign out, at
			// positions 1 to 6.
			icons = new int[]{R.drawable.ic_move_to_inbox_black_24dp, R.drawable.ic_playlist_add_check_black_24dp,R.drawable.ic_nfc_variant_black_24dp, R.drawable.ic_stay_primary_portrait_black_24dp,R.drawable.ic_settings_black_24dp,R.drawable.ic_exit_to_app_black_24dp};
			titles = new String[]{getString(R.string.drawer_inbox), getString(R.string.drawer_list_of_tasks), getString(R.string.drawer_manage_nfc), getString(R.string.drawer_manage_device), getString(R.string.drawer_profile_settings), getString(R.string.drawer_sign_out)};
		}
		else if(preferencesUtil.GetPreferences("ROLE").equals("7") || preferencesUtil.GetPreferences("ROLE").equals("5") || preferencesUtil.GetPreferences("ROLE").equals("2"))
		{
			// Roles 7, 5 and 2 get four rows, so settings sits at position 3 and sign out at 4;
			// for role 5, tapping position 4 signs out.
			icons = new int[]{R.drawable.ic_move_to_inbox_black_24dp, R.drawable.ic_playlist_add_check_black_24dp,R.drawable.ic_settings_black_24dp,R.drawable.ic_exit_to_app_black_24dp};
			titles = new String[]{getString(R.string.drawer_inbox), getString(R.string.drawer_list_of_tasks),getString(R.string.drawer_profile_settings), getString(R.string.drawer_sign_out)};
		}

		// For a role in neither group the arrays keep their earlier values, which start empty, so
		// a first build then holds only the header row.
		for (int i=0;i<titles.length;i++){
			DrawerModel current=new DrawerModel();
			current.setTitle(titles[i]);
			current.setIcons(icons[i]);
			data.add(current);
		}
		return data;
	}

	/**
	 * Called by the host once the drawer container exists in the activity layout. hideDrawer,
	 * close and showDrawer rely on the fields set here.
	 */
	public void setUp(int containerId,DrawerLayout drawerLayout,Toolbar toolbar,Activity activity)
	{
		containerView = getActivity().findViewById(containerId);
		mDrawerLayout = drawerLayout;
		// The toggle ties the toolbar's drawer icon to the drawer's open and closed state.
		mDrawerToggle=new ActionBarDrawerToggle(getActivity(),drawerLayout,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close)
		{
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				if(!mUserLearnedDrawer)
				{
					// Saved only on the first opening, so later openings skip the preference
					// write.
					mUserLearnedDrawer=true;
					preferencesUtil.SavePreferences(KEY_USER_LEARNED_DRAWER, "" + mUserLearnedDrawer);
				}
				// Rebuilds the options menu on each open and close, so the activity can change its
				// menu to match the drawer state.
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView,float slideOffSet)
			{
				super.onDrawerSlide(drawerView, slideOffSet);

			}
		};
		if(!mUserLearnedDrawer&&!mFromSavedInstanceState)
		{

		}
		// Without this listener the toggle would get no open, close or slide events and its
		// callbacks would never run.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.post(new Runnable() {

			@Override
			public void run()
			{
				// Posted to run after the layout pass, so the icon matches whether the drawer is
				// already open.
				mDrawerToggle.syncState();
			}
		});
	}
	public void fillDrawerData(int position)
	{
		// Positions follow the rows built by getData for the same role, so a case can mean
		// different screens; position 3 is NFC for the first group and settings for the second.
		switch (position)
		{
			case 1:
				fragment= new InboxFragment();
				break;
			case 2:
				// Both role groups get the task list at position 2; a role in neither group leaves
				// fragment null.
				if(preferencesUtil.GetPreferences("ROLE").equals("4") ||
						preferencesUtil.GetPreferences("ROLE").equals("3") ||
						preferencesUtil.GetPreferences("ROLE").equals("1")) {
					fragment = new TaskListFragment();
				}
				else if(preferencesUtil.GetPreferences("ROLE").equals("7") || preferencesUtil.GetPreferences("ROLE").equals("5") || preferencesUtil.GetPreferences("ROLE").equals("2"))
				{
					fragment = new TaskListFragment();
				}
				break;
			case 3:
				if(preferencesUtil.GetPreferences("ROLE").equals("4") ||
						preferencesUtil.GetPreferences("ROLE").equals("3") ||
						preferencesUtil.GetPreferences("ROLE").equals("1")) {
					fragment = new ManageNFCFragment();
				}
				else if(preferencesUtil.GetPreferences("ROLE").equals("7") || preferencesUtil.GetPreferences("ROLE").equals("5") || preferencesUtil.GetPreferences("ROLE").equals("2"))
				{
					fragment = new ProfileSettingFragment();
				}
				break;
			case 4:
				if(preferencesUtil.GetPreferences("ROLE").equals("4") ||
						preferencesUtil.GetPreferences("ROLE").equals("3") ||
						preferencesUtil.GetPreferences("ROLE").equals("1")) {
					fragment = new ManageDeviceFragment();
				}
				else if(preferencesUtil.GetPreferences("ROLE").equals("7") || preferencesUtil.GetPreferences("ROLE").equals("5") || preferencesUtil.GetPreferences("ROLE").equals("2"))
				{
					// Offline, sign-out only shows a toast and changes no saved state.
					if(ViewUtil.isNetworkConnected(getActivity()))
					{
						// A fingerprint login does not call the server; it marks IsLogout, clears
						// IsLogin, stops the location service and hands over to the fingerprint
						// lock screen.
						if (preferencesUtil.GetPrefBooleanFinger("IsFingerlogin"))
						{
							preferencesUtil.SavePreferencesFinger("IsLogout", "true");
							preferencesUtil.SavePrefBoolean("IsLogin", false);
							Intent intent = new Intent(getActivity(), MyGeoService.class);
							getActivity().stopService(intent);
							Intent i = new Intent(getActivity(), FingerLock.class);
							startActivity(i);
							getActivity().finish();
						}
						else
						{
							// IsLogin is cleared before the server call, so it stays false even if
							// the logout request fails.
							preferencesUtil.SavePrefBoolean("IsLogin", false);
							logOut();
						}
					}
					else
					{
						Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 5:
				if(preferencesUtil.GetPreferences("ROLE").equals("4") ||
						preferencesUtil.GetPreferences("ROLE").equals("3") ||
						preferencesUtil.GetPreferences("ROLE").equals("1")) {
					fragment = new ProfileSettingFragment();
				}
				break;
			case 6:
				// Position 6 signs out only for the six-row group, with the same steps as position
				// 4 for the other group.
				if(preferencesUtil.GetPreferences("ROLE").equals("4") ||
						preferencesUtil.GetPreferences("ROLE").equals("3") ||
						preferencesUtil.GetPreferences("ROLE").equals("1")) {
					if(ViewUtil.isNetworkConnected(getActivity()))
					{
						if (preferencesUtil.GetPrefBooleanFinger("IsFingerlogin"))
						{
							preferencesUtil.SavePreferencesFinger("IsLogout", "true");
							preferencesUtil.SavePrefBoolean("IsLogin", false);
							Intent intent = new Intent(getActivity(), MyGeoService.class);
							getActivity().stopService(intent);
							Intent i = new Intent(getActivity(), FingerLock.class);
							startActivity(i);
							getActivity().finish();
						}
						else
						{
							preferencesUtil.SavePrefBoolean("IsLogin", false);
							logOut();
						}
					}
					else
					{
						Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;


		}
	}



    @Override
	public void onDestroy(){
		super.onDestroy();

	}

	@Override
	public void onResume(){
		super.onResume();

	}


	public void logOut() {
		// The reply can arrive after this fragment has left its activity, so the sign-out steps
		// use the application context.
		final Context context = getActivity().getApplicationContext();
		String accessToken = preferencesUtil.GetPreferences("ACCESS_TOKEN");
		// The raw cast lets a Callback<Object> serve a Call<Void>; type erasure makes the two the
		// same type at run time.
		Call<Void> call = mAPIService.logout(accessToken);
		call.enqueue((Callback<Void>) (Callback) new Callback<Object>() {
			@Override
			public void onResponse(Call<Object> call, Response<Object> response) {
				// onResponse runs for any HTTP status, so the local sign-out below also happens on
				// an error reply.
				Log.e("LogOut Response", " : " + response.body());
				Log.e("LogOut Response", " : " + response.code());
				Log.e("LogOut Response", "onFailure call.request().url() : " + call.request().url());
				// The location service stops for every role, as it does on a fingerprint sign-out.
				Intent intent = new Intent(context, MyGeoService.class);
				context.stopService(intent);
				preferencesUtil.SavePreferences("IS_LOGIN", "false");
				// The login screen opens only while the fragment is still attached; the preference
				// and database clearing after it runs either way.
				if (NavigationDrawerFragment.this.isAdded()) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
					getActivity().finish();
				}
				preferencesUtil.removeAllPreferences();
				if (db != null) {
					// db is created in onCreate, so it is null only if the reply arrives for a
					// fragment that never ran onCreate.
					db.clearDataBase(context);
				}
				Toast.makeText(context, "Logout Successfully", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(Call<Object> call, Throwable t) {
				// A network failure only logs; no local data is cleared and no screen changes,
				// though IsLogin was already set false before the call.
				t.printStackTrace();
				Log.e("log_tag","LogOut onFailure call.request().url() : "+call.request().url());
				Log.e("log_tag","LogOut onFailure : "+t.getLocalizedMessage()+t.getMessage());
			}
		});
	}
}
