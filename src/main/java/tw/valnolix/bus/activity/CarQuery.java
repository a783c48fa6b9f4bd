/*
 * Tracks a user-chosen list of buses by car number and shows where each one is. Saved car numbers
 * are read from preferences into buses, which CarAdapter displays. RefreshThread sends them to
 * BusStatusFetcher off the main thread, copies the answers onto the same BusCar objects, finds
 * each bus's current stop in RouteDatabase and builds its status text. When a fetch ends, work is
 * posted to the main handler, which redraws the list and runs a countdown chain
 * (scheduleNextUpdate or scheduleRetry, then scheduleRefresh) that starts the next fetch. The
 * paused flag cuts that chain while the screen is hidden, and onResume restarts it at once.
 */
package tw.valnolix.bus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import java.util.ArrayList;
import java.util.Locale;

import tw.valnolix.bus.R;
import tw.valnolix.bus.ad.AdBanner;
import tw.valnolix.bus.adapter.CarAdapter;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.data.AppDataHelper;
import tw.valnolix.bus.data.BusStatusFetcher;
import tw.valnolix.bus.data.RouteDatabase;
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Stop;

/**
 * 車輛查詢
 */
public class CarQuery extends BaseActivity {
	
	/**
	 * Default preferences; loadStickedBuses reads the saved car numbers from the "stickedBuses"
	 * key.
	 */
	SharedPreferences prefs;
	
	TextView updateText;
	CarAdapter carAdapter;
	
	// 用來更新車輛資料
	Handler handler = new Handler();
	/**
	 * Seconds left before the next fetch: scheduleRefresh sets it when reset is true and lowers it
	 * by one on each one-second tick.
	 */
	int retryCountdown = 0;
	/**
	 * Set when the chain stops because the screen is paused, so onResume knows to restart it.
	 */
	boolean pendingRefresh = false;
	/**
	 * Set in onPause and cleared in onResume; each of the three scheduling methods checks it first
	 * and stops the chain while it is true.
	 */
	boolean paused = false;
	/**
	 * Picks the analytics action for each bus event; it turns false only after a whole fetch
	 * succeeds, so a failed first try keeps it true.
	 */
	boolean firstLoad = true;
	
	AdBanner adHelper;
	
	/**
	 * The same list object is held by carAdapter and read by RefreshThread, so adding here and
	 * calling notifyDataSetChanged is enough to show a new row.
	 */
	ArrayList<BusCar> buses = new ArrayList<BusCar>();
	/**
	 * Written by itemClickListener just before a menu opens, then read by contextMenuListener to
	 * know which bus the chosen item acts on.
	 */
	int selectedIndex = 0;
	
	EditText busIdInput;
	ImageButton addButton;
	
