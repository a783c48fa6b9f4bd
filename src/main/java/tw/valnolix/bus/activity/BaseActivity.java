/*
 * Base for every screen: it picks the dark or light theme from the default preferences, shows a
 * dialog when the launching intent asks for an interstitial, and closes the screen when the
 * toolbar's home button is pressed.
 */
package tw.valnolix.bus.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import tw.valnolix.bus.R;

/**
 * 所有畫面的基底：佈景主題、返回鍵、插頁式廣告
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// 深色佈景主題（須在建立畫面前設定）
		if (prefs.getInt("theme", -1) == 1)
			setTheme(R.style.AppTheme_Dark);

		super.onCreate(savedInstanceState);

		// 插頁式廣告：廣告聯播網未重建，以一般對話框代替
		if (savedInstanceState == null && getIntent().getBooleanExtra("ShowInterstitial", false)) {
			// Runs only on a fresh start, so a recreate, such as the one ThemeDialog triggers
			// after a theme change, does not show the dialog again; the time it is shown is saved
			// in milliseconds.
			prefs.edit().putLong("InterstitialAdLastShownMs", System.currentTimeMillis()).apply();
			new AlertDialog.Builder(this)
					.setMessage("廣告")
					.setPositiveButton("關閉", null)
					.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 左上角返回
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
