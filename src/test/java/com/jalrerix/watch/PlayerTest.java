/*
 * Starts the Player activity with a stream url and a name in its intent. A live stream hides the
 * loading spinner and keeps the activity open, while an offline one closes it with the spinner
 * still showing.
 */
package com.jalrerix.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private static Player play(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class)
				.putExtra("ch", url).putExtra("name", "News One");
		return Robolectric.buildActivity(Player.class, intent).setup().get();
	}

	@Test
	public void playsTheStreamAndAnErrorClosesIt() throws Exception {
		TestSupport.startServer();
		final Player player = play("http://127.0.0.1:8765/streams/news1.ts");
		// The spinner going GONE is the sign that playback started.
		TestSupport.waitUntil(() -> player.findViewById(R.id.prog_loading).getVisibility() == View.GONE);
		assertFalse(player.isFinishing());

		final Player dead = play("http://127.0.0.1:8765/streams/offline.ts");
		// An error finishes the activity before the spinner is ever hidden.
		TestSupport.waitUntil(() -> dead.isFinishing());
		assertEquals(View.VISIBLE, dead.findViewById(R.id.prog_loading).getVisibility());
	}
}