	// 選單
	QuickAction routeContextMenu, stopContextMenu;
	/**
	 * Item ids 0 to 3 match the ActionItem ids built in setupLists; stopContextMenu carries only
	 * id 0, so route and stop queries are offered only for buses with route data.
	 */
	QuickAction.OnActionItemClickListener contextMenuListener = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction contextMenu, int anchorPosition, int itemId) {
			final BusCar bus = buses.get(selectedIndex);
			if (itemId == 0) {
				// 修改別名
				AlertDialog.Builder nameBuilder = new AlertDialog.Builder(CarQuery.this);
				nameBuilder.setMessage("請輸入" + bus.carId + "的別名");
				
				final EditText nameInput = new EditText(CarQuery.this);
				nameBuilder.setView(nameInput);
				
				nameBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Whatever text is entered becomes the alias, an empty one included; the
						// list is redrawn and then written back through the adapter.
						bus.alias = nameInput.getText().toString();
						
						carAdapter.notifyDataSetChanged();
						
						// 存檔
						carAdapter.save();
					}
				});
				nameBuilder.setNegativeButton("取消", null);
				
				nameBuilder.show();
			} else if (itemId == 1) {
				// 查詢路線
				RouteQuery.startByRouteId(CarQuery.this, bus.cityCode, bus.routeId);
			} else if (itemId == 2) {
				// 查詢站牌
				if (bus.stop != null) {
					// bus.stop is filled by RefreshThread only when a stop was matched, so a bus
					// not yet fetched or with no matched stop gets the toast instead.
					StopQuery.launchForStop(CarQuery.this, bus.stop);
				} else {
					Toast.makeText(CarQuery.this, "無法查詢站牌", Toast.LENGTH_SHORT).show();
				}
			} else if (itemId == 3) {
				// 附近站牌
				if (bus.stop != null) {
					NearbyStop.launchForStop(CarQuery.this, bus.stop);
				} else {
					Toast.makeText(CarQuery.this, "無法查詢站牌", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Puts the caller's flag into the "ShowInterstitial" extra; nothing in this class reads it.
	 */
	public static void launch(Context context, boolean showInterstitial) {
		Intent intent = new Intent(context, CarQuery.class);
		intent.putExtra("ShowInterstitial", showInterstitial);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_car_query);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        	actionBar.setDisplayHomeAsUpEnabled(true);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		updateText = (TextView)findViewById(R.id.txtUpdate);
		
		// 只顯示目前有在運行的車輛
		CheckBox chkShowOnlineOnly = (CheckBox)findViewById(R.id.chkShowOnlineOnly);
		chkShowOnlineOnly.setOnCheckedChangeListener(onlineOnlyListener);
		
		// Must run before loadStickedBuses, which calls notifyDataSetChanged on the carAdapter
		// created here.
		setupLists();
		
		// 只有在未有任何車輛時才載入已儲存的車輛
		if (buses.size() == 0)
			loadStickedBuses();
		
		// 更新車輛位置
		pendingRefresh = false;
		// pendingRefresh is cleared first so the onResume that follows does not start a second
		// fetch. If buses is still empty the thread returns without scheduling anything, and
		// updates begin only once a bus is added.
		new RefreshThread().start();
		
		// 加入追蹤車輛
		busIdInput = (EditText)findViewById(R.id.edtBusId);
		addButton = (ImageButton)findViewById(R.id.btnAddBus);
		addButton.setOnClickListener(addClickListener);
		
		// 廣告
		adHelper = new AdBanner(this, getResources().getString(R.string.ad_car_query));
		adHelper.attach((LinearLayout)findViewById(R.id.ADView));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Tracker tracker = ((MyApplication)getApplication()).getDefaultTracker();
        tracker.setScreenName("車輛追蹤");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	private void setupLists() {
		ActionItem routeMenuChangeName = new ActionItem(0, "\n更改別名\n"),
				   routeMenuOpenRoute = new ActionItem(1, "\n查詢路線\n"),
				   routeMenuOpenStop = new ActionItem(2, "\n查詢站牌\n"),
				   routeMenuNearby = new ActionItem(3, "\n附近站牌\n");
		routeContextMenu = new QuickAction(this, 0);
		routeContextMenu.addActionItem(routeMenuChangeName);
		routeContextMenu.addActionItem(routeMenuOpenRoute);
		routeContextMenu.addActionItem(routeMenuOpenStop);
		routeContextMenu.addActionItem(routeMenuNearby);
		routeContextMenu.setOnActionItemClickListener(contextMenuListener);
		
		// The rename item is reused here, so buses without route data offer renaming only.
		stopContextMenu = new QuickAction(this, 0);
		stopContextMenu.addActionItem(routeMenuChangeName);
		stopContextMenu.setOnActionItemClickListener(contextMenuListener);
		
		carAdapter = new CarAdapter(this, buses);
		
		ListView listCar = (ListView)findViewById(R.id.listCars);
		listCar.setAdapter(carAdapter);
		listCar.setOnItemClickListener(itemClickListener);
	}
	
	CompoundButton.OnCheckedChangeListener onlineOnlyListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The adapter applies the filter itself; notifyDataSetChanged makes the list redraw
			// with it.
			if (isChecked)
				carAdapter.setShowOnlineOnly(true);
			else
				carAdapter.setShowOnlineOnly(false);
			
			carAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Failure path: waits 3 s, then counts down 3 more seconds before fetching again. Returning
	 * while paused ends the chain and sets pendingRefresh. Steps of another chain still queued are
	 * dropped, so only one chain goes on.
	 */
	public void scheduleRetry() {
		if (paused) {
			pendingRefresh = true;
			return;
		}
		handler.removeCallbacksAndMessages(null);
		
		updateText.setText("更新失敗，五秒後重試");
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Traced: after the 3000 ms wait the text shows 3, 2 and 1 a second apart, and the
				// next tick reaches zero and fetches, about 6 s after the failure.
				scheduleRefresh(true, 3);
			}
		}, 3000);
	}
	
	public void scheduleNextUpdate() {
		if (paused) {
			pendingRefresh = true;
			return;
		}
		// A fetch started by adding a bus ends here too; the other chain's queued steps are dropped.
		handler.removeCallbacksAndMessages(null);
		
		updateText.setText("車輛資訊已更新");
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Traced: the "updated" text stays 5 s, then 25 counts down to 1 once a second,
				// and the fetch starts on the following tick, about 30 s after the success.
				scheduleRefresh(true, 25);
			}
		}, 5000);
	}
	
	/**
	 * With reset true the countdown starts at delay, and a delay of 0 or less fetches at once, as
	 * onResume uses. Each later tick passes reset false and lowers the count by one. Once a fetch
	 * starts, ticking stops, and the chain goes on only when the thread posts scheduleNextUpdate
	 * or scheduleRetry.
	 */
	public void scheduleRefresh(boolean reset, int delay) {
		if (paused) {
			pendingRefresh = true;
			return;
		}
		
		if (reset)
			retryCountdown = delay;
		else
			retryCountdown--;
		
		// 重試時間已到，再重新取得一次
		if (retryCountdown <= 0) {
			new RefreshThread().start();
			
			updateText.setText("更新中");
		} else {
			updateText.setText(retryCountdown + "秒後更新");
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleRefresh(false, 0);
				}
			}, 1000);
		}
	}
	
	private void loadStickedBuses() {
		// 將先前儲存的車輛資料加入buses中
		try {
			// Entries are split on "_|", and each holds a car number optionally followed by a
			// comma and an alias, e.g. "123-AB,home" gives car 123-AB with alias home. The default
			// "_|" splits into no entries because Java drops trailing empty strings, so nothing is
			// added.
			String stickyBusIds = prefs.getString("stickedBuses", "_|");
			String[] busIds = stickyBusIds.split("_\\|");
			for (int i = 0; i < busIds.length; i++) {
				BusCar bus = new BusCar(AppDataHelper.getRegion(this));
				
				String[] busData = busIds[i].split(",");
				bus.carId = busData[0];
				// -50 marks a bus known only by its car number; itemClickListener gives such rows
				// the rename-only menu until a fetch sets a real route.
				bus.routeId = -50;
				bus.sticked = true;
				
				// 有儲存別名時一併載入
				if (busData.length > 1)
					bus.alias = busData[1];
				
				buses.add(bus);
			}
			
			carAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	//---- 選項 ----//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_car_query, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.busStopMap) {
			OnlineBusMap.launch(this, buses);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		
		// 暫停期間有排定的更新時，立即重新更新
		if (pendingRefresh) {
			pendingRefresh = false;
			// A reset with delay 0 makes scheduleRefresh fetch at once.
			scheduleRefresh(true, 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (adHelper != null)
			adHelper.destroy();
		
		super.onDestroy();
	}
	
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the presence of "-" is checked, and the number is upper-cased with the default
			// locale, so "123-ab" is stored as "123-AB".
			String busId = busIdInput.getText().toString();
			
			// 以"-"符號判斷該車輛號碼是否正確
			if (busId.contains("-")) {
				BusCar bus = new BusCar(AppDataHelper.getRegion(CarQuery.this));
				
				bus.carId = busId.toUpperCase(Locale.getDefault());
				bus.routeId = -50;
				bus.sticked = true;
				
				buses.add(bus);
				
				busIdInput.setText("");
				
				// Saved before the fetch starts, so the new bus is stored whether or not that
				// fetch succeeds.
				carAdapter.save();
				carAdapter.notifyDataSetChanged();
				
				// 開背景線程查詢路線
				new RefreshThread().start();
				
				Toast.makeText(CarQuery.this, "已加入追蹤，點選右方大頭釘可移除", Toast.LENGTH_SHORT).show();
				
				// 隱藏鍵盤
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(busIdInput.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(CarQuery.this, "請輸入完整車號，包含「-」符號，如123-AB", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BusCar bus = buses.get(position);
			selectedIndex = position;
			
			// -1 and -50 are the no-route markers, which get the rename-only menu.
			if (bus.routeId == -1 || bus.routeId == -50) // 無路線資料或只有車號
				stopContextMenu.show(view);
			else
				routeContextMenu.show(view);
		}
	};
	
	/**
	 * Runs one fetch for every bus in the list and reports the outcome to the main thread, ending
	 * by posting scheduleNextUpdate or, on any exception, scheduleRetry.
	 */
	class RefreshThread extends Thread {
		
		@Override
		public void run() {
			try {
				// This return happens inside the try, so nothing is posted and the chain stops
				// until another thread is started.
				if (buses.size() == 0)
					return;
				
				BusStatusFetcher fetcher = new BusStatusFetcher(CarQuery.this, AppDataHelper.getRegion(CarQuery.this));
				
				// 將buses中的車輛資料存入陣列
				BusCar[] bl = new BusCar[buses.size()];
				// The array holds the same BusCar objects as buses, so the fields written below
				// show up in the list without replacing any entry.
				int i = 0;
				for (BusCar b : buses) {
					bl[i] = b;
					i++;
				}
				
				// A null result is turned into an exception so the single catch below schedules
				// the retry.
				BusCar[] mbl = fetcher.fetch(bl);
				if (mbl == null) { // 更新失敗
					throw new Exception();
				}
				
				// 將更新的結果存入buses中
				for (i = 0; i < mbl.length; i++) {
					// Results are matched by index to the array sent, so fetch's output order must
					// follow it; a bus added or removed meanwhile does not shift them.
					BusCar m = bl[i];
					
					// Only fetched fields are copied, so carId, alias and sticked on the tracked
					// object are kept.
					m.routeId = mbl[i].routeId;
					m.dataTime = mbl[i].dataTime;
					m.azimuth = mbl[i].azimuth;
					m.longitude = mbl[i].longitude;
					m.latitude = mbl[i].latitude;
					m.speed = mbl[i].speed;
					m.arrivalState = mbl[i].arrivalState;
					m.busStatus = mbl[i].busStatus;
					m.dutyStatus = mbl[i].dutyStatus;
					m.cityCode = mbl[i].cityCode;
					m.direction = mbl[i].direction;
					m.providerId = mbl[i].providerId;
					
					// 查詢車輛目前所在的站牌
					RouteDatabase rdb = new RouteDatabase(CarQuery.this);
					
					// Runs after the copy because the lookup uses the fresh data; a new database
					// is opened and closed for each bus.
					Stop s = rdb.findStopByBus(m);
					
					rdb.close();
					
					if (s != null) {
						// E.g. route R toward D at stop S with arrivalState 0 reads "R  往  D", a
						// line break, then "S  進站"; any other state gives 離站, and a bus not in
						// service gets 非營運狀態 instead.
						m.stop = s;
						// 站牌字串
						m.statusText = s.routeName + "  往  " + s.destination + "\n" + s.name;

						if (m.isInService())
							m.statusText += m.arrivalState == 0 ? "  進站" : "  離站";
						else
							m.statusText += "  非營運狀態";
					} else {
						m.statusText = "車輛在線，但找不到站牌資訊\n可能偏離路線或收班";
					}
					
					// 記錄事件
					Tracker tracker = ((MyApplication)getApplication()).getDefaultTracker();
					// One analytics event is sent per bus per fetch, labelled with its car number.
					String action = firstLoad ? "查詢" : "更新"; // 第1次載入還是更新
					tracker.send(new HitBuilders.EventBuilder()
						    .setCategory("車輛追蹤")     // 事件分類
						    .setAction(action)         // 事件動作
                            .setLabel(m.carId)        // 動作標籤
                            .build());
				}
				
				firstLoad = false;
				
				// The adapter and views must be touched on the main thread, so the redraw and the
				// next schedule run through the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						carAdapter.notifyDataSetChanged();
						
						scheduleNextUpdate();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
				
				// Any failure, the null fetch result included, ends in scheduleRetry on the main
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						scheduleRetry();
					}
				});
			}
		}
	}
}
