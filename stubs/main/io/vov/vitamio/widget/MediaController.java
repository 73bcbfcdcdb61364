/*
 * Stand-in for Vitamio's MediaController. The stand-in player has no position to seek in, so it
 * shows no controls.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {

	public MediaController(Context context) {
		super(context);
	}
}
