package com.ralrenia;

import android.app.Application;
import android.provider.Settings;

import com.ralrenia.models.SiteGeoModel;
import com.ralrenia.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Application object: holds the values the screens hand to each other (chosen sites, the last
 * location, the device site's geofence points and the last signature).
 */
public class AppController extends Application {

    private static AppController mInstance;
    public static String signature = "";

    public List<SiteGeoModel> geoList = new ArrayList<>();
    public String attachReportSiteId = "";
    public String attachNFCSiteId = "";
    public String attachDeviceSiteId = "";
    public String attachDeviceSiteName = "";
    public double lat;
    public double lon;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * This device's id as the backend knows it: the Android id turned into a code such as
     * "ABCD-1234".
     */
    public String getLimitDeviceId() {
        return ViewUtil.generateLimitHash(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
