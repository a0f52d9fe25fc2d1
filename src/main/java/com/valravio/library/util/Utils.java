/*
 * Holds the application context that the whole package reads, and builds small helpers on it:
 * strings, package and version info, dp conversion and image loader options. It also provides
 * thread and sleep helpers whose Caller variants log who is waiting. init must run before any
 * context-based call here or in the other utilities, which read the field directly.
 */
package com.valravio.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class Utils {
	private static final String TAG = "Utils";

	/**
	 * The application context, set by init; the other utilities of this package use it too.
	 */
	static Context context;

	/**
	 * Supplies the name that the sleep and broadcast helpers put in their log lines.
	 */
	public interface Caller {
		String getCallerName();
	}

	public static void init(Context ctx) {
		// Keeps the application context rather than ctx itself, so the static field does not hold
		// an activity or service.
		context = ctx.getApplicationContext();
	}

	public static String getString(int resId) {
		return context.getString(resId);
	}

	public static String getPackageName() {
		return context.getPackageName();
	}

	public static String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info", e);
			// null when the package manager has no entry for this package.
			return null;
		}
	}

	public static int dpToPx(int dp) {
		// Rounded, not truncated: 3 dp at density 1.5 is 4.5, which becomes 5 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Round avatars: the corner radius is half the dimen, so a square image of that size becomes a circle.
	 */
	public static DisplayImageOptions createRoundedImageOptionsFromDimen(int dimenRes) {
		// The dimen is read in whole pixels, and its half becomes the corner radius.
		int size = context.getResources().getDimensionPixelSize(dimenRes);
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(size / 2))
				.build();
	}

	public static boolean isThreadAlive(Thread thread) {
		return thread != null && thread.isAlive();
	}

	public static void runInBackground(Runnable runnable) {
		// Each call starts a new unnamed thread that nothing keeps track of.
		new Thread(runnable).start();
	}

	public static void sleep(double seconds) {
		try {
			// Fractions become milliseconds by truncation: 1.25 s sleeps 1250 ms, and 0.0009 s
			// sleeps 0 ms.
			Thread.sleep((long) (seconds * 1000));
		} catch (InterruptedException e) {
			// An interrupt ends the sleep early and is only logged; the thread's interrupt flag
			// stays cleared.
			Log.w(TAG, "sleep interrupted");
		}
	}

	public static void sleepFor(Caller caller, double seconds) {
		Log.d(TAG, caller.getCallerName() + " sleeps " + seconds + "s");
		sleep(seconds);
	}

	public static void sleepForWithTag(Caller caller, double seconds, String tag) {
		Log.d(TAG, caller.getCallerName() + " sleeps " + seconds + "s: " + tag);
		sleep(seconds);
	}

	public static void sleepWithTag(double seconds, String tag) {
		Log.d(TAG, "sleeps " + seconds + "s: " + tag);
		sleep(seconds);
	}
}
