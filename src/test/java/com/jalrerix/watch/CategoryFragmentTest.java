/*
 * Drives Watch's channel grid under Robolectric against the local test server. setUp builds the
 * activity and waits until the grid has an adapter, and row lays the grid out so its child views
 * exist. Each test then checks rows, a failing reload, leaving during a load, and what taps and
 * long presses start. fragment finds the CategoryFragment in the container; its updateChannelsList
 * starts a load.
 */
package com.jalrerix.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalrerix.watch.utils.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

	private ActivityController<Watch> controller;
	private Watch watch;
	private GridView grid;
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(Watch.class).setup();
		watch = controller.get();
		grid = (GridView) watch.findViewById(R.id.gridView1);
		// The first category load runs in the background, so tests must wait before touching the
		// grid.
		TestSupport.waitUntil(() -> grid.getAdapter() != null);
	}

	private CategoryFragment fragment() {
		return (CategoryFragment) watch.getFragmentManager().findFragmentById(R.id.container);
	}

	private View row(int position) {
		// Grid children exist only after layout, so getChildAt could return null without drawing
		// first.
		TestSupport.drawFor(watch, 100);
		return grid.getChildAt(position);
	}

	@Test
	public void gridShowsEachChannelWithItsLogoAndKeepsItWhenALoadFails() throws Exception {
		assertEquals(View.GONE, watch.findViewById(R.id.loadingLayout).getVisibility());
		final View first = row(0);
		assertEquals("News One", ((TextView) first.findViewById(R.id.label)).getText().toString());
		TestSupport.waitUntil(() -> ((ImageView) first.findViewById(R.id.icon)).getDrawable() != null);
		BitmapDrawable logo = (BitmapDrawable) ((ImageView) first.findViewById(R.id.icon)).getDrawable();
		// 32 is the width of the logo the test server gives the first channel.
		assertEquals(32, logo.getBitmap().getWidth());

		ListAdapter before = grid.getAdapter();
		String server = Api.SERVER;
		Api.SERVER = "http://127.0.0.1:1/";
		try {
			// A reload with the server unreachable shows the spinner at once and hides it after
			// the failure.
			fragment().updateChannelsList(0, true);
			assertEquals(View.VISIBLE, watch.findViewById(R.id.loadingLayout).getVisibility());
			TestSupport.waitUntil(() -> watch.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		} finally {
			Api.SERVER = server;
		}
		// Same adapter and still five rows: a failed load keeps the old list rather than emptying
		// the grid.
		assertSame(before, grid.getAdapter());
		assertEquals(5, grid.getAdapter().getCount());
	}

	@Test
	public void leavingBeforeALoadEndsOnlyHidesTheSpinner() {
		// The paused executor holds the AsyncTask's background step until runAll, so the activity
		// can be destroyed while the load is pending.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		View loading = watch.findViewById(R.id.loadingLayout);
		fragment().updateChannelsList(0, true);
		controller.pause().stop().destroy();
		background.runAll();
		// Idling delivers onPostExecute after destroy; the test expects it to hide the spinner
		// without throwing.
		TestSupport.idleFor(0);
		assertEquals(View.GONE, loading.getVisibility());
	}

	@Test
	public void tapOnARadioChannelPlaysItInPlayerService() throws Exception {
		// Position 2 holds a radio channel, so the tap starts PlayerService rather than Show.
		grid.performItemClick(row(2), 2, grid.getItemIdAtPosition(2));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		assertEquals("action_play", started.getAction());
		assertEquals("Radio Sawt", started.getStringExtra("sound_name"));
		// Robolectric only records started services, so the intent is delivered to a built service
		// by hand.
		Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under id R.id.label; it starts with a single stop action and
		// gains a second action once playback begins.
		final Notification notification = shadowOf(nm).getNotification(R.id.label);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.drawable.ic_stop, notification.actions[0].getIcon().getResId());
		TestSupport.waitUntil(() -> PlayerService.isPlaying()
				&& shadowOf(nm).getNotification(R.id.label).actions.length == 2);
		assertEquals("Radio Sawt", PlayerService.getTrackName());
	}

	@Test
	public void tapOnATvChannelStopsTheRadioAndOpensShow() throws Exception {
		grid.performItemClick(row(0), 0, grid.getItemIdAtPosition(0));

		// A TV tap first stops PlayerService, then opens Show with the channel id, and starts no
		// service.
		assertEquals(PlayerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent show = shadowOf(watch).getNextStartedActivity();
		assertEquals(Show.class.getName(), show.getComponent().getClassName());
		assertEquals(1, show.getIntExtra("id", 0));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void longPressPlaysATvChannelAsSoundButNotARadio() throws Exception {
		// Long press on a radio returns false and starts nothing; on a TV channel it returns true
		// and plays that channel's stream url as sound.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, row(2), 2, 3));
		assertNull(shadowOf(app).getNextStartedService());

		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, row(0), 0, 1));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("http://127.0.0.1:8765/streams/news1.ts", started.getStringExtra("sound_url"));
		assertEquals(app.getString(R.string.play_sound), ShadowToast.getTextOfLatestToast());
	}
}
