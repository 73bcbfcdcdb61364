/*
 * Checks what the app writes under the GAV3 log tag. It expects a screen hit when Watch first
 * shows the grid, a hit for the refresh menu item, and nothing while trackingPreference is true.
 * hits drains the log after each step, so every assertion sees only what the last step wrote.
 */
package com.jalrerix.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private static List<String> hits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV3"))
			hits.add(item.msg);
		// Clearing makes the counts per step; without it, later asserts would also see earlier
		// hits.
		ShadowLog.clear();
		return hits;
	}

	private static void setTracking(boolean optOut) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("trackingPreference", optOut).commit();
	}

	/** Refreshes and waits for the load, so that none is left running for the next test. */
	private static void refresh(Watch watch) throws InterruptedException {
		shadowOf(watch).clickMenuItem(R.id.menu_refresh);
		final View loading = watch.findViewById(R.id.loadingLayout);
		// The loading layout going GONE marks the end of the load.
		TestSupport.waitUntil(() -> loading.getVisibility() == View.GONE);
	}

	@Test
	public void screensAndClicksGoToTheTrackerUnlessOptedOut() throws Exception {
		TestSupport.startServer();
		Watch watch = Robolectric.buildActivity(Watch.class).setup().get();
		TestSupport.waitUntil(() -> ((GridView) watch.findViewById(R.id.gridView1)).getAdapter() != null);
		assertTrue(hits().toString().contains("&cd=Category Screen"));

		refresh(watch);
		String hit = hits().toString();
		assertTrue(hit, hit.contains("&ea=Click") && hit.contains("&ec=UX") && hit.contains("&el=Refresh"));

		setTracking(true);
		try {
			refresh(watch);
			assertEquals(new ArrayList<String>(), hits());
		} finally {
			// Restored in finally, so a failed assertion does not leave tracking off for later
			// tests.
			setTracking(false);
		}
		refresh(watch);
		assertEquals(1, hits().size());
	}
}
