/*
 * Stand-in for Google Analytics v3's Logger: writes to the Android log at or above its level.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {

	public enum LogLevel {
		VERBOSE, INFO, WARNING, ERROR
	}

	private static final String TAG = "GAV3";

	private LogLevel level = LogLevel.WARNING;

	public void setLogLevel(LogLevel level) {
		this.level = level;
	}

	void info(String msg) {
		if (level.compareTo(LogLevel.INFO) <= 0)
			Log.i(TAG, msg);
	}
}
