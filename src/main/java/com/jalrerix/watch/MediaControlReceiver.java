/*
 * Relays hardware and headset media buttons: the system's broadcast is re-sent under the package's
 * action with the same KeyEvent, whether it is a key down or a key up.
 */
package com.jalrerix.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the system's media buttons and hands each KeyEvent on to PlayerService's
 * ActivityMediaControlReceiver under the package's own action.
 */
public class MediaControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			// A missing event is passed on as null.
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			Intent in = new Intent("com.jalrerix.watch.ACTION_MEDIA_BUTTON");
			in.putExtra(Intent.EXTRA_KEY_EVENT, event);
			context.sendBroadcast(in);
		}
	}
}
