/*
 * Static helpers for finding the Activity behind a Context, for logging at a chosen priority, for
 * testing rectangle containment with an inset, and for equality that tolerates null.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.Log;

final class SdkUtils {
	/**
	 * Recursively unwraps ContextWrapper base contexts until an Activity is found; any other
	 * context type ends the search with null.
	 */
	static Activity getActivity(Context context) {
		if (context == null) {
			return null;
		} else if (context instanceof Activity) {
			return (Activity) context;
		} else if (context instanceof ContextWrapper) {
			return getActivity(((ContextWrapper) context).getBaseContext());
		}
		return null;
	}

	static void logWithLevel(String logTag, int priority, String msg, Object... args) {
		// Returning here skips the String.format work entirely when logging is disabled.
		if(Logger.enabled==false) return;
		switch (priority) {
			case Log.DEBUG:
				Logger.logDebug(String.format(msg, args));
				break;
			case Log.VERBOSE:
				Logger.logVerbose(String.format(msg, args));
				break;
			case Log.INFO:
				Logger.logInfo(String.format(msg, args));
				break;
			case Log.WARN:
				Logger.logWarn(String.format(msg, args));
				break;
			case Log.ERROR:
				Logger.logError(String.format(msg, args));
				break;
			// Unknown priorities fall back to verbose.
			default:
				Logger.logVerbose(String.format(msg, args));
				break;
		}

	}

	static boolean containsInset(Rect a, Rect b, int inset) {
		// With b = (0,0,100,100) and inset 10, the check is whether a contains (10,10,90,90), so b
		// may overhang a by up to the inset on each side.
		return a.contains(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
	}

	static boolean equalsSafe(Object a, Object b) {
		// Two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}
}
