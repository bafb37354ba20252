/*
 * Shows the fingerprint screen and waits for one recognised finger. On success it sets the same
 * two sign-in flags as a password login and opens MainActivity, so the next launch of
 * LoginActivity goes straight past both locks. The CancellationSignal created before authenticate
 * is shared with onDestroy, which cancels the listening when the screen closes.
 */
package com.ralrenia.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ralrenia.R;
import com.ralrenia.utils.PreferenceUtil;

/**
 * The local lock after a fingerprint sign-out: a recognised fingerprint signs the user in again
 * and opens MainActivity.
 */
public class FingerLock extends AppCompatActivity {

    PreferenceUtil preferenceUtil;
    CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_lock);
        preferenceUtil = new PreferenceUtil(this);
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // A device with no scanner gets a toast and the screen stays open with nothing listening;
        // cancellationSignal then stays null, which onDestroy checks for.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            Toast.makeText(this, "No fingerprint scanner found", Toast.LENGTH_SHORT).show();
            return;
        }
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                preferenceUtil.SavePrefBoolean("IsLogin", true);
                preferenceUtil.SavePreferencesFinger("IsLogout", "false");
                startActivity(new Intent(FingerLock.this, MainActivity.class));
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that is read but not matched ends nothing: the scan keeps listening, so
                // the user can simply try again.
                Toast.makeText(FingerLock.this, "Fingerprint not recognised, try again", Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }
}
