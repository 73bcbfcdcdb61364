/*
 * Exercises PlayerService's playback controls under Robolectric. setUp starts a radio stream from
 * the local server and waits until it plays and the notification has both actions. Tests then send
 * broadcasts, media-button intents and audio-focus changes, and read PlayerService's static state,
 * including its static field mp through reflection.
 */
package com.jalrerix.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	private Application app;
	private NotificationManager nm;
	private ServiceController<PlayerService> service;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		service = playRadio("radio1.mp3");
		// Two actions means the notification has gone from the stop action alone to stop plus the
		// toggle.
		TestSupport.waitUntil(() -> PlayerService.isPlaying()
				&& shadowOf(nm).getNotification(R.id.label).actions.length == 2);
	}

	private ServiceController<PlayerService> playRadio(String stream) {
		Intent play = new Intent(app, PlayerService.class).setAction("action_play")
				.putExtra("sound_url", "http://127.0.0.1:8765/streams/" + stream);
		// create and startCommand run onCreate and onStartCommand with this intent, as the system
		// would.
		return Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
	}

	private int toggleIcon() {
		// actions[1] is the toggle; its icon shows what a tap would do next, play while paused and
		// pause while playing.
		return shadowOf(nm).getNotification(R.id.label).actions[1].getIcon().getResId();
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper lets the registered receivers handle the broadcast before the
		// next assert.
		TestSupport.idleFor(0);
	}

	@Test
	public void notificationTogglesAndStopsThePlayer() {
		// PLAYBACK_PAUSED toggles: the first broadcast pauses and the second resumes.
		broadcast(PlayerService.PLAYBACK_PAUSED);
		assertFalse(PlayerService.isPlaying());
		assertEquals(R.drawable.ic_play, toggleIcon());
		broadcast(PlayerService.PLAYBACK_PAUSED);
		assertTrue(PlayerService.isPlaying());
		assertEquals(R.drawable.ic_pause, toggleIcon());

		broadcast(PlayerService.PLAYBACK_STOP);
		assertEquals(PlayerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping only records the request; destroy runs onDestroy, after which the notification
		// is expected to be gone.
		service.destroy();
		assertNull(shadowOf(nm).getNotification(R.id.label));
		// the destroyed service no longer hears the headphones or audio focus changes
		broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		ShadowAudioManager am = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		assertSame(am.getLastAudioFocusRequest().listener, am.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void aSecondRadioPickedWhileTheFirstPreparesIsThePlayedOne() throws Exception {
		PausedExecutorService background = new PausedExecutorService();
		// Holding background work lets the test start a second radio while the first is still
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(background);
		service.destroy();
		service = playRadio("offline.mp3");
		// runNext runs only the first queued task before the service is replaced.
		background.runNext();
		// the grid stops the service before it starts it again for the next pick
		service.destroy();
		service = playRadio("radio2.mp3");
		TestSupport.idleFor(0);
		background.runAll();
		TestSupport.waitUntil(PlayerService::isPlaying);
		Object mp = ReflectionHelpers.getStaticField(PlayerService.class, "mp");
		// The late work for the first stream must not win: the path field of mp ends as radio2's
		// url and nothing stops the new service.
		assertEquals("http://127.0.0.1:8765/streams/radio2.mp3", ReflectionHelpers.getField(mp, "path"));
		assertNull(shadowOf(app).getNextStoppedService());
	}

	private void press(int action, int keyCode) {
		// setClass sends the button straight to MediaControlReceiver, which re-broadcasts it for
		// PlayerService.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaControlReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
		app.sendBroadcast(button);
		TestSupport.idleFor(0);
	}

	@Test
	public void mediaButtonsControlThePlayer() {
		// Only key-up events act: HEADSETHOOK and PLAY_PAUSE toggle, PAUSE and PLAY set the state,
		// and STOP ends playback, while a key-down PAUSE changes nothing.
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(PlayerService.isPlaying());
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(PlayerService.isPlaying());
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertTrue(PlayerService.isPlaying());
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertFalse(PlayerService.isPlaying());
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(PlayerService.isPlaying());
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(PlayerService.isPlaying());
	}

	private static float volume() {
		Object mp = ReflectionHelpers.getStaticField(PlayerService.class, "mp");
		// leftVolume of mp shows the volume last set, which is how ducking is seen.
		return (Float) ReflectionHelpers.getField(mp, "leftVolume");
	}

	@Test
	public void callsNoiseAndAudioFocusInterruptThePlayer() {
		// A phone state change pauses playback.
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		assertFalse(PlayerService.isPlaying());

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		ShadowAudioManager.AudioFocusRequest request = shadowOf(am).getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
		// Focus is requested for music as a full, not transient, gain.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
		AudioManager.OnAudioFocusChangeListener focus = request.listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(PlayerService.isPlaying());

		broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		assertFalse(PlayerService.isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// A duck loss keeps playing at volume 0.2, a transient loss pauses, a gain resumes at 1.0
		// and a permanent loss pauses.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(PlayerService.isPlaying());
		assertEquals(0.2f, volume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(PlayerService.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(PlayerService.isPlaying());
		assertEquals(1.0f, volume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(PlayerService.isPlaying());
	}
}
