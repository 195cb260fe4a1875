/*
 * Static helpers for activities: open a store page with a web fallback, turn on the action bar's
 * up button, and close a stream without throwing. The private constructor keeps the class from
 * being instantiated.
 */
package it.norrimex.thomann.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class Utils {

	private Utils() {
	}

	/**
	 * Opens the store page of the given package: in the store app when one takes market links,
	 * otherwise on the web.
	 */
	public static void startGooglePlay(Activity activity, String packageName) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Shows the up/home affordance, so that the screen gets android.R.id.home. The action bar
	 * exists from API 11.
	 */
	@SuppressLint("NewApi")
	public static void setHome(Activity activity) {
		// The version check keeps getActionBar from running below API 11, which is why the NewApi
		// lint warning can be suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Closes a stream that may be null. A failure is only logged.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.w(Utils.class.getName(), e.getMessage());
			}
		}
	}

}
