/*
 * Lets the user pick the light or dark theme, stores the choice under the theme preference, and
 * recreates the activity so that BaseActivity applies it.
 */
package tw.valnolix.bus.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

/**
 * 選擇深淺色佈景主題
 */
public class ThemeDialog {

	private final Activity activity;

	public ThemeDialog(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		new AlertDialog.Builder(activity)
				.setTitle("選擇佈景主題")
				.setItems(new String[] {"淺色", "深色"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 0 淺色，1 深色
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
								.putInt("theme", which).commit();
						// commit writes synchronously, so the recreated activity's onCreate
						// already reads the new value.
						activity.recreate();
					}
				})
				.show();
	}
}
