/*
 * Streams audio from a URL in a background service and exposes playback to the rest of the app
 * through static methods and broadcasts. The player, track metadata, notification manager and a
 * Context are all held in static fields, so the service, activities and receivers share one
 * playback state. Playback starts either from an "action_play" start intent or from the static
 * play method; both set the metadata and Context, post a notification, then call playURL, which
 * prepares the player on a background task and starts it. onCreate registers the broadcast
 * receivers, audio focus listener and remote control client, and onDestroy undoes all of them and
 * releases the player. Context and the notification manager must be set before any notification,
 * player or focus callback runs, because those read them without checks.
 */
package com.jalrerix.watch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PlayerService extends Service
{	
	/**
	 * Set by onStartCommand or the static play method and cleared in onDestroy; playerNotification
	 * calls notify on it directly, so it must be set first.
	 */
	private static NotificationManager mNM = null;
	public static Notification notification;
	private static String track;
	private static String artist;
	private static String image;
	/**
	 * Either this service or the Activity passed to play; used to build notifications and players,
	 * to fetch the audio manager in focus callbacks and to stop the service.
	 */
	public static Context context;
	/**
	 * The one current player; playURL releases and replaces it, and onDestroy releases it and sets
	 * it to null.
	 */
	private static MediaPlayer mp;

	/**
	 * PLAYBACK_STOP and PLAYBACK_PAUSED are what the notification buttons broadcast, and
	 * onStopSound and onPauseSound receive them while the service exists.
	 */
	public static final String PLAYBACK_COMPLETE = "com.jalrerix.watch.PLAYER_COMPLETE";
	public static final String PLAYBACK_PAUSED = "com.jalrerix.watch.PLAYER_PAUSED";
	public static final String PLAYBACK_PREPARED = "com.jalrerix.watch.PLAYER_PREPARED";
	public static final String PLAYBACK_UPDATE = "com.jalrerix.watch.PLAYER_UPDATE";
	public static final String PLAYBACK_STOP = "com.jalrerix.watch.PLAYER_STOP";
	private ActivityMediaControlReceiver activityMediaControlReceiver;
	private NoisyAudioStreamReceiver noisyAudioStreamReceiver;
	/**
	 * Stopping the service runs onDestroy, which cancels the notification and releases the player.
	 */
	BroadcastReceiver onStopSound = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctxt, Intent intent)
		{
			stopService(new Intent(ctxt, PlayerService.class));
		}
	};
	/**
	 * PLAYBACK_PAUSED acts as a toggle; for example, when paused the player starts, isPlaying
	 * becomes true, and the notification is rebuilt with a pause button.
	 */
	BroadcastReceiver onPauseSound = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctxt, Intent intent)
		{
			if (!isPlaying())
				mp.start();
			else
				mp.pause();
			playerNotification("تعمل الآن", isPlaying());
		}
	};
	/**
	 * Pauses on every phone state broadcast, because the intent's state extra is not read.
	 */
	BroadcastReceiver inComingCall = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctxt, Intent intent)
		{
			pause();
		}
	};
	/**
	 * Sent as the "type" extra to Watch when the notification is tapped; default 1, changed only
	 * by the static play method.
	 */
	private static Integer type = 1;
	
	
	/**
	 * Kept as a single static instance because stop() and onDestroy must pass this same object to
	 * abandonAudioFocus.
	 */
	private static AudioManager.OnAudioFocusChangeListener focusChangeListener =
	        new AudioManager.OnAudioFocusChangeListener() {
	    public void onAudioFocusChange(int focusChange) {
	        // Reads the static context, so focus changes assume playback has already set it.
	        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

	        switch (focusChange) {
	            case AudioManager.AUDIOFOCUS_GAIN:
	                // resume playback
	                mp.setVolume(1.0f, 1.0f);
	                mp.start();
	                break;

	            case AudioManager.AUDIOFOCUS_LOSS:
	                // Lost focus for an unbounded amount of time: stop playback and release media player
	                stop();
	                // After a permanent loss, hardware media buttons stop reaching
	                // MediaControlReceiver.
	                ComponentName component = new ComponentName(context, MediaControlReceiver.class);
	                am.unregisterMediaButtonEventReceiver(component);
	                break;

	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	                // Lost focus for a short time, but we have to stop
	                // playback. We don't release the media player because playback
	                // is likely to resume
	                pause();
	                break;

	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	                // Lost focus for a short time, but it's ok to keep playing
	                // at an attenuated level
	                mp.setVolume(0.2f, 0.2f);
	                break;
	        }
	    }
	};

	@Override
	public void onCreate()
	{
		registerRemoteControlClient();
		registerReceiver(onStopSound, new IntentFilter(PLAYBACK_STOP));
		this.registerReceiver(onPauseSound, new IntentFilter(PLAYBACK_PAUSED));
		this.registerReceiver(inComingCall, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested once per service creation, and the result is not checked.
		am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		ComponentName component = new ComponentName(this, MediaControlReceiver.class);
		am.registerMediaButtonEventReceiver(component);  
		
		activityMediaControlReceiver = new ActivityMediaControlReceiver();
		// An in-app broadcast carrying a KeyEvent, handled by ActivityMediaControlReceiver the
		// same way a media button would be.
		IntentFilter filter = new IntentFilter(
		"com.jalrerix.watch.ACTION_MEDIA_BUTTON");
		registerReceiver(activityMediaControlReceiver, filter);
		IntentFilter noisyReceiver = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        registerReceiver(noisyAudioStreamReceiver, noisyReceiver);
	}

	/**
	 * "action_play" plays the sound_url extra as play() does. The caller has passed the Vitamio
	 * check before it starts the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "action_play".equals(intent.getAction()))
		{
			track = intent.getStringExtra("sound_name");
			image = intent.getStringExtra("sound_image");
			// Must be assigned before playerNotification and playURL, which both read the static
			// context.
			context = this;
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// firstrun true gives a notification with only the close action, because the player is
			// not ready yet.
			playerNotification("جاري التشغيل", false, true);
			playURL(intent.getStringExtra("sound_url"));
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated to resume the
		// stream.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (mNM != null) {
	        // Cancel the persistent notification.
	        mNM.cancel(R.id.label);
	        mNM = null;
		}
		// Each receiver here was registered in onCreate, so every unregister call has a matching
		// registration.
		unregisterReceiver(onStopSound);
		unregisterReceiver(onPauseSound);
		unregisterReceiver(inComingCall);
		unregisterReceiver(activityMediaControlReceiver);
		unregisterReceiver(noisyAudioStreamReceiver);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusChangeListener);
		// mp is null if nothing was played or if it was already released.
		if (mp != null)
		{
			mp.release();
			mp = null;
		}
	}

    private static RemoteControlClient myRemoteControlClient;

	/**
	 * The remote control client sends lock-screen and remote transport commands to
	 * MediaControlReceiver through a broadcast PendingIntent, and only play/pause and stop are
	 * advertised.
	 */
	private void registerRemoteControlClient() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        ComponentName component = new ComponentName(this, MediaControlReceiver.class);
        mediaButtonIntent.setComponent(component);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);        
        myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        //Now we need to register the RCC with the AudioManager
        am.registerRemoteControlClient(myRemoteControlClient);
        
        //Now set what transport controls are supported
        myRemoteControlClient.setTransportControlFlags(
                  RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | 
                  RemoteControlClient.FLAG_KEY_MEDIA_STOP);
		}
    }
	
	
	
	/**
	 * Callers in the same process that bind get this service instance through
	 * LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	/**
	 * Acts only on ACTION_UP, so one press and release triggers a single action instead of two.
	 */
	public class ActivityMediaControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!"com.jalrerix.watch.ACTION_MEDIA_BUTTON".equals(intentAction)) {
			return;
			}
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			int keyAction = event.getAction();
			if (keyAction == KeyEvent.ACTION_UP){
			int keycode = event.getKeyCode();
			switch (keycode){
			   case KeyEvent.KEYCODE_HEADSETHOOK:
			   case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			      // Headset hook and play/pause both toggle, based on the player's current state.
			      if (mp.isPlaying()) pause(); else play();
			      break;
			   case KeyEvent.KEYCODE_MEDIA_PLAY:
			      play();
			      break;
			   case KeyEvent.KEYCODE_MEDIA_PAUSE:
				  pause();
			      break;
			   case KeyEvent.KEYCODE_MEDIA_STOP:
			      stop();
				  break;
			}
			}
		}
	}

	public class LocalBinder extends Binder
	{
		PlayerService getService()
		{
			return PlayerService.this;
		}
	}
	/**
	 * Pauses the player directly when audio becomes noisy, without refreshing the notification or
	 * the remote control state.
	 */
	private class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
		{
			mp.pause();
		}
		}
		}
	/**
	 * ctx is cast to Activity, so callers must pass an Activity; metadata is set and playback
	 * begins only when checkVitamioLibs returns true.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void play(Context ctx, String url, String name, String icon, 
			Integer t)
	{
			if (LibsChecker.checkVitamioLibs((Activity) ctx))
			{			
				track = name;
				image = icon;
				context = ctx;
				type = t;
				mNM = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
				playerNotification("جاري التشغيل", false, true);
				playURL(url);
			}
    }
	
	/**
	 * Passes firstrun false, so the notification always carries a play or pause action.
	 */
	public static void playerNotification(String name, boolean isplay)
	{
		playerNotification(name, isplay, false);	
	}
	
	/**
	 * Rebuilds the whole notification on each call and posts it under R.id.label, replacing the
	 * previous one; name is the title and track is the text.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void playerNotification(String name, boolean isplay, boolean firstrun)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
		Notification.Builder builder = new Notification.Builder(context);
			builder.setTicker(track);
			builder.setSmallIcon(R.drawable.ic_stat_logo);
			builder.setContentTitle(name);
			builder.setContentText(track);
			builder.setOngoing(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				builder.setShowWhen(false);
			// The back stack is built with Watch as the parent, and FLAG_CANCEL_CURRENT replaces
			// any earlier PendingIntent so the current type extra is used.
			builder.setContentIntent(TaskStackBuilder.create(context)
				    .addParentStack(Watch.class)
				    .addNextIntent(new Intent(context, Watch.class).
				    		putExtra("type", type))
				    		.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
			// The close action broadcasts PLAYBACK_STOP, which onStopSound turns into stopping the
			// service.
			builder.addAction(R.drawable.ic_stop, "إغلاق", 
					PendingIntent.getBroadcast(context, 0, new Intent(PLAYBACK_STOP),
							PendingIntent.FLAG_UPDATE_CURRENT));
			if (!firstrun)
			{
				// isplay false shows a play icon and true shows a pause icon; both send the same
				// PLAYBACK_PAUSED toggle.
				if (!isplay)
					builder.addAction(R.drawable.ic_play, "تشغيل", 
						PendingIntent.getBroadcast(context, 0, 
								new Intent(PLAYBACK_PAUSED), 
								PendingIntent.FLAG_UPDATE_CURRENT));
				else
					builder.addAction(R.drawable.ic_pause, "إيقاف",
							PendingIntent.getBroadcast(context, 0, 
								new Intent(PLAYBACK_PAUSED), 
								PendingIntent.FLAG_UPDATE_CURRENT));
			}
			mNM.notify(R.id.label, builder.build());
		}
		else {
		// Pre-Jelly Bean notification with a custom layout
		notification = new Notification(R.drawable.icon, track, System.currentTimeMillis());
		// The older layout has only a stop button, with no play or pause control.
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar);
		contentView.setImageViewResource(R.id.icon, R.drawable.icon);
		contentView.setTextViewText(R.id.trackname, track);
		contentView.setTextViewText(R.id.artistalbum, name);
		Intent in = new Intent();
		in.setAction(PLAYBACK_STOP);
		contentView.setOnClickPendingIntent(R.id.btnStop,PendingIntent.getBroadcast(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT));
		notification.contentView = contentView;
		Intent notificationIntent = new Intent(context, Watch.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNM.notify(R.id.label ,notification);
		}
	}
	
	/**
	 * Calling this twice in a row releases the first player; when the first task finishes, its
	 * player no longer equals mp, so it does nothing and only the second player starts.
	 */
	public static void playURL(String url)
	{
		if (mp != null)
		{
			mp.release();
			mp = null;
		}
				mp = new MediaPlayer(context);
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{	
						// On an error the service is stopped, which releases mp in onDestroy;
						// returning false leaves the error unhandled by the listener.
						context.stopService(new Intent(context, PlayerService.class));
						return false;
					}
				});
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Passes true instead of calling isPlaying because onPostExecute starts
						// the player only after preparation.
						PlayerService.playerNotification("\ufffd\ufffd\ufffd\ufffd\ufffd", true);
					}
				});
				// setDataSource and prepare run off the main thread because they can block on the
				// network. onPostExecute then starts playback on the main thread, or stops the
				// service if the stream could not be prepared.
				new prepareMediaTask().execute(url);
	}

	/**
	 * Acts on the current player, so playURL must have run first.
	 */
	public static void seekTo(int msec)
	{
		mp.seekTo(msec);
	}
	
	public static void pause()
	{
		mp.pause();
		// After pause, isPlaying normally returns false, so the notification shows the play
		// button.
		playerNotification("\ufffd\ufffd\ufffd\ufffd\ufffd", isPlaying());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
	}

	public static void play()
	{
		// Unlike pause, this leaves the remote control client's playback state unchanged.
		mp.start();
		playerNotification("\ufffd\ufffd\ufffd\ufffd\ufffd", isPlaying());
		
	}
	
	/**
	 * Starts the player without rebuilding the notification.
	 */
	public static void start()
	{
		mp.start();
	}

	/**
	 * Stops the player and gives up audio focus, but the player is not released and the service
	 * keeps running.
	 */
	public static void stop()
	{
		mp.stop();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(focusChangeListener);
		}
	}

	public static int getCurrentPosition()
	{
		return 0;
	}

	public static int getDuration()
	{
		return 0;
	}
	
	public static String getTrackName()
	{
		return track;
	}

	public static String getArtistName()
	{
		return artist;
	}
	
	/**
	 * Reads the current player, so a player must exist before this is called.
	 */
	public static boolean isPlaying()
	{
		return mp.isPlaying();
	}
	
	private static class prepareMediaTask extends AsyncTask<String, Void, Boolean>
	{
		/** The player this task prepares; playURL or onDestroy may replace mp meanwhile. */
		private final MediaPlayer player = mp;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Boolean doInBackground(String... url)
		{
			try
			{
				// setDataSource and the blocking prepare run here, off the main thread; any of the
				// caught exceptions makes the task return false.
				player.setDataSource(url[0]);
				player.prepare();
				return true;
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean prepared)
		{
			// A player that is no longer the current one was released, so it is left alone.
			if (player != mp)
				return;
			// A failed prepare stops the service, which removes the notification and releases this
			// player.
			if (prepared)
				player.start();
			else
				context.stopService(new Intent(context, PlayerService.class));
		}

	}
	
}
