/*
 * Sets up process-wide services when the application starts and exposes them through static
 * accessors. onCreate stores the base context, builds the DataHelper and Api, switches the locale
 * to Arabic, overrides the SERIF font and finally initializes the analytics tracker. The static
 * fields filled there are read by getDB, getAPI, setLanguage, getAppVersion, isOnline() and the
 * ga* methods, so those need onCreate to have run. Analytics hits are built as maps of parameter
 * keys (&t hit type, &cd screen name, &ec, &ea and &el for event category, action and label) and
 * sent through the single Tracker. Small helpers cover RTL layout, logging under the "Watch" tag,
 * version strings and connectivity.
 */
package com.jalrerix.watch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;
import com.jalrerix.watch.utils.Api;
import com.jalrerix.watch.utils.DataHelper;
import com.jalrerix.watch.utils.TypefaceUtil;

import java.util.HashMap;
import java.util.Locale;

public class MyApp extends Application {

	/**
	 * This property id for analytics service.
	 */
	private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";

	/** Tracking values. */
	private static final int GA_DISPATCH_PERIOD = 30;
	/**
	 * False, so hits are really sent rather than only processed locally.
	 */
	private static final boolean GA_IS_DRY_RUN = false;
	private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;

	/**
	 * The only preference key the tracking listener reacts to.
	 */
	private static final String TRACKING_PREF_KEY = "trackingPreference";

	private static GoogleAnalytics mGa;
	private static Tracker mTracker;

	private static Api api;

	private static Context context;
	private static DataHelper db;

	/**
	 * Set by settingsChanged and read by settingsIsChanged; nothing in this class sets it back to
	 * false.
	 */
	private static boolean SettingsChanges = false;

	/** SharedPreferences holds its listeners weakly, so this keeps the tracking one alive. */
	private static SharedPreferences.OnSharedPreferenceChangeListener trackingListener;

	/**
	 * Initializes the tracker.
	 */
	private void initializeGa() {
		mGa = GoogleAnalytics.getInstance(this);
		// The ga* methods dereference mTracker without a null check, so they must not run before
		// initializeGa.
		mTracker = mGa.getTracker(GA_PROPERTY_ID);

		// Set dispatch period.
		GAServiceManager.getInstance().setLocalDispatchPeriod(
				GA_DISPATCH_PERIOD);

		// Set dryRun flag.
		mGa.setDryRun(GA_IS_DRY_RUN);

		// Set Logger verbosity.
		mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

		// Set the opt out flag when user updates a tracking preference.
		SharedPreferences userPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		userPrefs
				.registerOnSharedPreferenceChangeListener(trackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						// The opt-out flag follows the stored boolean; if the key is missing,
						// getBoolean returns false and tracking stays on.
						if (key.equals(TRACKING_PREF_KEY)) {
							GoogleAnalytics
									.getInstance(getApplicationContext())
									.setAppOptOut(
											sharedPreferences.getBoolean(key,
													false));
						}
					}
				});
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Shared by setLanguage, setAppTheme, getAppVersion, isOnline() and isEmulator.
		context = getBaseContext();

		db = new DataHelper(context);
		api = new Api(context);
		// Change Default language according to your choice
		// Languages
		// en > English
		// ar > Arabic

		setLanguage("ar");

		TypefaceUtil.overrideFont(getApplicationContext(), "SERIF",
				"FrutigerLTArabic-55Roman.ttf");

		MyApp.LogInfo("Watch v" + getAppVersion());
		MyApp.LogInfo("Developed By A.Developer<developer@mail.example> 2015");

		// Analytics starts last, after the locale, font and log lines.
		initializeGa();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public static void setLanguage(String lang) {
		Locale locale = new Locale(lang);
		// Both the JVM default locale and the stored context's resources switch, so strings loaded
		// afterwards come from the chosen language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());

	}

	public static void setAppTheme(int resid) {
		context.setTheme(resid);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void forceRTLIfSupported(Activity act) {

		// Below API 17 the call is skipped and the layout direction is left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			act.getWindow().getDecorView()
					.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}

	}

	@SuppressLint("NewApi")
	public static boolean isRTL(Activity act) {

		// Below API 17 isRTL reports false whatever the locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			Configuration config = act.getResources().getConfiguration();

			if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
				return true;
			else
				return false;
		}
		return false;
	}

	public static void LogInfo(String msg) {

		Log.i("Watch", msg);
	}

	public static void LogDebug(String msg) {

		Log.d("Watch", msg);
	}

	public static void LogError(String msg) {

		Log.e("Watch", msg);
	}

	public static Tracker getGaTracker() {
		return mTracker;
	}

	/** Get the Ga Instance. */
	public static GoogleAnalytics getGaInstance() {
		return mGa;
	}

	public static void gaSendScreenName(String name) {

		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		// The screen name travels in this hit only, as an appview hit with &cd.
		hitParameters.put("&cd", name);
		mTracker.send(hitParameters);
	}

	public static void gaSendClearScreen() {
		// Clears a screen name stored on the tracker itself; it sends no hit.
		mTracker.set("&cd", null);
	}

	public static void gaSendEvent(String category, String action, String name) {

		HashMap<String, String> hitParameters = new HashMap<String, String>();

		hitParameters.put("&t", "event");
		hitParameters.put("&ec", category);
		hitParameters.put("&ea", action);
		hitParameters.put("&el", name);
		// The event value key is present but null, so no numeric value is given.
		hitParameters.put("&ev", null);

		mTracker.send(hitParameters);
	}

	public static void gaSendTouchEvent(String category, String name) {

		HashMap<String, String> hitParameters = new HashMap<String, String>();

		hitParameters.put("&t", "event");
		hitParameters.put("&ec", category);
		// The action is fixed to "button_press"; only the category and label vary.
		hitParameters.put("&ea", "button_press");
		hitParameters.put("&el", name);
		hitParameters.put("&ev", null);

		mTracker.send(hitParameters);

	}

	public static DataHelper getDB() {
		return db;
	}

	public static Api getAPI() {
		return api;
	}

	public static void settingsChanged() {
		SettingsChanges = true;
	}

	public static boolean settingsIsChanged() {

		return SettingsChanges;
	}

	public static String getAppVersion() {
		// Returned unchanged when the package lookup throws NameNotFoundException.
		String ver = "2.0.0";
		try {
			ver = context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}

	public static String getSysVersion() {

		return android.os.Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {

		// Spaces become %20, so a model "Nexus 5" yields "Nexus%205".
		return android.os.Build.MODEL.replace(" ", "%20");
	}

	public static String getAppUserAgent() {

		// For example, version 2.0.0 on Android 4.4 gives "Watch/2.0.0 Android/4.4".
		return "Watch/" + getAppVersion()
				+ " Android/" + android.os.Build.VERSION.RELEASE;
	}

	public static boolean isOnline() {

		return isOnline(MyApp.context);

	}

	public static boolean isOnline(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// No active network makes netInfo null, and the method returns false.
		return (netInfo != null && netInfo.isConnected());
	}

	public static boolean isEmulator() {

		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// A device that reports no sensors of any type counts as an emulator.
		return sensorManager.getSensorList(Sensor.TYPE_ALL).isEmpty();
	}

}
