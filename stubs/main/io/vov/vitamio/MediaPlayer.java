/*
 * Stand-in for Vitamio's MediaPlayer, a native decoder that cannot run on the JVM. It decodes
 * nothing: prepare opens the data source (an http URL or a file path) and reads from it, so that a
 * reachable stream is told from a dead one. Listeners are called on the main thread.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {

	public static final int VIDEOQUALITY_HIGH = 16;
	public static final int MEDIA_ERROR_UNKNOWN = 1;
	/** What Android's player reports for a call made in the wrong state. */
	private static final int ERROR_INVALID_STATE = -38;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnPreparedListener onPrepared;
	private OnErrorListener onError;
	private String path;
	private volatile boolean prepared;
	private boolean playing;
	private float leftVolume = 1.0f;
	private float rightVolume = 1.0f;

	/**
	 * The context is ignored here. Vitamio's constructor keeps it and loads its native libraries.
	 */
	public MediaPlayer(Context ctx) {
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPrepared = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onError = listener;
	}

	public void setDataSource(String path) {
		this.path = path;
	}

	/** Blocks while it opens the source; a dead or missing one throws IOException. */
	public void prepare() throws IOException {
		if (path == null)
			throw new IllegalStateException("no data source");
		InputStream in;
		if (path.startsWith("http://") || path.startsWith("https://")) {
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() / 100 != 2) {
				conn.disconnect();
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
			}
			in = conn.getInputStream();
		} else {
			in = new FileInputStream(path);
		}
		try {
			if (in.read(new byte[4096]) < 0)
				throw new IOException("empty stream: " + path);
		} finally {
			in.close();
		}
		prepared = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (onPrepared != null)
					onPrepared.onPrepared(MediaPlayer.this);
			}
		});
	}

	public void start() {
		if (!prepared) {
			reportError(ERROR_INVALID_STATE);
			return;
		}
		playing = true;
	}

	private void reportError(final int extra) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (onError != null)
					onError.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, extra);
			}
		});
	}

	public void pause() {
		playing = false;
	}

	public void stop() {
		playing = false;
		prepared = false;
	}

	public void release() {
		stop();
		onPrepared = null;
		onError = null;
	}

	public boolean isPlaying() {
		return playing;
	}

	/** A live stream has no position to seek to, and nothing is decoded. */
	public void seekTo(long msec) {
	}

	/**
	 * This only stores the levels, and nothing reads them, whereas Vitamio's sets the playback
	 * volume.
	 */
	public void setVolume(float left, float right) {
		leftVolume = left;
		rightVolume = right;
	}
}
