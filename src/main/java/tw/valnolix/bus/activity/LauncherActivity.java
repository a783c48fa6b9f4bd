/*
 * Home screen that copies the bundled route database and hands ten button rows to the inherited
 * bindButtons. All the buttons share one click listener, which opens car tracking, saved stops,
 * Taichung fares or a route list for a region, and tells each screen whether to show an
 * interstitial.
 */
package tw.valnolix.bus.activity;

import android.os.Bundle;
import android.view.View;

import tw.valnolix.bus.R;

/**
 * 啟動畫面：各功能按鈕
 */
public class LauncherActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		copyRawDatabase(R.raw.busroute);

		bindButtons(new Object[][] {
				row(R.id.btnTaipei, R.drawable.ic_route, "台北市"),
				row(R.id.btnTaoyuan, R.drawable.ic_route, "桃園市"),
				row(R.id.btnTaichung, R.drawable.ic_route, "台中市"),
				row(R.id.btnTainan, R.drawable.ic_route, "台南市"),
				row(R.id.btnKaohsiung, R.drawable.ic_route, "高雄市"),
				row(R.id.btnHighway, R.drawable.ic_route, "公路客運"),
				row(R.id.btnOtherCity, R.drawable.ic_route, "其他縣市"),
				row(R.id.btnCarQuery, R.drawable.ic_car, "車輛追蹤"),
				row(R.id.btnMyStop, R.drawable.ic_my_stop, "常用站牌"),
				row(R.id.btnTaichungPrice, R.drawable.ic_price, "台中票價")
		});
	}

	/**
	 * Each row is {view id, icon id, label, listener}, the shape passed to bindButtons.
	 */
	private Object[] row(int viewId, int iconId, String label) {
		return new Object[] {viewId, iconId, label, clickListener};
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnCarQuery)
				CarQuery.launch(LauncherActivity.this, shouldShowInterstitial());
			else if (id == R.id.btnMyStop)
				MyStop.launch(LauncherActivity.this, shouldShowInterstitial());
			else if (id == R.id.btnTaichungPrice)
				TaichungPrice.start(LauncherActivity.this, shouldShowInterstitial());
			else
				RouteList.start(LauncherActivity.this, region(id), shouldShowInterstitial());
		}
	};

	// 按鈕對應的地區
	private static int region(int id) {
		// Any id not listed here, such as btnOtherCity, falls through to 0; e.g. btnTaichung gives
		// 5, the same code TaichungPrice passes to load its routes.
		if (id == R.id.btnTaipei) return 1;
		if (id == R.id.btnTaoyuan) return 3;
		if (id == R.id.btnTaichung) return 5;
		if (id == R.id.btnTainan) return 7;
		if (id == R.id.btnKaohsiung) return 8;
		if (id == R.id.btnHighway) return 10;
		return 0;
	}
}
