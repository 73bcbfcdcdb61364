/*
 * Plays the stream whose URL arrives as the "ch" extra in a full-screen Vitamio VideoView.
 * onCreate returns early if the Vitamio library check fails; otherwise it binds the view,
 * controller and listeners and hides the system bars on API 16 and up. Playback starts on the
 * first buffering update, while onPrepared only hides the progress bar, and any error closes the
 * activity. Every system UI visibility change schedules the bars to be hidden again three seconds
 * later.
 */
package com.jalrerix.watch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class Player extends Activity implements MediaPlayer.OnPreparedListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	private ProgressBar mPrg;
	private VideoView mVideoView;

	private String path;
	private String name;

	/**
	 * Buffering updates arrive many times; this flag makes start run only on the first.
	 */
	private boolean started = false;

	Intent in = null;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Returning here skips setContentView, leaving mVideoView null, which
		// onConfigurationChanged checks for.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		setContentView(R.layout.videoview);

		Bundle bundle = getIntent().getExtras();
		path = bundle.getString("ch");
		name = bundle.getString("name");

		mPrg = (ProgressBar) findViewById(R.id.prog_loading);

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mVideoView.setVideoPath(path);
		mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnBufferingUpdateListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.requestFocus();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// Each change posts its own delayed hide, so several quick changes
							// queue several hides.
							Handler handler = new Handler();
							handler.postDelayed(mNavHider, 3000);
						}
					});
			setNavVisibility(false);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mVideoView != null)
			mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrg.setVisibility(View.GONE);

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (!started) {
			started = true;
			mVideoView.start();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Any playback error closes the player.
		finish();
		return false;
	}

	@SuppressLint("NewApi")
	void setNavVisibility(boolean visible) {
		// The base flags lay content out behind the bars; passing false adds the three flags that
		// actually hide them, giving six in all.
		int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		if (!visible) {
			newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		getWindow().getDecorView().setSystemUiVisibility(newVis);
	}

	Runnable mNavHider = new Runnable() {
		@Override
		public void run() {
			setNavVisibility(false);
		}
	};

}
