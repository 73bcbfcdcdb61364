/*
 * Starts the app the way a launcher would and prints what it shows, asserting nothing. It looks up
 * the launch intent from the package manager, builds that activity, waits for the grid's adapter,
 * and prints each channel with its kind.
 */
package com.jalrerix.watch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.jalrerix.watch.utils.Ch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, left out of the test command: serves the stub channels, launches the manifest's
 * launcher activity under Robolectric, with MyApp, and prints the channels it shows.
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		TestSupport.startServer();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launch intent, so this follows whichever
		// activity is the launcher.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

		final GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		TestSupport.waitUntil(() -> grid.getAdapter() != null);
		ListAdapter channels = grid.getAdapter();
		System.out.println(app.getClass().getSimpleName() + " started " + main.getSimpleName()
				+ ": " + channels.getCount() + " channels");
		for (int i = 0; i < channels.getCount(); i++) {
			Ch ch = (Ch) channels.getItem(i);
			// type 1 prints as radio; every other value prints as TV.
			System.out.println("  " + ch.title + (ch.type == 1 ? " (radio)" : " (TV)"));
		}
	}
}
