/*
 * Stand-in for Vitamio's LibsChecker, which installs the library's native decoders. This stand-in
 * has no decoders to install, so it reports them ready.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity ctx) {
		return true;
	}
}
