/*
 * These Robolectric tests run the Watch activity against the channel server started before each
 * test. They check what start-up leaves in place (MyApp's singletons, the locale, the closed
 * drawer, category -1 and its grid). They check that home toggles the drawer and that each drawer
 * button shows its category. They check that refresh is hidden while the drawer is open and
 * reloads category -1 over what was stored. Drawer moves are animated, so each one is followed by
 * drawFor. Grid loads finish on other threads, so they are awaited with waitUntil.
 */
package com.jalrerix.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrerix.watch.utils.Ch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/**
	 * Pending transactions are flushed first so that a switch just made is seen. The id is then
	 * read from the arguments of the fragment in R.id.container, and an empty container throws
	 * NullPointerException.
	 */
	private static int shownCategory(Watch watch) {
		watch.getFragmentManager().executePendingTransactions();
		return watch.getFragmentManager().findFragmentById(R.id.container).getArguments()
				.getInt(CategoryFragment.ARG_CATEGORY_ID);
	}

	@Test
	public void startSetsUpTheAppAndShowsTheDefaultCategory() throws Exception {
		Watch watch = Robolectric.buildActivity(Watch.class).setup().get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
		assertNotNull(MyApp.getDB());
		assertNotNull(MyApp.getAPI());
		assertNotNull(MyApp.getGaTracker());
		assertEquals("ar", Locale.getDefault().getLanguage());
		assertNotSame(Typeface.create("serif", Typeface.NORMAL), Typeface.SERIF);
		assertFalse(Watch.mDrawerLayout.isDrawerOpen(Watch.mDrawerMenu));
		// -1 is the category that the main button maps to in the table below.
		assertEquals(-1, shownCategory(watch));
		final GridView grid = (GridView) watch.findViewById(R.id.gridView1);
		TestSupport.waitUntil(() -> grid.getAdapter() != null);
		// For id -1 the server returns every channel, so 5 is the same count that the refresh test
		// expects from it.
		assertEquals(5, grid.getAdapter().getCount());
	}

	@Test
	public void homeTogglesTheDrawerAndEachButtonShowsItsCategory() throws Exception {
		Watch watch = Robolectric.buildActivity(Watch.class).setup().get();
		RoboMenuItem home = new RoboMenuItem(android.R.id.home);

		watch.onOptionsItemSelected(home);
		// drawFor runs the drawer animation. isDrawerOpen is only checked after that, because
		// before the animation runs it would still give the old state.
		TestSupport.drawFor(watch, 1000);
		assertTrue(Watch.mDrawerLayout.isDrawerOpen(Watch.mDrawerMenu));
		watch.onOptionsItemSelected(home);
		TestSupport.drawFor(watch, 1000);
		assertFalse(Watch.mDrawerLayout.isDrawerOpen(Watch.mDrawerMenu));

		// tag -> category: 0 is the main button, 16 the favourites
		int[][] expected = { { 0, -1 }, { 1, 0 }, { 2, 1 }, { 3, 2 }, { 4, 3 }, { 5, 4 },
				{ 6, 7 }, { 7, 5 }, { 16, 16 } };
		ViewGroup menu = (ViewGroup) Watch.mDrawerMenu;
		// There must be exactly one child per row, so a child added to the drawer also needs a row
		// here.
		assertEquals(expected.length, menu.getChildCount());
		for (int[] pair : expected) {
			// The drawer is opened before each click, as a user would, and must be closed again
			// once the click has been handled.
			watch.onOptionsItemSelected(home);
			TestSupport.drawFor(watch, 1000);
			// View tags are strings here, so the int is turned into its decimal text.
			menu.findViewWithTag(String.valueOf(pair[0])).performClick();
			TestSupport.drawFor(watch, 1000);
			final View loading = watch.findViewById(R.id.loadingLayout);
			assertFalse(Watch.mDrawerLayout.isDrawerOpen(Watch.mDrawerMenu));
			assertEquals("tag " + pair[0], pair[1], shownCategory(watch));
			// Waiting for the loading layout to hide keeps the next click from overlapping this
			// load.
			TestSupport.waitUntil(() -> loading.getVisibility() == View.GONE);
		}
	}

	@Test
	public void refreshIsHiddenWithTheDrawerOpenAndReloadsFromTheServer() throws Exception {
		// One stored item under -1, with a title the server lacks, lets the test tell a stored
		// load from a server load.
		Ch stale = new Ch();
		stale.id = 99;
		stale.title = "Stale";
		ArrayList<Ch> stored = new ArrayList<Ch>();
		stored.add(stale);
		// This is saved before the activity is built so that its first load finds the stored list.
		MyApp.getDB().saveCategory(-1, stored);
		Watch watch = Robolectric.buildActivity(Watch.class).setup().get();
		final GridView grid = (GridView) watch.findViewById(R.id.gridView1);
		TestSupport.waitUntil(() -> grid.getAdapter() != null);
		assertEquals("Stale", ((Ch) grid.getAdapter().getItem(0)).title);

		Watch.mDrawerLayout.openDrawer(Watch.mDrawerMenu);
		TestSupport.drawFor(watch, 1000);
		// Invalidating and then idling makes the menu be prepared again, so visibility follows the
		// drawer's current state.
		watch.invalidateOptionsMenu();
		TestSupport.idleFor(100);
		assertFalse(shadowOf(watch).getOptionsMenu().findItem(R.id.menu_refresh).isVisible());
		Watch.mDrawerLayout.closeDrawer(Watch.mDrawerMenu);
		TestSupport.drawFor(watch, 1000);
		watch.invalidateOptionsMenu();
		TestSupport.idleFor(100);
		assertTrue(shadowOf(watch).getOptionsMenu().findItem(R.id.menu_refresh).isVisible());

		shadowOf(watch).clickMenuItem(R.id.menu_refresh);
		// The reload replaces the single stored item with the server's five.
		TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 5);
		assertEquals("News One", ((Ch) grid.getAdapter().getItem(0)).title);
		// The reload is also written back, so the store now holds the five server items and not
		// the stale one.
		assertEquals(5, MyApp.getDB().getCategory(-1).size());
	}
}
