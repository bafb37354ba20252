/*
 * Builds a profile settings screen that shows the stored first name, last name and payroll number,
 * opens the change-password screen when its field is tapped, and switches a fingerprint-login flag
 * on or off. onCreateView inflates the layout and then calls setView, setWidget and setClick in
 * that order, because the later two use the views that setView binds. It then reads the saved
 * "IsFingerlogin" value to set the check image, the label and isFingerLogin. The tap handler keeps
 * the field and the saved value in step, and the fingerprint row is shown only on devices that can
 * scan a finger.
 */
package com.ralrenia.fragments;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrenia.R;
import com.ralrenia.utils.PreferenceUtil;
import com.ralrenia.utils.ViewUtil;

public class ProfileSettingFragment extends Fragment {
    EditText changePassword, fNameEditText, lNameEditText, payRollNumEditText;
    PreferenceUtil preferenceUtil;
    /**
     * Holds the same value as the saved "IsFingerlogin" preference; onCreateView sets it and each
     * tap on the row flips it.
     */
    boolean isFingerLogin = false;
    RelativeLayout fingerRL;
    ImageView fingerIV;
    TextView fingerTV;
    LinearLayout loginSettingLL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_setting, container, false);
        ViewUtil.setTitle(getActivity(), getString(R.string.drawer_profile_settings));
        ViewUtil.setNormalDrawer(getActivity(), getActivity().getSupportFragmentManager());
        // Must exist before setWidget and the flag check below, both of which read from it.
        preferenceUtil = new PreferenceUtil(getActivity());

        setView(view);
        setWidget();
        setClick();

        // The saved value decides the starting state, so the row opens as the user last left it;
        // the click handler makes the same image, label and field changes.
        if (preferenceUtil.GetPrefBooleanFinger("IsFingerlogin")) {
            fingerIV.setImageResource(R.drawable.checked);
            fingerTV.setText("Fingerlock enabled");
            isFingerLogin = true;
        } else {
            fingerIV.setImageResource(R.drawable.unchecked);
            fingerTV.setText("Fingerlock disabled");
            isFingerLogin = false;
        }
        return view;
    }

    private void setClick() {
        // The screen opens once per tap, on its up event. Returning false leaves the touch event
        // for the EditText to handle as usual.
        changePassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ViewUtil.replaceFragment(getActivity(), new ChangePasswordFragment());
                return false;
            }
        });
        // Each click flips between the two states and saves the new value at once, so it outlasts
        // this screen.
        fingerRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFingerLogin) {
                    fingerIV.setImageResource(R.drawable.unchecked);
                    preferenceUtil.SavePrefBooleanFinger("IsFingerlogin", false);
                    fingerTV.setText("Fingerlock disabled");
                    isFingerLogin = false;
                } else {
                    fingerIV.setImageResource(R.drawable.checked);
                    preferenceUtil.SavePrefBooleanFinger("IsFingerlogin", true);
                    fingerTV.setText("Fingerlock enabled");
                    isFingerLogin = true;
                }

            }
        });
    }

    private void setWidget() {
        fNameEditText.setText(preferenceUtil.GetPreferences("FNAME"));
        lNameEditText.setText(preferenceUtil.GetPreferences("LNAME"));
        payRollNumEditText.setText(preferenceUtil.GetPreferences("PAYROLL_NO"));
    }

    /**
     * Binds every view field and decides whether the login-setting block is visible; it must run
     * before anything touches these fields.
     */
    private void setView(View v) {
        changePassword = (EditText) v.findViewById(R.id.changePasswordET);
        fNameEditText = (EditText) v.findViewById(R.id.fNameEditText);
        lNameEditText = (EditText) v.findViewById(R.id.lNameEditText);
        payRollNumEditText = (EditText) v.findViewById(R.id.payRollNumEditText);
        fingerRL = (RelativeLayout) v.findViewById(R.id.fingerRL);
        fingerIV = (ImageView) v.findViewById(R.id.fingerIV);
        fingerTV = (TextView) v.findViewById(R.id.fingerTV);
        loginSettingLL = (LinearLayout) v.findViewById(R.id.loginSettingLL);
        // The fingerprint API needs Android M (API 23), so older devices always hide the block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loginSettingLL.setVisibility(View.VISIBLE);
            String mStatus = checkForFingerScanner();
            // Only "NoFinger" hides the block; "FingerNotRegistered" still shows it, so the flag
            // can be turned on before a finger is enrolled.
            if (mStatus.equalsIgnoreCase("NoFinger")) {
                loginSettingLL.setVisibility(View.GONE);
            } else
                loginSettingLL.setVisibility(View.VISIBLE);
        } else {
            loginSettingLL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns "NoFinger" when the manager is null or there is no sensor, "FingerNotRegistered"
     * when a sensor exists but has no enrolled prints, and "CheckFinger" otherwise.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private String checkForFingerScanner() {
        FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager != null) {
            if (!fingerprintManager.isHardwareDetected())
                return "NoFinger";
            else if (!fingerprintManager.hasEnrolledFingerprints())
                return "FingerNotRegistered";
            else
                return "CheckFinger";
        }
        return "NoFinger";
    }

}
