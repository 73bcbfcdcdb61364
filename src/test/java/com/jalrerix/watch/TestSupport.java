/*
 * Drives Robolectric's paused main looper for tests whose work runs on real background threads.
 * waitUntil alternates idling the looper with short real sleeps until a condition holds, and
 * idleFor moves only the looper's clock. drawFor builds on idleFor, stepping the clock in 16 ms
 * frames and drawing the window after each one. load starts a getCategory call and uses waitUntil
 * so that its callbacks are delivered before it returns.
 */
package com.jalrerix.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import channelserver.ChannelServer;

import com.jalrerix.watch.utils.Ch;
import com.jalrerix.watch.utils.TaskHandler;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stub channel server and waits for work done off the main thread. */
final class TestSupport {

	/**
	 * This can be called before every test: ChannelServer.start returns at once when this class
	 * loader already started a server, and also when the port is taken.
	 */
	static void startServer() throws IOException {
		ChannelServer.start();
	}

	/** Runs the main looper, with real time passing for the background threads, until cond. */
	static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		// The limit is ten seconds of wall-clock time, not looper time, because the awaited work
		// runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever background threads posted to the main looper, so their
			// callbacks land before cond is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// The real sleep lets background threads make progress between idles.
			Thread.sleep(20);
		}
	}

	/** Moves the main looper's clock on, running what was posted for then. */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Draws the activity's frames for the given time, as the screen would, so animations run. */
	static void drawFor(Activity activity, long millis) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888));
		// There is one frame per 16 ms. For example, 1000 ms gives 63 frames (t = 0, 16, ...,
		// 992), which moves the clock on 1008 ms.
		for (long t = 0; t < millis; t += 16) {
			idleFor(16);
			decor.draw(canvas);
		}
	}

	/**
	 * Loads a category through Api, as the grid does, and returns what the handler heard, in
	 * order: the titles on success, "failure", then "finish".
	 */
	static List<String> load(int id, boolean reload) throws InterruptedException {
		final List<String> heard = new ArrayList<String>();
		MyApp.getAPI().getCategory(id, reload, new TaskHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				// The cast requires the result to be an ArrayList of Ch. Any other type throws
				// ClassCastException inside the callback.
				for (Ch ch : (ArrayList<Ch>) result)
					heard.add(ch.title);
			}

			@Override
			public void onFailure() {
				heard.add("failure");
			}

			@Override
			public void onFinish() {
				heard.add("finish");
			}
		});
		// onFinish is taken as the last call. Waiting stops as soon as "finish" is heard, so
		// anything added after it is not waited for.
		waitUntil(() -> heard.contains("finish"));
		return heard;
	}
}
