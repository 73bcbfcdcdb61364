/*
 * Stand-in for Vitamio's VideoView, whose decoder and renderer are native code. It renders
 * nothing: setVideoPath opens the path off the main thread with the stand-in MediaPlayer, then
 * reports onPrepared and a buffering update, or onError, on the main thread.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

public class VideoView extends SurfaceView {

	/** The setVideoLayout mode that scales the picture to fit the view. */
	public static final int VIDEO_LAYOUT_SCALE = 1;

	/** Android's MEDIA_ERROR_IO, reported when the source cannot be opened. */
	private static final int ERROR_IO = -1004;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private MediaPlayer.OnPreparedListener onPrepared;
	private MediaPlayer.OnErrorListener onError;
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdate;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideoPath(String path) {
		stopPlayback();
		final MediaPlayer mp = new MediaPlayer(getContext());
		player = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer p) {
				if (onPrepared != null)
					onPrepared.onPrepared(p);
				// There is a single buffering update, at 100 percent, right after preparing.
				// Vitamio's player reports buffering progress as it goes.
				if (onBufferingUpdate != null)
					onBufferingUpdate.onBufferingUpdate(p, 100);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer p, int what, int extra) {
				return p == player && onError != null && onError.onError(p, what, extra);
			}
		});
		mp.setDataSource(path);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mp.prepare();
				} catch (final IOException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mp == player && onError != null)
								onError.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, ERROR_IO);
						}
					});
				}
			}
		}).start();
	}

	/** Nothing is decoded, so the quality changes nothing. */
	public void setVideoQuality(int quality) {
	}

	/** The stand-in controller shows no controls. */
	public void setMediaController(MediaController controller) {
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPrepared = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		onError = listener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		onBufferingUpdate = listener;
	}

	/**
	 * This passes the call straight to the player. Vitamio's VideoView instead remembers a start
	 * made before preparing and starts once prepared, but here such a start reaches onError with
	 * extra -38.
	 */
	public void start() {
		if (player != null)
			player.start();
	}

	public void pause() {
		if (player != null)
			player.pause();
	}

	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Nothing is rendered, so the surface keeps the size its layout gives it. */
	public void setVideoLayout(int layout, float aspectRatio) {
		requestLayout();
	}

	/** The surface goes with the window, and the player with it. */
	@Override
	protected void onDetachedFromWindow() {
		stopPlayback();
		super.onDetachedFromWindow();
	}
}
