/*
 * Shows a searchable list of bus routes for one region, chosen by the integer REGION extra that
 * start() puts in the intent. onCreate inflates a keypad layout picked by region into the keyboard
 * frame, wires its buttons, and fills the routes list from RouteDatabase; that same list object
 * backs RouteAdapter, so every handler rewrites routes in place and then notifies the adapter.
 * Button handlers build the search text held in query and pass it to loadRoutes, which reloads
 * from the database and, for region 0, reapplies the city filter using routesBackup. Tapping a row
 * opens one of two route query screens depending on the route's region.
 */
package tw.valnolix.bus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Iterator;

import tw.valnolix.bus.R;
import tw.valnolix.bus.adapter.RouteAdapter;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.data.AppDataHelper;
import tw.valnolix.bus.data.RouteDatabase;
import tw.valnolix.bus.model.Route;

public class RouteList extends BaseActivity {
	/**
	 * Shared with RouteAdapter and indexed by row position in itemClickListener, so it is only
	 * ever cleared and refilled, never replaced by a new list.
	 */
	private ArrayList<Route> routes = new ArrayList<Route>();
	private RouteAdapter routeAdapter;
	private int region;
	/**
	 * Text typed so far on the keypad; handlers append to it, replace it, or reset it to empty
	 * before calling loadRoutes.
	 */
	private String query;
	
	/**
	 * The extra keys written here must match the ones onCreate reads; REGION selects the keypad,
	 * the database rows and the analytics screen name.
	 */
	public static void start(Context context, int region, boolean isFirstOpen) {
		Intent intent = new Intent(context, RouteList.class);
		intent.putExtra("REGION", region);
		intent.putExtra("ShowInterstitial", isFirstOpen);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_list);
		// A missing REGION extra falls back to region 1, which gets the keyboard_layout_tp keypad.
		region = getIntent().getIntExtra("REGION", 1);
		query = "";
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Create Keyboard View
		if (region == 1) {
			View v = getLayoutInflater().inflate(R.layout.keyboard_layout_tp, null);
			FrameLayout keyboard = (FrameLayout)findViewById(R.id.keyboard);
			keyboard.addView(v);
			setupTaipeiButtons();
		} else if (region == 3) {
			View v = getLayoutInflater().inflate(R.layout.keyboard_layout_ty, null);
			FrameLayout keyboard = (FrameLayout)findViewById(R.id.keyboard);
			keyboard.addView(v);
			setupTaoyuanButtons();
		} else if (region == 5) {
			View v = getLayoutInflater().inflate(R.layout.keyboard_layout_tc, null);
			FrameLayout keyboard = (FrameLayout)findViewById(R.id.keyboard);
			keyboard.addView(v);
			setupTaichungButtons();
		} else if (region == 7) {
			View v = getLayoutInflater().inflate(R.layout.keyboard_layout_tn, null);
			FrameLayout keyboard = (FrameLayout)findViewById(R.id.keyboard);
			keyboard.addView(v);
			setupTainanButtons();
		} else if (region == 8) {
			View v = getLayoutInflater().inflate(R.layout.keyboard_layout_kh, null);
			FrameLayout keyboard = (FrameLayout)findViewById(R.id.keyboard);
			keyboard.addView(v);
			setupKaohsiungButtons();
		} else if (region == 10) {
			View v = getLayoutInflater().inflate(R.layout.keyboard_layout_hw, null);
			FrameLayout keyboard = (FrameLayout)findViewById(R.id.keyboard);
			keyboard.addView(v);
		} else if (region == 0) {
			View v = getLayoutInflater().inflate(R.layout.keyboard_layout_other, null);
			FrameLayout keyboard = (FrameLayout)findViewById(R.id.keyboard);
			keyboard.addView(v);
			setupOtherRegionButtons();
		}
		
		// Number buttons
        findViewById(R.id.btn1).setOnClickListener(searchListener);
        findViewById(R.id.btn2).setOnClickListener(searchListener);
        findViewById(R.id.btn3).setOnClickListener(searchListener);
        findViewById(R.id.btn4).setOnClickListener(searchListener);
        findViewById(R.id.btn5).setOnClickListener(searchListener);
        findViewById(R.id.btn6).setOnClickListener(searchListener);
        findViewById(R.id.btn7).setOnClickListener(searchListener);
        findViewById(R.id.btn8).setOnClickListener(searchListener);
        findViewById(R.id.btn9).setOnClickListener(searchListener);
        findViewById(R.id.btn0).setOnClickListener(searchListener);

