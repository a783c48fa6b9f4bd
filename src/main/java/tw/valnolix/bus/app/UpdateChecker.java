/*
 * Asks the server for the latest version code on a background thread, then reports on the UI
 * thread. A newer code opens a dialog that leads to the app's store page; an up-to-date result or
 * a failed check is shown only when the check was started by hand.
 */
package tw.valnolix.bus.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.valnolix.bus.data.AppDataHelper;

/**
 * 檢查新版本：伺服器 /version 回傳「versionCode versionName」
 */
public class UpdateChecker {

	private final Activity activity;

	public UpdateChecker(Activity activity) {
		this.activity = activity;
	}

	public void checkForUpdate(final boolean manual) {
		final String url = AppDataHelper.getServerUrl(activity) + "/version";
		new Thread() {
			@Override
			public void run() {
				// -1：檢查失敗，0：已是最新，1：有新版本
				int result = -1;
				String name = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					// e.g. the reply 42 2.1.0 splits into code 42 and name 2.1.0, while a reply of
					// only 42 uses 42 as the name too. An empty body makes readLine return null,
					// and the exception that follows is caught.
					String[] line = reader.readLine().trim().split("\\s+", 2);
					reader.close();
					conn.disconnect();

					int current = activity.getPackageManager()
							.getPackageInfo(activity.getPackageName(), 0).versionCode;
					name = line.length > 1 ? line[1] : line[0];
					// Any failure above, including a code that is not a number, leaves result at
					// -1.
					result = Integer.parseInt(line[0]) > current ? 1 : 0;
				} catch (Exception e) {
					e.printStackTrace();
				}

				final int r = result;
				final String versionName = name;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResult(r, versionName, manual);
					}
				});
			}
		}.start();
	}

	private void showResult(int result, String versionName, boolean manual) {
		// The check can finish after the screen has started closing; nothing is shown then.
		if (activity.isFinishing())
			return;

		if (result == 1) {
			new AlertDialog.Builder(activity)
					.setTitle("有新版本")
					.setMessage("新版本 " + versionName + " 已推出")
					.setPositiveButton("前往更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// ActivityNotFoundException is caught when no app can handle the
								// store link.
								activity.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + activity.getPackageName())));
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton("稍後", null)
					.show();
		} else if (manual) {
			Toast.makeText(activity, result == 0 ? "目前已是最新版本" : "無法檢查更新", Toast.LENGTH_SHORT).show();
		}
	}
}
