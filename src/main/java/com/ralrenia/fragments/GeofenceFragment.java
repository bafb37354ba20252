/*
 * Shows a geofence screen whose site field is filled from the site name stored in preferences and
 * then locked, so the user sees the current site but cannot pick another.
 */
package com.ralrenia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.ralrenia.R;
import com.ralrenia.models.SiteModel;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

public class GeofenceFragment extends Fragment {
    AutoCompleteTextView sitesAutoComplete;
    View rootView;
    private PreferenceUtil preferencesUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuse the view if it was already inflated.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_geofence, container, false);

        // Because of the early return above, title and drawer are set only on the first inflation,
        // not when the cached view is returned again.
        ViewUtil.setTitle(getActivity(), "Geofence");
        ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
        preferencesUtil = new PreferenceUtil(getActivity().getApplicationContext());

        sitesAutoComplete = (AutoCompleteTextView) rootView.findViewById(R.id.sitesAutoComplete);
        setSiteList();
        return rootView;
    }

    public void setSiteList() {
        SiteModel siteModel = new SiteModel();
        // If ROLL5_SITE_ID is not a decimal integer, parseInt throws NumberFormatException and
        // view creation fails.
        siteModel.setId(Integer.parseInt(preferencesUtil.GetPreferences("ROLL5_SITE_ID")));
        siteModel.setName(preferencesUtil.GetPreferences("ROLL5_SITE_NAME"));
        sitesAutoComplete.setText(siteModel.getName());
        sitesAutoComplete.setEnabled(false);
    }
}
