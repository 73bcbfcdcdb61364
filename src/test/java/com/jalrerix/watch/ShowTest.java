/*
 * Opens the Show activity for channels that setUp stores from category -1 on the local server. The
 * channels must be stored first, since the intent carries only the id. Tests check which views a
 * channel's fields show or hide, stream switching through the Live buttons, the play button, the
 * link buttons and rotation. player reads the VideoView's private player field by reflection so
 * tests can see what it plays.
 */
package com.jalrerix.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShowTest {

	private static final String STREAMS = "http://127.0.0.1:8765/streams/";

	private ActivityController<Show> controller;
	private Show show;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// reload true forces the server copy, so every test starts from the same stored rows.
		TestSupport.load(-1, true);
	}

	private void open(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Show.class).putExtra("id", id);
		controller = Robolectric.buildActivity(Show.class, intent).setup();
		show = controller.get();
	}

	private int visibility(int id) {
		return show.findViewById(id).getVisibility();
	}

	private MediaPlayer player() {
		// The field may be null until playback is set up, hence the null check in waitForPlayback.
		return ReflectionHelpers.getField(show.findViewById(R.id.surface_view), "player");
	}

	private void waitForPlayback() throws InterruptedException {
		TestSupport.waitUntil(() -> player() != null && player().isPlaying());
	}

	@Test
	public void channelWithStreamsPlaysInTheVideoViewAndHidesTheOverlayLater() throws Exception {
		open(1);
		assertEquals("News One", ((TextView) show.findViewById(R.id.text_title)).getText().toString());
		// A channel with every field filled shows its info text, extra stream buttons and link
		// buttons, and keeps the web player hidden.
		for (int id : new int[] { R.id.txt_info, R.id.btnLive2, R.id.btnLive3, R.id.btnLive4,
				R.id.btnyt, R.id.btnytsp, R.id.btnig, R.id.btnweb })
			assertEquals(View.VISIBLE, visibility(id));
		assertEquals(View.GONE, visibility(R.id.webPlayer));

		waitForPlayback();
		assertEquals(View.VISIBLE, visibility(R.id.tv_info));
		assertEquals(View.VISIBLE, visibility(R.id.btnPlay));
		// After three seconds of playback, the info overlay and play button become INVISIBLE,
		// keeping their space, not GONE.
		TestSupport.idleFor(3000);
		assertEquals(View.INVISIBLE, visibility(R.id.tv_info));
		assertEquals(View.INVISIBLE, visibility(R.id.btnPlay));
	}

	@Test
	public void youtubeChannelGoesToTheWebViewAndEmptyFieldsHideTheirViews() {
		open(2);
		// Channel 2 plays in the WebView instead of the video surface.
		WebView web = (WebView) show.findViewById(R.id.webPlayer);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, visibility(R.id.surface_view));
		assertEquals("http://127.0.0.1:8765/youtube/live.html", shadowOf(web).getLastLoadedUrl());
		// Each view whose field is empty is GONE, including the matching sp views.
		for (int id : new int[] { R.id.txt_info, R.id.btnLive2, R.id.btnLive3, R.id.btnLive4,
				R.id.btnyt, R.id.btnytsp, R.id.btntw, R.id.btntwsp, R.id.btnfb, R.id.btnfbsp,
				R.id.btnsc, R.id.btnscsp, R.id.btngp, R.id.btngpsp, R.id.btnig, R.id.btnweb })
			assertEquals(View.GONE, visibility(id));
	}

	@Test
	public void deadStreamShowsTheErrorAndAnotherStreamHidesIt() throws Exception {
		open(1);
		waitForPlayback();
		// btnLive4 leads to a dead stream, so the error text appears.
		show.findViewById(R.id.btnLive4).performClick();
		TestSupport.waitUntil(() -> visibility(R.id.error_text) == View.VISIBLE);

		show.findViewById(R.id.btnLive2).performClick();
		// Picking another stream hides the error at once and points the player at that url;
		// btnLive1 returns to the first stream.
		assertEquals(View.GONE, visibility(R.id.error_text));
		assertEquals(STREAMS + "news2.ts", ReflectionHelpers.getField(player(), "path"));
		show.findViewById(R.id.btnLive3).performClick();
		assertEquals(STREAMS + "news3.ts", ReflectionHelpers.getField(player(), "path"));
		show.findViewById(R.id.btnLive1).performClick();
		assertEquals(STREAMS + "news1.ts", ReflectionHelpers.getField(player(), "path"));

		// Channel 5's stream fails on open too and shows the same error.
		open(5);
		TestSupport.waitUntil(() -> visibility(R.id.error_text) == View.VISIBLE);
	}

	@Test
	public void playButtonPausesAndResumes() throws Exception {
		open(1);
		waitForPlayback();
		ImageButton play = (ImageButton) show.findViewById(R.id.btnPlay);

		play.performClick();
		assertFalse(player().isPlaying());
		// The button's tag records the state, 2 after a pause and 1 while playing, and the icon
		// matches it.
		assertEquals("2", play.getTag().toString());
		assertEquals(R.drawable.ic_vid_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertTrue(player().isPlaying());
		assertEquals("1", play.getTag().toString());
		assertEquals(R.drawable.ic_vid_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		// another stream, picked while paused, starts and shows as playing
		play.performClick();
		show.findViewById(R.id.btnLive2).performClick();
		waitForPlayback();
		assertEquals("1", play.getTag().toString());
		assertEquals(R.drawable.ic_vid_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void linkButtonsOpenTheirSites() {
		open(1);
		int[] buttons = { R.id.btnyt, R.id.btntw, R.id.btnfb, R.id.btnsc, R.id.btngp, R.id.btnig,
				R.id.btnweb };
		String[] urls = { "http://youtube.com/user/newsone", "https://twitter.com/newsone",
				"https://facebook.com/newsone.tv", "https://soundcloud.com/newsone-radio",
				"https://plus.google.com/+NewsOne", "https://instagram.com/newsone",
				"https://newsone.example.org/" };
		for (int i = 0; i < buttons.length; i++) {
			show.findViewById(buttons[i]).performClick();
			// Each link opens as an ACTION_VIEW intent whose data is that field's url, in array
			// order.
			Intent view = shadowOf(show).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}
	}

	@Test
	public void rotationSwitchesBetweenFullScreenAndDetails() {
		open(1);
		View player = show.findViewById(R.id.centerLayout1);

		// the app's locale is Arabic since MyApp set it; a rotation keeps it
		RuntimeEnvironment.setQualifiers("+ar-land");
		controller.configurationChange();
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, show.getResources().getConfiguration().orientation);
		// Landscape gives the player the full height and hides the details scroll view.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
		assertEquals(View.GONE, visibility(R.id.scrollView1));

		RuntimeEnvironment.setQualifiers("+ar-port");
		controller.configurationChange();
		float density = show.getResources().getDisplayMetrics().density;
		// Portrait sets the player to 240dp in pixels, so at density 2.0 the height is 480.
		assertEquals((int) (240 * density), player.getLayoutParams().height);
		assertEquals(View.VISIBLE, visibility(R.id.scrollView1));
	}
}
