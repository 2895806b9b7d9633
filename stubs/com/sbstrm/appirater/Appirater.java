// Stand-in for Appirater (com.sbstrm.appirater), the rate-this-app prompt: counts launches and from the third one asks the user to rate the app, until Rate or No.
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Appirater {

	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static void appLaunched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("appirater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("answered", false)) return;
		int launches = prefs.getInt("launches", 0) + 1;
		prefs.edit().putInt("launches", launches).apply();
		if (launches < LAUNCHES_UNTIL_PROMPT) return;
		CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
		new AlertDialog.Builder(context)
				.setTitle("Rate " + name)
				.setMessage("If you enjoy " + name + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", (dialog, which) -> {
					prefs.edit().putBoolean("answered", true).apply();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				})
				.setNeutralButton("Later", (dialog, which) -> prefs.edit().putInt("launches", 0).apply())
				.setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean("answered", true).apply())
				.show();
	}
}
