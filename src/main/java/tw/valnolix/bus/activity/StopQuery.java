/*
 * Shows every route that passes a named stop with live arrival estimates, refreshing them in a
 * loop. onCreate numbers the stops and starts an UpdateThread, which fetches estimates off the
 * main thread and posts them back. A success waits five seconds, then counts down 25 seconds one
 * tick per second through scheduleUpdate; a failure waits three seconds, then counts down three.
 * While paused, any step of this cycle stops and sets pendingRefresh, and onResume restarts it at
 * once. Tapping a row opens a two-item menu that leads to the route or to its map.
 */
package tw.valnolix.bus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import java.util.Collections;
import java.util.List;

import tw.valnolix.bus.R;
import tw.valnolix.bus.ad.AdBanner;
import tw.valnolix.bus.adapter.StopRouteAdapter;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.data.AppDataHelper;
import tw.valnolix.bus.data.BusStatusFetcher;
import tw.valnolix.bus.data.RouteDatabase;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.model.StopGroup;

public class StopQuery extends BaseActivity {
	String stopName;
	ListView stopListView;
	StopRouteAdapter stopAdapter;
	TextView updateText;
	Stop[] stops;
	List<Stop> stopItems;

	QuickAction actionMenu;

	/**
	 * Starts the activity with a stop group that the caller has already built; onCreate reads both
	 * extras back under the same keys.
	 */
	public static final void launch(Context context, String stopName,
			StopGroup stopList) {
		Intent intent = new Intent(context, StopQuery.class);
		intent.putExtra("STOP_NAME", stopName);
		intent.putExtra("STOP_LIST", stopList);
		context.startActivity(intent);
	}

	public static final void launchForStop(Context context, Stop stop) {
		RouteDatabase db = new RouteDatabase(context);
		StopGroup stopList = db.findStopsByName(stop.city, stop.name);
		db.close();

		// A null group still launches the activity, whose onCreate then shows its own message and
		// returns before building the list.
		if (stopList == null)
			Toast.makeText(context, "找不到站牌行經路線的資料", Toast.LENGTH_LONG).show();

		Intent intent = new Intent(context, StopQuery.class);
		intent.putExtra("STOP_NAME", stop.name);
		intent.putExtra("STOP_LIST", stopList);
		context.startActivity(intent);
	}

	/**
	 * Seconds left before the next fetch, set and counted down by scheduleUpdate and cleared by
	 * the Refresh menu item.
	 */
	int countdown = 0;
	boolean pendingRefresh = false;
	boolean paused = false;
	boolean firstQuery = true;

	Handler handler = new Handler();

