/*
 * Shows fares for a Taichung route. onCreate loads the region-5 route list once and opens the
 * route picker straight away, and the button reopens it. Each choice queries the database for that
 * route's fares and shows them in the list, with the route name as the title.
 */
package tw.valnolix.bus.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import tw.valnolix.bus.R;
import tw.valnolix.bus.adapter.PriceAdapter;
import tw.valnolix.bus.data.RouteDatabase;
import tw.valnolix.bus.model.Route;

/**
 * 台中市公車票價
 */
public class TaichungPrice extends BaseActivity {

	ArrayList<Route> routes;
	ListView listPrices;

	/**
	 * BaseActivity.onCreate reads showInterstitial back through the ShowInterstitial extra.
	 */
	public static void start(Context context, boolean showInterstitial) {
		Intent intent = new Intent(context, TaichungPrice.class);
		intent.putExtra("ShowInterstitial", showInterstitial);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taichung_price);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		listPrices = (ListView) findViewById(R.id.listPrices);

		// 台中市路線
		RouteDatabase db = new RouteDatabase(this);
		routes = db.getRoutes(5, null);
		db.close();

		findViewById(R.id.btnChooseRoute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseRoute();
			}
		});
		chooseRoute();
	}

	// 選擇路線
	void chooseRoute() {
		// Both the first call from onCreate and every later button press stop here when the
		// database gave no routes, so no empty picker is shown.
		if (routes == null || routes.isEmpty()) {
			Toast.makeText(this, "無法取得路線列表", Toast.LENGTH_LONG).show();
			return;
		}
		// The dialog items follow the order of routes, so the tapped index which maps straight
		// back to routes.get(which).
		String[] names = new String[routes.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = routes.get(i).name;

		new AlertDialog.Builder(this)
				.setTitle("選擇路線")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showPrices(routes.get(which));
					}
				})
				.show();
	}

	// 顯示各站票價
	void showPrices(Route route) {
		setTitle(route.name);
		RouteDatabase db = new RouteDatabase(this);
		ArrayList<HashMap<String, String>> prices = db.getPrices(route.routeId);
		db.close();
		// A null fare list is shown as an empty list, which clears the fares of the route shown
		// before.
		if (prices == null)
			prices = new ArrayList<HashMap<String, String>>();
		listPrices.setAdapter(new PriceAdapter(this, prices));
	}
}
