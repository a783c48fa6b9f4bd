/*
 * Adds a small grey text banner to a given container and removes it again. attach first calls
 * destroy, so attaching twice leaves a single banner, in the new container.
 */
package tw.valnolix.bus.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 橫幅廣告。廣告聯播網未重建：這裡只是一個佔位的橫幅。
 */
public class AdBanner {

	private final Activity activity;
	private TextView banner;

	public AdBanner(Activity activity, String adUnitId) {
		// adUnitId 僅供真正的廣告使用
		this.activity = activity;
	}

	public void attach(LinearLayout container) {
		destroy();
		banner = new TextView(activity);
		banner.setText("廣告");
		banner.setTextSize(12);
		banner.setTextColor(Color.DKGRAY);
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.LTGRAY);
		banner.setPadding(0, 8, 0, 8);
		container.addView(banner, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void destroy() {
		// Detaching only when the view still has a parent means calling destroy before attach, or
		// twice, does nothing.
		if (banner != null && banner.getParent() != null)
			((ViewGroup) banner.getParent()).removeView(banner);
		banner = null;
	}
}
