/*
 * Stand-in for Google Analytics v3's GAServiceManager. Hits are logged as they are sent, so there
 * is nothing to dispatch.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}

	/**
	 * Ignored here; the real one sets how often queued hits are sent.
	 */
	public void setLocalDispatchPeriod(int seconds) {
	}
}
