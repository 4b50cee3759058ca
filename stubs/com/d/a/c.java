// Stand-in for the maker's platform SDK: network state, version check, store page and the
// update, ad-declaration and rating dialogs, shown on the running activity.
package com.d.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.cocos2dx.lib.Cocos2dxActivity;

public class c {
	/** The newest versionCode; no version server here, so a run sets it. 0: installed is newest. */
	public static int newestVersionCode;

	private static Activity activity() {
		return (Activity) Cocos2dxActivity.getContext();
	}

	public static boolean m() {
		ConnectivityManager cm = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean n() {
		try {
			Activity a = activity();
			return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode >= newestVersionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	public static void o() {
		dialog("A new version is available.", "Update", true);
	}

	public static void l() {
		dialog("This game shows ads.", "OK", false);
	}

	public static void j() {
		dialog("Enjoying the game? Please rate it.", "Rate", true);
	}

	public static void k() {
		Activity a = activity();
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName())));
	}

	private static void dialog(final String message, final String button, final boolean toStore) {
		final Activity a = activity();
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(a).setMessage(message)
						.setPositiveButton(button, (d, w) -> { if (toStore) k(); })
						.show();
			}
		});
	}
}
