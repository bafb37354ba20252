/*
 * Static helpers for an Android app: a network check, toolbar title and drawer/back-button setup,
 * fragment replacement with back stack, a time picker that fills a TextView, media path and video
 * thumbnail lookup, SHA-256 hex and a short letter-number hash, and two point-in-polygon tests.
 * The drawer helpers expect the activity layout to hold the toolbar, drawer layout and navigation
 * drawer fragment. Both polygon tests read their vertices, in list order, from the geo list held
 * by AppController.
 */
package com.ralrenia.utils;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrenia.AppController;
import com.ralrenia.R;
import com.ralrenia.fragments.NavigationDrawerFragment;
import com.ralrenia.models.SiteGeoModel;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

public class ViewUtil {

	/**
	 * Reports true whenever an active network exists at all; it does not check whether that
	 * network has finished connecting.
	 */
	public static boolean isNetworkConnected(Context ctx){
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;
		NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (currentNetworkInfo != null) {
			connected =true;

		} else {
			connected =false;
		}
		return connected;

	}

	public static void setTitle(Activity act,String title){
		// Nothing changes unless the layout has a toolbar, and a null or empty title leaves the
		// previous title text in place.
		if(act.findViewById(R.id.toolbar)!=null){
			TextView pageTitle =(TextView) act.findViewById(R.id.pageTitle);

			if(pageTitle!=null){
				if(title!=null&&title.length()>0){
					pageTitle.setText(title);
				}
			}

		}
	}
	/**
	 * Restores the hamburger drawer mode that setBackDrawer replaces: the toolbar is shown again
	 * and the drawer fragment is re-bound to the drawer layout and toolbar.
	 */
	public  static void setNormalDrawer(Activity act,FragmentManager manager){
		Toolbar toolbar = (Toolbar) act.findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		final NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) manager.findFragmentById(R.id.fragment_navigation_drawer);
		navigationDrawerFragment.setUp(R.id.fragment_navigation_drawer,
				(DrawerLayout) act.findViewById(R.id.drawer_layout), toolbar,act);
		navigationDrawerFragment.showDrawer();
	}



	/**
	 * type picks the toolbar icons: 1 shows the attachment icon and leaves the delete icon as it
	 * was, 2 hides attachment and shows delete, and any other value hides both.
	 */
	public  static void setBackDrawer(Activity act, final FragmentManager manager, int type){
		Toolbar toolbar = (Toolbar) act.findViewById(R.id.toolbar);
		ImageView addAttachIV=(ImageView)toolbar.findViewById(R.id.attachmentIv);
		ImageView deleteIV=(ImageView)toolbar.findViewById(R.id.delIv);


		toolbar.setVisibility(View.VISIBLE);
		final NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) manager.findFragmentById(R.id.fragment_navigation_drawer);
		navigationDrawerFragment.hideDrawer();
		toolbar.setNavigationIcon(R.drawable.icon_back);
		toolbar.setLogo(null);
		toolbar.clearAnimation();
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back icon pops the fragment back stack instead of opening the drawer.
				manager.popBackStack();
			}
		});
		if(type==1){addAttachIV.setVisibility(View.VISIBLE);}else if(type==2){addAttachIV.setVisibility(View.GONE);deleteIV.setVisibility(View.VISIBLE);}else{addAttachIV.setVisibility(View.GONE);deleteIV.setVisibility(View.GONE);}
	}

	/**
	 * Builds one letter per 16 hex digits of the SHA-256, so a 64-digit digest gives four letters,
	 * then appends the string hash reduced to 0..9999, giving a form like four letters, a dash and
	 * up to four digits.
	 */
	public static String  generateLimitHash(String domain ) {
		String uniqueHash = "";
		// A null domain becomes the text "null", so hashCode and hashing below have input to work
		// on.
		domain = String.valueOf(domain);
		int stringHashCode = domain.hashCode();
		stringHashCode = Math.abs(stringHashCode % 10000);

		String sha256 = generateSHA256(domain);

		String alphabets = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i = 0; i < sha256.length() / 16; i++) { // every 16 chracter of
															// sha256 index we
															// will use to
															// create alphabet
															// hash
			int index = Math.abs(sha256.substring(i * 16, (i + 1) * 16).hashCode());
			index = index % 26;
			uniqueHash += alphabets.charAt(index);
		}
		String pinHash = uniqueHash + "-" + stringHashCode;
		return pinHash;
	}


	public static String generateSHA256(String s) {
		return generateHash(s, "SHA-256");
	}


	/**
	 * Returns the lowercase hex digest, or the unchanged input if the algorithm or encoding is
	 * unavailable.
	 */
	private static String generateHash(String s, String algorithmStr) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance(algorithmStr);//"SHA-1" "SHA-256"
			algorithm.update(String.valueOf(s).getBytes("UTF-8"));
			byte messageDigest[] = algorithm.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte
				// 0x0a gives 266, "10a", then "0a".
				hexString.append(Integer.toString((aMessageDigest & 0xff) + 0x100, 16).substring(1));
			}
			s = hexString.toString();
		} catch (Exception e) {
		}
		return s;
	}
	/**
	 * @return path
	 */
	public static String getPath(Activity activity, Uri contentUri) {
		// The projection asks only for the DATA column, which holds the file path for the content
		// URI.
		String[] proj = {MediaStore.Images.Media.DATA};
		// managedQuery ties the cursor's lifecycle to the activity, so it is not closed here.
		Cursor cursor = activity.managedQuery(contentUri, proj, null, null,
				null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row's path is read; with no row there is no path.
			if (!cursor.moveToFirst()) return null;
			return cursor.getString(column_index);
		} else {
			return null;
		}
	}

	public static Bitmap createThumbnailFromPath(String filePath) {
		// Grabs a frame of the video at the path; the result is null if no frame can be decoded.
		return ThumbnailUtils.createVideoThumbnail(filePath,
				MediaStore.Images.Thumbnails.MINI_KIND);
	}
	public static void getTime( Context ctx,final TextView timeView)
	{
		// The dialog opens on the current time of day.
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// Launch Time Picker Dialog
		TimePickerDialog timePickerDialog = new TimePickerDialog(ctx,
				new TimePickerDialog.OnTimeSetListener() {

					// The picker shows a 12-hour clock, but hourOfDay is 0..23. Both fields are
					// zero-padded, so 09:05 is shown as "09:05".
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
										  int minute) {
						// Display Selected time in textbox

							timeView.setText(String.format("%02d:%02d", hourOfDay, minute));


					}
				}, hour, minute, false);
		timePickerDialog.setTitle("Select Time");
		timePickerDialog.show();

	}

	public static  void replaceFragment(FragmentActivity activity,Fragment fragment){
		// The class name serves as both fragment tag and back stack name; since it is never null,
		// each replacement is added to the back stack.
		String	backStateName = fragment.getClass().getName();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, fragment,backStateName);
		if (backStateName != null) {
			transaction.addToBackStack(backStateName);
		}
		// Unlike commit, this does not throw when called after the activity saved its state, but
		// the change may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}
	/**
	 * Even-odd test: j trails i, so every edge including last-to-first is visited, and an empty
	 * list returns false. For a square with corners at lat and lon 0 and 2 and the point (1,1),
	 * only the lon-0 edge passes the filter, its crossing lon 0 is below 1, so result flips once
	 * to true.
	 */
	public static boolean checkIfLocationInPolygon(Location location){
		int i; int j;
		boolean result = false;
		List<SiteGeoModel> geoList = AppController.getInstance().geoList;
		double lat =location.getLatitude();
		double lng = location.getLongitude();
		for (i = 0, j = geoList.size()-1; i < geoList.size(); j = i++)
		{
			SiteGeoModel geoModelI = geoList.get(i);
			SiteGeoModel geoModelJ = geoList.get(j);
			// One endpoint strictly below lat and the other at or above it means a vertex exactly
			// on the ray is counted by only one of its two edges.
			if ( (geoModelI.getLat() < lat && geoModelJ.getLat() >= lat || geoModelJ.getLat() < lat && geoModelI.getLat() >= lat) &&
					(geoModelI.getLon() <= lng || geoModelJ.getLon() <= lng) )
				result ^= (geoModelI.getLon() + (lat - geoModelI.getLat()) / (geoModelJ.getLat() - geoModelI.getLat()) * (geoModelJ.getLon() - geoModelI.getLon()) < lng);

		}
		Log.e("GPSTRACKER","Contains "+result);
		return result;
	}
	public static boolean isPointInPolygon( Location location)
	{
		int i;
		List<SiteGeoModel> geoList = AppController.getInstance().geoList;

		int intersectCount = 0;
		// Only pairs i and i+1 are tested, so the edge from the last vertex back to the first
		// counts only if the list repeats the first vertex at its end.
		for (i = 0; i < geoList.size() - 1; i++)
		{
			SiteGeoModel geoModelI = geoList.get(i);
			SiteGeoModel geoModelJ = geoList.get(i + 1);
			if (rayCastIntersect(location, geoModelI.getLat(), geoModelI.getLon(),geoModelJ.getLat(),geoModelJ.getLon()))
			{
				intersectCount++;
			}
		}
		return ((intersectCount % 2) == 1); // odd = inside, even = outside;
	}

	/***
	 * This function is used to find whether or not a ray cast from the
	 * location crosses the segment between two vertices
	 *
	 * @param location point to test
	 * @param vertALat vertex A latitude
	 * @param vertALong vertex A longitude
	 * @param vertBLat vertex B latitude
	 * @param vertBLong vertex B longitude
	 * @return boolean intersecting or not
	 */
	private static boolean rayCastIntersect(Location location, double vertALat, double vertALong, double vertBLat, double vertBLong)
	{
		double aY = vertALat;
		double bY = vertBLat;
		double aX = vertALong;
		double bX = vertBLong;
		double pY = location.getLatitude();
		double pX = location.getLongitude();

		// The ray runs toward increasing longitude, so an edge is skipped when it lies wholly
		// above or below the point's latitude or has both ends west of it.
		if ((aY > pY && bY > pY) || (aY < pY && bY < pY) || (aX < pX && bX < pX))
		{
			return false; // a and b can't both be above or below pt.y, and a or b must be east of pt.x
		}

		if (aX == bX) return aX > pX; // a north-south edge has no slope
		double m = (aY - bY) / (aX - bX); // Rise over run
		double bee = (-aX) * m + aY; // y = mx + b
		// Solves the edge's line for the point's latitude; for a(0,0), b(2,2) and the point at lat
		// 1, lon 0.5, m is 1, bee is 0, x is 1, and 1 > 0.5 counts a crossing.
		double x = (pY - bee) / m; // algebra is neat!

		return x > pX;
	}


}