	AdBanner adBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_query);

		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}

		stopName = getIntent().getStringExtra("STOP_NAME");
		stopItems = (List<Stop>) getIntent().getSerializableExtra("STOP_LIST");

		setTitle(stopName);

		if (stopItems == null) { // Should not happened!
			Toast.makeText(this, "載入站牌發生問題，請重新嘗試", Toast.LENGTH_LONG).show();
			return;
		}

		// Ids 0 and 1 are the actionId values that menuListener branches on.
		ActionItem queryRouteItem = new ActionItem(0, "\n查詢路線\n");
		ActionItem queryMapItem = new ActionItem(1, "\n查看地圖\n");

		actionMenu = new QuickAction(this, 0);
		actionMenu.addActionItem(queryRouteItem);
		actionMenu.addActionItem(queryMapItem);
		actionMenu.setOnActionItemClickListener(menuListener);

		stopAdapter = new StopRouteAdapter(this, stopItems);

		stopListView = (ListView) findViewById(R.id.listStops);
		stopListView.setAdapter(stopAdapter);
		stopListView.setOnItemClickListener(itemClickListener);

		updateText = (TextView) findViewById(R.id.txtUpdate);

		// stops starts null, so this block runs when the activity is created and fills the array
		// in the list's first order.
		if (stops == null) {
			stops = new Stop[stopItems.size()];
			int i = 0;
			for (Stop s : stopItems) {
				// When the stop's direction equals returnDirection, the row shows the departure
				// terminal, otherwise the destination.
				if (s.direction == s.returnDirection)
					s.headsign = s.departure;
				else
					s.headsign = s.destination;
				stops[i] = s;
				// The index records each stop's slot in stops, so fetched results can find their
				// stop again after stopItems has been re-sorted.
				s.index = i;
				i++;
			}
			stopAdapter.notifyDataSetChanged();

			new UpdateThread().start();
		}

		adBanner = new AdBanner(this, getResources().getString(
				R.string.ad_stop_query));
		adBanner.attach((LinearLayout) findViewById(R.id.ADView));
	}

	@Override
	protected void onStart() {
		super.onStart();

		MyApplication application = (MyApplication) getApplication();
		Tracker tracker = application.getDefaultTracker();
		tracker.setScreenName("站牌查詢");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	class UpdateThread extends Thread {
		@Override
		public void run() {
			try {
				// Runs on this worker thread; a null result is turned into an exception so that it
				// takes the same failure path as any thrown error.
				final Stop[] newInfos = new BusStatusFetcher(StopQuery.this, AppDataHelper.getRegion(StopQuery.this)).fetch(stops);

				if (newInfos == null)
					throw new Exception();

				MyApplication application = (MyApplication) getApplication();
				Tracker tracker = application.getDefaultTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("站牌查詢")
						.setAction(firstQuery ? "查詢" : "更新").setLabel(stopName)
						.build());
				// After the first successful fetch, later events are labelled as updates instead
				// of queries.
				firstQuery = false;

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Written on the main thread, where the list and the time sort read them.
						for (int i = 0; i < newInfos.length; ++i) {
							// Results are matched through the stored index rather than their own
							// position, so their order does not matter; the objects in stops are
							// the ones the list holds, which is why the adapter sees the new
							// values.
							Stop s = stops[newInfos[i].index];
							s.estimate = newInfos[i].estimate;
							s.status = newInfos[i].status;
							s.detail = newInfos[i].detail;
						}
						stopAdapter.notifyDataSetChanged();
						onUpdateSucceeded();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

				handler.post(new Runnable() {
					@Override
					public void run() {
						onUpdateFailed();
					}
				});
			}
		}
	}

	/**
	 * Queues the retry: three seconds of delay, then scheduleUpdate starts a three-second
	 * countdown, so the next fetch starts about six seconds later.
	 */
	public void onUpdateFailed() {
		if (paused) {
			pendingRefresh = true;
			return;
		}

		updateText.setText("時間更新失敗，五秒後重試");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleUpdate(true, 3);
			}
		}, 3000);
	}

	public void onUpdateSucceeded() {
		if (paused) {
			pendingRefresh = true;
			return;
		}

		updateText.setText("到站時間已更新");
		// After five seconds of showing the success text, a 25-second countdown starts before the
		// next fetch.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleUpdate(true, 25);
			}
		}, 5000);

		// Fifteen seconds after a success, the rate prompt is offered unless the preference has
		// been set to false; any error from it is only printed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					final SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(StopQuery.this);
					if (preferences.getBoolean("ShouldPromptRate67", true))
						hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(StopQuery.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 15000);
	}

	public void scheduleUpdate(boolean immediate, int second) {
		// A cycle that stops here while paused is remembered, so that onResume can restart it.
		if (paused) {
			pendingRefresh = true;
			return;
		}

		// An immediate call sets the count; a tick lowers it by one. For example, (true, 25) shows
		// 25, then ticks 24 down to 1, and the tick that reaches 0 starts a fetch.
		if (immediate)
			countdown = second;
		else
			--countdown;

		// A value of 0 or below starts a fetch at once, which is how onResume's (true, 0) and the
		// Refresh item's countdown = 0 take effect.
		if (countdown <= 0) {
			new UpdateThread().start();
			updateText.setText("更新中");
		} else {
			updateText.setText(countdown + "秒後更新");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleUpdate(false, 0);
				}
			}, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		if (adBanner != null)
			adBanner.destroy();
		// Clears pending ticks, retries and the rate prompt so none of them run after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Once set, the next step of the update cycle stops and records pendingRefresh instead of
		// touching the views.
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (pendingRefresh) {
			pendingRefresh = false;
			scheduleUpdate(true, 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stop_query, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Position of the row last tapped, read by menuListener when one of its items is chosen.
	 */
	int selectedIndex = 0;

	QuickAction.OnActionItemClickListener menuListener = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction menu, final int position, final int actionId) {
			// Looked up in stopItems, so after a time sort it follows the sorted order.
			Stop selectedStop = stopItems.get(selectedIndex);
			if (actionId == 0) {
				RouteQuery.startByRouteId(StopQuery.this, selectedStop.city,
						selectedStop.routeId);

			} else if (actionId == 1) {
				// The map needs the route with its stops loaded; a missing route or a failed load
				// shows the error toast, and the database is closed on both paths.
				RouteDatabase db = new RouteDatabase(StopQuery.this);
				Route route = db.getRoute(selectedStop.city, selectedStop.routeId);
				
				boolean success = false;
				if (route != null) {
					success = db.loadStops(route);
				}

				if (success) {
					RouteMap.startWithStop(StopQuery.this, route, selectedStop);
				} else {
					Toast.makeText(StopQuery.this, "發生錯誤", Toast.LENGTH_SHORT)
							.show();
				}

				db.close();
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedIndex = position;
			actionMenu.show(view);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.Refresh) {
			// The running countdown picks this up and refreshes on its next tick
			countdown = 0;
			return true;
		} else if (id == R.id.sortByTime && stopItems != null) {
			// Sorting reorders only stopItems; stops and each stop's index stay as they were, so
			// later fetch results still reach the right objects.
			Collections.sort(stopItems, Stop.TIME_COMPARATOR);
			stopAdapter.notifyDataSetChanged();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
