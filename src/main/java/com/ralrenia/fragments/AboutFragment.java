/*
 * Shows the About screen, setting its title and drawer and filling a label with the installed
 * app's version name.
 */
package com.ralrenia.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrenia.R;
import com.ralrenia.utils.ViewUtil;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        ViewUtil.setTitle(getActivity(), getString(R.string.drawer_about));
        ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
        TextView tv = (TextView) rootView.findViewById(R.id.version);
        try {
            // Looks up the app's own package; if this throws, the label keeps whatever text the
            // layout gives it.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // For versionName 1.4 the label reads App Version 1.4.
            String version = "App Version " + pInfo.versionName;
            tv.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return rootView;
    }

}
