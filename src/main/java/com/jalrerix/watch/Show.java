/*
 * Plays one stored channel entry, looked up by the "id" intent extra, and shows its details and
 * link buttons. A url containing "youtube" is loaded into a JavaScript-enabled WebView. Any other
 * url streams through a VideoView, with this activity as its prepared, buffering and error
 * listener. Playback starts on the first buffering update, guarded by the shared started flag. The
 * Handler h posts mNavHider, which hides the controls 3000 ms after a touch, a start or a resume,
 * and in landscape also hides the system bars. The public methods taking a View read a numeric tag
 * from it to choose a stream, play or pause, or open a link.
 */
package com.jalrerix.watch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrerix.watch.utils.Ch;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.CenterLayout;
import io.vov.vitamio.widget.VideoView;

@SuppressLint("ClickableViewAccessibility")
public class Show extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Set once in onCreate and read by almost every other method; onStart still checks it for null
	 * before building the screen name.
	 */
	private Ch data = null;
	private ProgressBar mPrg;
	private VideoView mVideoView;
	private WebView webplayer;
	private ImageButton playPause;
	/**
	 * Set by the first buffering update and cleared by onChangeURL, so each stream is started
	 * exactly once.
	 */
	private boolean started = false;
	/**
	 * True when the url went to the WebView; onConfigurationChanged then leaves the VideoView
	 * layout alone.
	 */
	private boolean webview = false;
	/**
	 * Created while the activity is constructed, so mNavHider runs on the main thread and may
	 * touch views.
	 */
	private Handler h = new Handler();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);

		// A missing extra gives 0, which is passed unchanged to getById.
		int id = getIntent().getIntExtra("id", 0);
		data = MyApp.getDB().getById(id);
		mPrg = (ProgressBar) findViewById(R.id.prgLoading);
		playPause = (ImageButton) findViewById(R.id.btnPlay);
		webplayer = (WebView) findViewById(R.id.webPlayer);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		// Plain substring test, so any url containing "youtube" anywhere takes this branch. The
		// VideoView listeners are attached only in the else branch, so the started flag and
		// spinner logic never run for the WebView.
		if (data.url.contains("youtube")) {
			webview = true;
			webplayer.setVisibility(View.VISIBLE);
			mVideoView.setVisibility(View.GONE);
			webplayer.loadUrl(data.url);
			webplayer.getSettings().setJavaScriptEnabled(true);
			webplayer.getSettings().setAllowFileAccess(true);
		} else {
			mVideoView.setVideoPath(data.url);
			mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnBufferingUpdateListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.requestFocus();
			// Spins until onPrepared, onError or the first buffering update stops it.
			mPrg.setIndeterminate(true);
			// Every touch posts another mNavHider; the first one to run removes the rest.
			// Returning false leaves the event to the view.
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
					playPause.setVisibility(View.VISIBLE);
					h.postDelayed(mNavHider, 3000);
					return false;
				}
			});
		}
		// Must run after data is loaded, because initViews reads its fields.
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		MyApp.forceRTLIfSupported(this);

		if (data == null) {
			MyApp.gaSendScreenName("Player Screen");
		} else {
			// For example, an en_title of "News" reports "News Screen".
			MyApp.gaSendScreenName(data.en_title + " Screen");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webplayer = null;
		mVideoView = null;
		mPrg.setIndeterminate(true);
		MyApp.gaSendClearScreen();
	}

	/**
	 * Calls isEmpty on each link field, so those fields must not be null. Each empty field hides
	 * its button, and for most links also the matching "sp" view.
	 */
	public void initViews() {
		playPause.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.txt_info)).setText(data.info);
		((TextView) findViewById(R.id.text_title)).setText(data.title);
		if (data.info.trim().isEmpty()) {
			findViewById(R.id.txt_info).setVisibility(View.GONE);
		}
		if (data.url2.isEmpty()) {
			findViewById(R.id.btnLive2).setVisibility(View.GONE);
		}
		if (data.url3.isEmpty()) {
			findViewById(R.id.btnLive3).setVisibility(View.GONE);
		}
		if (data.url4.isEmpty()) {
			findViewById(R.id.btnLive4).setVisibility(View.GONE);
		}
		if (data.youtube.isEmpty()) {
			findViewById(R.id.btnyt).setVisibility(View.GONE);
			findViewById(R.id.btnytsp).setVisibility(View.GONE);
		}
		if (data.twitter.isEmpty()) {
			findViewById(R.id.btntw).setVisibility(View.GONE);
			findViewById(R.id.btntwsp).setVisibility(View.GONE);
		}
		if (data.facebook.isEmpty()) {
			findViewById(R.id.btnfb).setVisibility(View.GONE);
			findViewById(R.id.btnfbsp).setVisibility(View.GONE);
		}
		if (data.soundcloud.isEmpty()) {
			findViewById(R.id.btnsc).setVisibility(View.GONE);
			findViewById(R.id.btnscsp).setVisibility(View.GONE);
		}
		if (data.gplus.isEmpty()) {
			findViewById(R.id.btngp).setVisibility(View.GONE);
			findViewById(R.id.btngpsp).setVisibility(View.GONE);
		}
		if (data.instagram.isEmpty()) {
			findViewById(R.id.btnig).setVisibility(View.GONE);
		}
		if (data.website.isEmpty()) {
			findViewById(R.id.btnweb).setVisibility(View.GONE);
		}
	}

	/**
	 * removeCallbacks drops any copies still queued, so several quick touches end in a single
	 * hide.
	 */
	private Runnable mNavHider = new Runnable() {
		@Override
		public void run() {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setNavVisibility(false);
			}
			h.removeCallbacks(mNavHider);
			playPause.setVisibility(View.INVISIBLE);
			findViewById(R.id.tv_info).setVisibility(View.INVISIBLE);
		}
	};

	@SuppressLint("NewApi")
	private void setNavVisibility(boolean visible) {
		// The layout flags are always set, so content is laid out as if the bars were hidden and
		// does not jump when they come back.
		int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		if (!visible) {
			// Added only when hiding. IMMERSIVE keeps the bars hidden while the user interacts,
			// until they swipe from the edge.
			newVis |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		getWindow().getDecorView().setSystemUiVisibility(newVis);
	}

	public void onPlay(View v) {
		// Tag 1 means playing; parseInt throws NumberFormatException on a tag that is not numeric.
		int c = Integer.parseInt(v.getTag().toString());
		if (c == 1) {
			// Pausing shows the system bars and cancels any pending hide, so the controls stay up
			// while paused.
			setNavVisibility(true);
			h.removeCallbacks(mNavHider);
			playPause.setTag(2);
			playPause.setImageResource(R.drawable.ic_vid_play);
			mVideoView.pause();
			MyApp.gaSendEvent("UX", "Click", "Pause");
		} else {
			// Any tag other than 1 resumes playback and schedules the controls to hide again.
			h.postDelayed(mNavHider, 3000);
			playPause.setTag(1);
			playPause.setImageResource(R.drawable.ic_vid_pause);
			mVideoView.start();
			MyApp.gaSendEvent("UX", "Click", "Play");
		}
	}

	public void onChangeURL(View v) {
		findViewById(R.id.error_text).setVisibility(View.GONE);
		// Tags 2 to 4 select url2 to url4, and any other number falls back to the main url.
		// Playback is stopped before the new path is set, and the new stream starts on its first
		// buffering update as the first one did.
		int id = Integer.parseInt(v.getTag().toString());
		MyApp.gaSendEvent("UX", "Click", "Live " + id);
		mVideoView.stopPlayback();
		started = false;
		mPrg.setIndeterminate(true);
		// Tag 1 matches onPlay's playing state, because the new stream starts by itself on its
		// first buffering update.
		playPause.setTag(1);
		playPause.setImageResource(R.drawable.ic_vid_pause);
		switch (id) {
		case 2:
			mVideoView.setVideoPath(data.url2);
			break;

		case 3:
			mVideoView.setVideoPath(data.url3);
			break;

		case 4:
			mVideoView.setVideoPath(data.url4);
			break;

		default:
			mVideoView.setVideoPath(data.url);
			break;
		}
	}

	public void onOpenWeb(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.website));
		startActivity(i);
	}

	public void onSelectMenu(View v) {
		String url;
		switch (Integer.parseInt(v.getTag().toString())) {
		case 1:
			url = "http://youtube.com/user/" + data.youtube;
			break;

		case 2:
			url = "https://twitter.com/" + data.twitter;
			break;

		case 3:
			url = "https://facebook.com/" + data.facebook;
			break;

		case 4:
			url = "https://soundcloud.com/" + data.soundcloud;
			break;

		case 5:
			url = "https://plus.google.com/" + data.gplus;
			break;

		case 6:
			url = "https://instagram.com/" + data.instagram;
			break;

		default:
			url = data.website;
			break;
		}
		MyApp.gaSendEvent("UX", "Click", "Open Channel Url");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mVideoView != null && !webview) {
			// The video is rescaled to the new screen size before the container is resized below.
			mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
		}
		super.onConfigurationChanged(newConfig);

		CenterLayout cl = (CenterLayout) findViewById(R.id.centerLayout1);
		ViewGroup.LayoutParams lp = cl.getLayoutParams();

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setNavVisibility(true);
			// Converts 240 dp to pixels through the display density; at density 2.0 this gives 480
			// px. The cast truncates any fraction.
			lp.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 240, getResources()
							.getDisplayMetrics());
			cl.setLayoutParams(lp);
			findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setNavVisibility(false);
			// In landscape the video fills the screen and the details scroll view is removed from
			// the layout.
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			cl.setLayoutParams(lp);
			findViewById(R.id.scrollView1).setVisibility(View.GONE);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Playback starts on the first buffering update, not in onPrepared. The started flag makes
		// later updates of the same stream do nothing here.
		if (!started) {
			started = true;
			playPause.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
			mPrg.setIndeterminate(false);
			mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
			mVideoView.start();
			// The play button and info shown above hide again 3000 ms later.
			h.postDelayed(mNavHider, 3000);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The error text stays visible until onChangeURL hides it. Returning false reports the
		// error as not handled.
		mPrg.setIndeterminate(false);
		findViewById(R.id.error_text).setVisibility(View.VISIBLE);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only stops the spinner; playback waits for the first buffering update.
		mPrg.setIndeterminate(false);
	}
}