        // Clear button
        findViewById(R.id.btnClear).setOnClickListener(clearListener);
        
        // Show keyboard button
        Button btnShowKeyboard = (Button)findViewById(R.id.btnShowKeyboard);
        btnShowKeyboard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.keyboard).setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
			}
		});
        
        // Load route list
		RouteDatabase db = new RouteDatabase(this);
		// A null region-wide load with no search text means the route list could not be read,
		// handled in the else branch.
		ArrayList<Route> dbResult = db.getRoutes(region, null);
		db.close();
		if (dbResult != null) {
			routes.clear();
			routes.addAll(dbResult);
		} else {
			// On failure the list stays empty, and currentRouteDB is set to 0 with commit() so the
			// write is stored at once, before the user restarts.
			Toast.makeText(this, "無法取得路線列表\n已為您重設資料庫，請重新啟動程式", Toast.LENGTH_LONG).show();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("currentRouteDB", 0);
			editor.commit();
		}
		
		// Create RouteAdapter and set the adapter to ListView
		routeAdapter = new RouteAdapter(this, routes, region);
		ListView listRoutes = (ListView)findViewById(R.id.listRoutes);
		listRoutes.setAdapter(routeAdapter);
		listRoutes.setOnItemClickListener(itemClickListener);
		// The scroll listener hides the keypad when the user drags the list, and btnShowKeyboard
		// brings it back.
		listRoutes.setOnScrollListener(scrollListener);
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
        
        // Send to GA
        MyApplication app = (MyApplication)getApplication();
        Tracker tracker = app.getDefaultTracker();
        // Screen names are set only for app type 0 and the listed regions; otherwise the other app
        // type uses one fixed name, and region 0 under type 0 sends the hit with no name set here.
        if (AppDataHelper.getAppType(this) == 0) {
        	if (region == 1) {
        		tracker.setScreenName("台北路線列表");
        	} else if (region == 3) {
				tracker.setScreenName("桃園路線列表");
			} else if (region == 5) {
				tracker.setScreenName("台中路線列表");
			} else if (region == 7) {
				tracker.setScreenName("台南路線列表");
			} else if (region == 8) {
        		tracker.setScreenName("高雄路線列表");
        	} else if (region == 10) {
        		tracker.setScreenName("客運路線列表");
        	}
        } else {
        	tracker.setScreenName("主畫面(路線列表)");
		}
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }
    
	protected View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// After btnSmall, query holds a string with a '%' in it; each digit is put before
			// every '%' and also appended, so pressing 2 on "小%' OR name LIKE '市民小巴" gives "小2%'
			// OR name LIKE '市民小巴2", and the title "搜尋：小" becomes "搜尋：小2".
			if (query.contains("小巴")) {
				String query_other = ((Button)v).getText().toString();
				query = query.replace("%", query_other+"%");
				query = query + query_other;
				loadRoutes(query);
				setTitle(getTitle() + query_other);
			} else {
				// Normal case: digits accumulate, so pressing 3 then 0 searches "3" and then "30".
				query = query + ((Button)v).getText().toString();
				loadRoutes(query);
				setTitle("搜尋：" + query);
			}
		}
	};
    
    /**
     * Serves both btnClear and the labelled category buttons; query is reset first so a category
     * tap starts a new search from the button's label instead of appending to old digits.
     */
    protected View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			query = "";
			if (v.getId() == R.id.btnClear) {
				loadRoutes(query);
				setTitle(getString(R.string.label_route_list));
			} else {
				query = ((Button)v).getText().toString();
				loadRoutes(query);
				setTitle("搜尋：" + query);
			}
		}
	};
	
	View.OnClickListener cityFilterListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The chosen city is kept so loadRoutes can reapply it after later keypad searches.
			cityFilter = ((Button)v).getText().toString();
			// The first tap saves the unfiltered list; later taps restore from that copy first, so
			// switching cities filters the full result instead of the previous city's leftovers.
			if (routesBackup == null) {
				routesBackup = new ArrayList<Route>();
				routesBackup.addAll(routes);
			} else {
				routes.clear();
				routes.addAll(routesBackup);
			}
			Iterator<Route> iterator = routes.iterator();
			while (iterator.hasNext()) {
				Route route = iterator.next();
				if (!route.city.equals(cityFilter))
					iterator.remove();
			}
			routeAdapter.notifyDataSetChanged();
		}
	};
	
	private String cityFilter;
	private ArrayList<Route> routesBackup;
	
	/**
	 * Only a finger drag hides the keypad; fling and idle states leave it as it is.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				findViewById(R.id.keyboard).setVisibility(View.GONE);
				findViewById(R.id.btnShowKeyboard).setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int p, long id) {
			// Valid because routes is the adapter's own list, so row p and routes.get(p) refer to
			// the same entry.
			Route route = routes.get(p);
			if (route.region == 10)
				RouteQueryHW.launch(RouteList.this, route);
			else
				RouteQuery.start(RouteList.this, route);
		}
	};
	
	void setupTaipeiButtons() {
        findViewById(R.id.btnRed).setOnClickListener(clearListener);
        findViewById(R.id.btnOrange).setOnClickListener(clearListener);
        findViewById(R.id.btnBlue).setOnClickListener(clearListener);
        findViewById(R.id.btnBrown).setOnClickListener(clearListener);
        findViewById(R.id.btnGreen).setOnClickListener(clearListener);
        findViewById(R.id.btnF).setOnClickListener(clearListener);
        
        findViewById(R.id.btnSmall).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets query itself, not just the load, so searchListener sees "小巴" in it and
				// extends both parts with each following digit.
				query = "小%' OR name LIKE '市民小巴";
				loadRoutes(query);
				setTitle("搜尋：小");
			}
		});
        
        findViewById(R.id.btnMain).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This search and the ones in the dialog pass their text straight to loadRoutes
				// and leave query untouched or empty, so a following digit starts a plain search.
				loadRoutes("%幹線%' OR od LIKE '%幹線");
				setTitle("搜尋：幹線");
			}
		});
        
        findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RouteList.this);
				builder.setTitle("更多");
				final CharSequence[] items = getResources().getStringArray(R.array.TaipeiMore);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dialog rows are matched by their text from R.array.TaipeiMore; any row
						// not named here is searched with a leading '%' and the row text.
						if (items[which].equals("其他")) {
							query = "";
							loadRoutes("%' AND searchKey LIKE '%O");
							setTitle("搜尋：其他");
						} else if (items[which].equals("跳蛙")) {
							query = "";
							loadRoutes("%跳蛙%' OR od LIKE '%跳蛙");
							setTitle("搜尋：跳蛙");
						} else if (items[which].equals("F")) {
							// Unlike the other rows, "F" is stored in query so later digits extend
							// it, e.g. F then 1 searches "F1".
							query = "F";
							loadRoutes(query);
							setTitle("搜尋：F");
						} else {
							query = "";
							loadRoutes("%" + items[which]);
							setTitle("搜尋：" + items[which]);
						}
					}
				});
				builder.show();
			}
		});
	}
	
	void setupTaoyuanButtons() {
		Button btnLine_L = (Button)findViewById(R.id.btnL);
		btnLine_L.setOnClickListener(clearListener);
	}
	
	void setupTaichungButtons() {
		Button btnBusLane = (Button)findViewById(R.id.btnBusLane);
		btnBusLane.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query = "";
				// query is cleared so a following digit search does not append to this special
				// string.
				loadRoutes("%專用道%' OR name <> '30' AND name LIKE'30%");
				setTitle("搜尋：台灣大道專用道");
			}
		});
	}
	
	void setupTainanButtons() {
		findViewById(R.id.btnRed).setOnClickListener(clearListener);
        findViewById(R.id.btnOrange).setOnClickListener(clearListener);
        findViewById(R.id.btnBlue).setOnClickListener(clearListener);
        findViewById(R.id.btnBrown).setOnClickListener(clearListener);
        findViewById(R.id.btnGreen).setOnClickListener(clearListener);
        findViewById(R.id.btnYellow).setOnClickListener(clearListener);
        
        findViewById(R.id.btnHSR).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored as query so digits typed after it narrow the search, e.g. H then 1
				// searches "H1", while the title shows "高鐵" plus nothing more until a digit
				// rewrites it.
				query = "H";
				loadRoutes(query);
				setTitle("搜尋：高鐵");
			}
		});
	}
	
	void setupKaohsiungButtons() {
        final Button btnMain = (Button)findViewById(R.id.btnMain);
        Button btnOther = (Button)findViewById(R.id.btnOther);
        Button btnExpress = (Button)findViewById(R.id.btnExpress);
        Button btnJOY = (Button)findViewById(R.id.btnJOY);
        Button btnRed = (Button)findViewById(R.id.btnRed);
        Button btnOrange = (Button)findViewById(R.id.btnOrange);
        Button btnYellow = (Button)findViewById(R.id.btnYellow);
        
        View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cleared first so btnMain and btnOther leave no text behind; only btnExpress
				// keeps "E" for later digits to extend.
				query = "";
				if (v.getId() == R.id.btnMain) {
					loadRoutes("%幹線%' OR od LIKE '%幹線");
					setTitle("搜尋：幹線");
				} else if (v.getId() == R.id.btnOther) {
					loadRoutes("%' AND searchKey LIKE '%O");
					setTitle("搜尋：其他");
				} else if (v.getId() == R.id.btnExpress) {
					query = "E";
					loadRoutes(query);
					setTitle("搜尋：快線");
				} else {
					query = ((Button)v).getText().toString();
					loadRoutes(query);
					setTitle("搜尋：" + query);
				}
			}
		};

        // The labelled colour and JOY buttons search by their own text through clearListener,
        // while the three special buttons share the listener above.
        btnRed.setOnClickListener(clearListener);
        btnOrange.setOnClickListener(clearListener);
        btnYellow.setOnClickListener(clearListener);
        btnJOY.setOnClickListener(clearListener);
        btnMain.setOnClickListener(listener);
        btnOther.setOnClickListener(listener);
        btnExpress.setOnClickListener(listener);
	}
	
	void setupOtherRegionButtons() {
        ViewGroup vgCityFilters = (ViewGroup)findViewById(R.id.cityFilterList);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Converts 5dp into pixels for the current screen density, used for every margin of each
		// city button.
		int i5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, getResources().getDisplayMetrics());
		params.setMargins(i5dp, i5dp, i5dp, i5dp);

		String[] cityList = getResources().getStringArray(R.array.otherRegionCityList);
		Button btnCity;
		for (String city: cityList) {
			btnCity = (Button)getLayoutInflater().inflate(R.layout.button_city_filter, null);
			// Context.getDrawable(int) exists only from Lollipop on, so older devices get a flat
			// background in the theme's colorPrimary, or 0 if that attribute is missing.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				TypedValue typedValue = new TypedValue();
				TypedArray arr = obtainStyledAttributes(typedValue.data, new int[] {R.attr.colorPrimary});
				int primaryColor = arr.getColor(0, 0);
				arr.recycle();

				btnCity.setBackgroundColor(primaryColor);
			} else {
				btnCity.setBackground(getDrawable(R.drawable.city_filter_button));
			}
			btnCity.setText(city);
			// All city buttons share one listener, which tells them apart by their label text.
			btnCity.setOnClickListener(cityFilterListener);
			vgCityFilters.addView(btnCity, params);
		}
	}
    
    protected void loadRoutes(String query) {
		// Reload route list from database
		RouteDatabase db = new RouteDatabase(this);
		// A null result leaves the previous routes in place, so a failed search keeps showing the
		// last list.
		ArrayList<Route> dbResult = db.getRoutes(region, query);
		db.close();
		if (dbResult != null) {
			routes.clear();
			routes.addAll(dbResult);
		}
		
		// With a city filter active, the fresh result becomes the new backup before filtering, so
		// a later city tap restores this search's rows rather than an older list.
		if (region == 0 && cityFilter != null) {
			if (routesBackup == null) {
				routesBackup = new ArrayList<Route>();
			} else {
				routesBackup.clear();
			}
			routesBackup.addAll(routes);
			Iterator<Route> iterator = routes.iterator();
			while (iterator.hasNext()) {
				Route route = iterator.next();
				if (!route.city.equals(cityFilter))
					iterator.remove();
			}
		}
		
		// Needed after every in-place change to routes, since the adapter holds the same list and
		// otherwise would not redraw.
		routeAdapter.notifyDataSetChanged();
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Taichung price menu is shown only for app type 0 in region 5, so btnPrice can only
		// be selected in that case.
		if (AppDataHelper.getAppType(this) == 0 && region == 5) {
			getMenuInflater().inflate(R.menu.menu_route_list_tc, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.btnPrice) {
			TaichungPrice.start(this, false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
