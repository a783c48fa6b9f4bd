/*
 * Shows the stops of one bus route on two swipeable pages, one per direction, and keeps their
 * arrival estimates fresh. onCreate reads the Route from the intent, builds the pages and the stop
 * menu, and starts RouteLoadThread, which fills routeData, attaches buses to stops and then calls
 * onUpdateDone on the UI thread. onUpdateDone schedules startCountdown, which ticks once a second
 * through the shared handler until RouteUpdateThread runs; that thread calls onUpdateDone again on
 * success or scheduleRetry on failure. The countdownSeconds, paused and refreshPending fields tie
 * this cycle to the activity lifecycle. Tapping a stop opens a QuickAction whose items open other
 * screens or save a favorite.
 */
package tw.valnolix.bus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.TitlePageIndicator;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.valnolix.bus.R;
import tw.valnolix.bus.ad.AdBanner;
import tw.valnolix.bus.adapter.StopListAdapter;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.data.AppDataHelper;
import tw.valnolix.bus.data.BusStatusFetcher;
import tw.valnolix.bus.util.FavoriteStops;
import tw.valnolix.bus.data.RouteDatabase;

public class RouteQuery extends BaseActivity  {
    /**
     * Seconds left before the next update. startCountdown sets it on init and lowers it on each
     * tick, and an update starts once it reaches zero or below.
     */
    int countdownSeconds = 0;
    /**
     * Set when a step of the refresh cycle finds the activity paused and stops there. onResume
     * clears it and restarts with an immediate update.
     */
    boolean refreshPending = false;
    /**
     * True between onPause and onResume. Every step of the refresh cycle checks it before doing
     * anything.
     */
    boolean paused = false;
	/**
	 * Holds exactly two pages, forward at index 0 and backward at index 1. PageAdapter hands out
	 * these same view objects instead of creating new ones.
	 */
	List<View> pageViews = new ArrayList<View>();
	PageAdapter pagerAdapter;
	ViewPager viewPager;

    ProgressDialog progressDialog;
        TextView updateText;
        ListView forwardList, backwardList;
        AdBanner adView;

	Handler handler = new Handler();
	/**
	 * route is the query from the intent and may hold little more than region and routeId.
	 * routeData is the fetched route with stops and buses, and stays null until RouteLoadThread
	 * assigns it.
	 */
	Route route, routeData;

    View forwardPage, backwardPage;
    /**
     * Both adapters stay null until the first load finishes. checkedListener returns early while
     * they are null.
     */
    StopListAdapter forwardAdapter, backwardAdapter;

    QuickAction actionMenu;
    /**
     * selectedGroup is the tag of the last tapped list, 1 for forward and 2 for backward, and
     * selectedPosition is the tapped row. actionListener reads both to find the stop.
     */
    int selectedGroup = 1;
    int selectedPosition = 0;

    /**
     * Passes the route as a serializable extra under the key that onCreate reads back.
     */
    public static final void start(Context context, Route route) {
        final Intent i = new Intent(context, RouteQuery.class);
        i.putExtra("QUERY_ROUTE", route);
        context.startActivity(i);
    }

    /**
     * Looks the route up in the local database first. When it is not found, a Route holding only
     * the region and routeId is sent, so the screen can still fetch the route by id.
     */
    public static final void startByRouteId(Context context, int region, int routeId) {
        RouteDatabase db = new RouteDatabase(context);
        Route route = db.getRoute(region, routeId);
        // The database is closed before the activity starts, whether or not the route was found.
        db.close();

        if (route == null) {
            route = new Route(region);
            route.routeId = routeId;
        }

        final Intent i = new Intent(context, RouteQuery.class);
        i.putExtra("QUERY_ROUTE", route);
        context.startActivity(i);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_route_query);

            // Toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

		// The extra is required, because route is dereferenced on the next line and throughout the
		// class.
		this.route = (Route) getIntent().getSerializableExtra("QUERY_ROUTE");
		setTitle(route.name);

		System.out.println("路線查詢 RouteId = " + route.routeId);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("查詢中，請稍候...");
        // The back key cannot close the dialog. Its only button finishes the whole screen, not
        // just the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RouteQuery.this.finish();
            }
        });

        // These ids are the menuId values that actionListener branches on: 0 opens the route, 1
        // adds a favorite, 2 shows nearby stops and 3 shows the map. The order in which items are
        // added differs from the id order.
        final ActionItem itemRoute = new ActionItem(0, "\n行經路線\n");
        final ActionItem itemNearbyStop = new ActionItem(2, "\n附近站牌\n");
        final ActionItem itemFavorite = new ActionItem(1, "\n加入常用\n");
        final ActionItem itemMapStop = new ActionItem(3, "\n站牌位置\n");

        actionMenu = new QuickAction(this, 0);
        // When the app type is 0, only the stop-map item is added to the menu.
        if(AppDataHelper.getAppType(RouteQuery.this) != 0) {
            actionMenu.addActionItem(itemRoute);
            actionMenu.addActionItem(itemNearbyStop);
            actionMenu.addActionItem(itemFavorite);
        }
        actionMenu.addActionItem(itemMapStop);
        actionMenu.setOnActionItemClickListener(actionListener);


        // Both pages use the same layout. No parent is given because PageAdapter adds each page to
        // the pager in instantiateItem.
        forwardPage = getLayoutInflater().inflate(R.layout.page_list_view, null);
        backwardPage = getLayoutInflater().inflate(R.layout.page_list_view, null);
        pageViews.add(forwardPage);
        pageViews.add(backwardPage);
		pagerAdapter = new PageAdapter();

		viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        forwardList = (ListView) forwardPage.findViewById(R.id.listStops);
        forwardList.setOnItemClickListener(itemClickListener);
        // Tags 1 and 2 are read back by itemClickListener into selectedGroup, which chooses
        // forwardStops or backwardStops.
        forwardList.setTag(Integer.valueOf(1));

        backwardList = (ListView) backwardPage.findViewById(R.id.listStops);
        backwardList.setOnItemClickListener(itemClickListener);
        backwardList.setTag(Integer.valueOf(2));

        CheckBox chkShowProvider = (CheckBox) findViewById(R.id.chkShowProvider);
        chkShowProvider.setOnCheckedChangeListener(checkedListener);
        // The provider checkbox is shown only for regions 1, 5 and 8. INVISIBLE still keeps its
        // space in the layout.
        if (route.region != 1 && route.region != 5 && route.region != 8) {
			chkShowProvider.setVisibility(View.INVISIBLE);
		}

		updateText = (TextView) findViewById(R.id.txtUpdate);
        // routeData is still null on a fresh instance, so every creation shows the spinner and
        // starts the first load.
        if (routeData == null) {
            progressDialog.show();
            new RouteLoadThread().start();
        }

        String adUnitId = getResources().getString(R.string.ad_route_query);
        adView = new AdBanner(this, adUnitId);
        LinearLayout ADView = (LinearLayout) findViewById(R.id.ADView);
        adView.attach(ADView);
    }

    @Override
    protected void onStart() {
        super.onStart();

		MyApplication application = (MyApplication) getApplication();		
		Tracker tracker = application.getDefaultTracker();


		// The screen name depends on the app type. For app type 0, it also depends on the region,
		// and a region outside the listed ones sets no name here before the hit is sent.
		if (AppDataHelper.getAppType(RouteQuery.this) == 0) {
			if (route.region == 1 || route.region == 2) {
				tracker.setScreenName("台北路線查詢");
			} else if (route.region == 3) {
				tracker.setScreenName("桃園路線查詢");
			} else if (route.region == 5) {
				tracker.setScreenName("台中路線查詢");
			} else if (route.region == 7) {
				tracker.setScreenName("台南路線查詢");
			} else if (route.region == 8) {
				tracker.setScreenName("高雄路線查詢");
			}
		} else {
			tracker.setScreenName("路線查詢");
		}

		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        
        // Views are kept while paused. The next step of the countdown chain sees this flag and
        // stops.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;
        // When the refresh cycle stopped while paused, resuming triggers an update at once. A cycle
        // that is still running goes on.
        if (refreshPending) {
            refreshPending = false;
            startCountdown(true, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending countdown tick, retry and rating-check runnable posted to this
        // handler. Background threads that are already running are not stopped by this.
        handler.removeCallbacksAndMessages(null);

        if (progressDialog != null)
            progressDialog.dismiss();
        
        if (adView != null)
            adView.destroy();
    }

    /**
     * Called from RouteLoadThread, so the dialog work is moved to the UI thread. After this error
     * no countdown is started, so no automatic retry follows a failed first load.
     */
    public void showLoadError() {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(RouteQuery.this);
                builder.setTitle("發生錯誤");
                builder.setMessage("無法連線，請檢查連線或稍後再嘗試");
                builder.setPositiveButton("確定", null);
                builder.show();
            }
        });
    }

    /**
     * Runs on the UI thread after a failed update. It waits 3 s, then starts a 3 s countdown, so
     * the next attempt begins about 6 s after the failure.
     */
    public void scheduleRetry() {
        if (paused) {
            refreshPending = true;
            return;
        }

        updateText.setText("時間更新失敗，五秒後重試");
        handler.postDelayed(new Runnable() {
			public void run() {
                RouteQuery.this.startCountdown(true, 3);
			}
		}, 3 * 1000);
    }

    /**
     * Runs on the UI thread after a load or an update succeeds. The message shows for 5 s, then a
     * 25 s countdown runs, so updates start roughly 30 s apart plus the fetch time.
     */
    public void onUpdateDone() {
        if (paused) {
            refreshPending = true;
            return;
        }

        updateText.setText("到站時間已更新");
        handler.postDelayed(new Runnable() {
			public void run() {
                RouteQuery.this.startCountdown(true, 25);
			}
		}, 5 * 1000);
        
        // check prompt rate
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The rating dialog is considered only when this preference flag is true. Any
                    // exception is printed and ignored, so the refresh cycle is unaffected.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RouteQuery.this);
                    if (prefs.getBoolean("ShouldPromptRate67", false)) {
                        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(RouteQuery.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 15 * 1000);
    }
    
	public void startCountdown(boolean init, int seconds) {
        // Returning here ends the once-a-second chain; nothing else stops it, so it is remembered
        // for onResume to start again.
        if (paused) {
            refreshPending = true;
            return;
        }

        // Example: startCountdown(true, 25) shows 25 and posts a tick. Later ticks lower the count
        // through 24 down to 1, and the tick that reaches 0 starts RouteUpdateThread, 25 s after
        // the countdown began.
        if (init) {
			countdownSeconds = seconds;
		} else {
			countdownSeconds--;
		}

		// The condition uses <= so that init with 0, as onResume does, updates at once. It also
		// catches the -1 reached after the Refresh item zeroes the counter.
		if (countdownSeconds <= 0) {
            // No tick is posted in this branch. The cycle continues only when the thread ends in
            // onUpdateDone or scheduleRetry.
            new RouteUpdateThread().start();
			updateText.setText("更新中");
		} else {
			updateText.setText(countdownSeconds + "秒後更新");
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					RouteQuery.this.startCountdown(false, 0);
                }
			}, 1000);
		}
	}


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
            // Reads back the Integer tag set in onCreate. Any list given this listener needs such
            // a tag for the cast to work.
            selectedGroup = (Integer) parent.getTag();
            actionMenu.show(view);
        }
    };

    QuickAction.OnActionItemClickListener actionListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction actionMenu, int displayPosition, int menuId) {
            // The position indexes the direction's stop list, which is the same list its adapter
            // was built from in RouteLoadThread. Rows exist only after the load has set routeData.
            Stop stop;
            if (selectedGroup == 1)
                stop = routeData.forwardStops.get(selectedPosition);
            else
                stop = routeData.backwardStops.get(selectedPosition);

            // menuId is the ActionItem id assigned in onCreate. Both menuId 1 branches add the
            // stop to favorites.
            if (menuId == 0) {
                StopQuery.launchForStop(RouteQuery.this, stop);
            } else if (menuId == 1 && AppDataHelper.getAppType(RouteQuery.this) == 0) {
                FavoriteStops.add(RouteQuery.this, stop);
            } else if (menuId == 1) {
                FavoriteStops.add(RouteQuery.this, stop);
            } else if (menuId == 2) {
                NearbyStop.launchForStop(RouteQuery.this, stop);
            } else if (menuId == 3) {
                RouteMap.startWithStop(RouteQuery.this, routeData, stop);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Before the first load finishes there are no adapters, so toggling the box changes
            // nothing else.
            if (forwardAdapter == null || backwardAdapter == null)
                return;

            if (isChecked) {
                forwardAdapter.setShowProvider(true);
                backwardAdapter.setShowProvider(true);
            } else {
                forwardAdapter.setShowProvider(false);
                backwardAdapter.setShowProvider(false);
            }

            forwardAdapter.notifyDataSetChanged();
            backwardAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Fetches the full route off the UI thread and assigns routeData here. A null result is turned
     * into an exception so that it takes the same error path as a failed fetch.
     */
    class RouteLoadThread extends Thread {
		@Override
		public void run() {
			try {
                BusStatusFetcher fetcher = new BusStatusFetcher(RouteQuery.this, route.region);
                routeData = fetcher.fetchRoute(route);
                if (routeData == null) {
                    throw new Exception();
                }

				MyApplication application = (MyApplication) getApplication();
				Tracker tracker = application.getDefaultTracker();
				
				HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
					.setCategory("路線查詢")
					.setAction("查詢")
					.setLabel(route.getLabel());
				tracker.send(builder.build());

                // Each bus is attached to a stop in its own direction. A bus counts as forward
                // when its direction equals the route's forwardDirection.
                Iterator<BusCar> iter = routeData.buses.iterator();
                boolean forward;

                while (iter.hasNext()) {
                    BusCar car = iter.next();

                    forward = (car.direction == routeData.forwardDirection);
                    Stop stop;

                    // In region 8, a bus whose stopId is 0 is matched by stopKey instead of by
                    // stopId.
                    if (routeData.region == 8 && car.stopId == 0) {
                        stop = routeData.findStopByKey(forward, car.stopKey);
                    } else {
                        stop = routeData.findStop(forward, car.stopId);
                    }

                    // A bus with no matching stop is dropped, except in region 1, where the
                    // opposite direction is tried as well.
                    if (stop != null) {
                        stop.addBus(car);
                    } else {
                        // look the stop up in the opposite direction and flip the bus direction
                        if (routeData.region == 1) {
                            stop = routeData.findStop(!forward, car.stopId);
                            if (stop != null) {
                                // Swaps 0 and 1: a direction of 1 becomes 0 and 0 becomes 1. Any
                                // other value becomes 0.
                                car.direction = (car.direction == 0 ? 1 : 0);
                                stop.addBus(car);
                            }
                        }
                    }
                }
				
				// Region 0 only: the destination is the name of the last forward stop and the
				// departure is the name of the last backward stop. Both are copied into route,
				// whose values the page titles read, so the indicator is redrawn.
				if (route.region == 0) {
					if (!routeData.forwardStops.isEmpty()) {
						route.destination = routeData.forwardStops.get(routeData.forwardStops.size() - 1).name;
						routeData.destination = route.destination;
					}

					if (!routeData.backwardStops.isEmpty()) {
						route.departure = routeData.backwardStops.get(routeData.backwardStops.size() - 1).name;
						routeData.departure = route.departure;
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
                            indicator.notifyDataSetChanged();
						}
					});
				}

                // The adapters are built and attached on the UI thread. Dismissing the spinner and
                // calling onUpdateDone then starts the refresh countdown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        forwardAdapter = new StopListAdapter(RouteQuery.this, routeData.forwardStops);
                        backwardAdapter = new StopListAdapter(RouteQuery.this, routeData.backwardStops);

                        forwardList.setAdapter(forwardAdapter);
                        backwardList.setAdapter(backwardAdapter);
                        progressDialog.dismiss();
                        onUpdateDone();
                    }
                });
			} catch (Exception e) {
				e.printStackTrace();
                showLoadError();
			}
		}
	}

	/**
	 * Copies only estimate and status onto the stops already loaded; stops in the update with no
	 * loaded match are ignored. The bus list is replaced, the stops' buses of the last update are
	 * cleared, and the buses are then matched to stops by the same rules as the first load.
	 */
	class RouteUpdateThread extends Thread {
		@Override
		public void run() {
			try {
                BusStatusFetcher fetcher = new BusStatusFetcher(RouteQuery.this, route.region);
				// The returned Route is used for two things only: its stops supply estimates and
				// status, and its buses replace those of routeData.
				final Route _routeData = fetcher.fetchUpdate(route);
                if (_routeData == null) {
                    throw new Exception();
                }

                MyApplication application = (MyApplication) getApplication();
                Tracker tracker = application.getDefaultTracker();

                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                        .setCategory("路線查詢")
                        .setAction("更新")
                        .setLabel(route.getLabel());
                tracker.send(builder.build());

				// The handler was created with the activity, so the stops and these views are changed
				// on the UI thread, where the lists read them.
				handler.post(new Runnable() {
					@Override
					public void run() {
                        for (Stop rdata : _routeData.stops) {
                            // An updated stop counts as forward when its direction equals its
                            // routeDirection. It is then looked up among the loaded stops by
                            // stopId.
                            Stop stop = routeData.findStop(rdata.direction == rdata.routeDirection, rdata.stopId);
                            if (stop != null) {
                                stop.estimate = rdata.estimate;
                                stop.status = rdata.status;

                                stop.updateEstimateText();
                            }
                        }

                        routeData.buses = _routeData.buses;
                        // Clearing every stop's buses keeps buses from earlier updates from piling
                        // up before they are attached again below.
                        for (Stop stop : routeData.stops)
                            stop.buses = null;

                        Iterator<BusCar> iter = routeData.buses.iterator();
                        boolean forward;

                        while (iter.hasNext()) {
                            BusCar car = iter.next();
                            Stop stop;

                            forward = (car.direction == routeData.forwardDirection);

                            if (routeData.region == 8 && car.stopId == 0) {
								stop = routeData.findStopByKey(forward, car.stopKey);
							} else {
								stop = routeData.findStop(forward, car.stopId);
							}

							if (stop != null) {
								stop.addBus(car);
                            } else {
                                // look the stop up in the opposite direction and flip the bus direction
                                if (routeData.region == 1) {
                                    stop = routeData.findStop(!forward, car.stopId);
                                    if (stop != null) {
                                        car.direction = (car.direction == 0 ? 1 : 0);
                                        stop.addBus(car);
                                    }
                                }
                            }
                        }

						forwardAdapter.notifyDataSetChanged();
                        backwardAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        onUpdateDone();
                    }
				});
			} catch (Exception e) {
				e.printStackTrace();
                // The retry is posted to the UI thread because scheduleRetry changes updateText
                // and posts to the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleRetry();
                    }
                });
			}
		}
	}

	/**
	 * Serves the two prebuilt pages. isViewFromObject compares by identity, which works because
	 * instantiateItem returns the page view itself.
	 */
	private class PageAdapter extends PagerAdapter implements com.viewpagerindicator.TitleProvider {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page is only removed from the container. It stays in pageViews, and a later
			// instantiateItem adds it back.
			container.removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pageViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public String getTitle(int position) {
			// Page 0 is titled with the destination and page 1 with the departure. A title is
			// empty until that value is known.
			switch (position) {
			case 0:
				return (route.destination != null ? "往  " + route.destination : "");
			case 1:
				return (route.departure != null ? "往  " + route.departure : "");
			}

			return "";
		}
	}


	// ------- Option Menu ------- //

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_route_query, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean portraitMode;

        // The map opens in forward mode when the pager is on page 0, which is the value given as
        // portraitMode.
        if (id == R.id.busStopMap) {
            // re-fetch from RouteDatabase, routeData may be null when network error
            if (routeData == null) {
                RouteDatabase db = new RouteDatabase(this);
                Route route = db.getRoute(this.route.region, this.route.routeId);

                // A missing route or a failed stop load shows a toast. The database is closed on
                // both branches.
                if (route == null || !db.loadStops(route)) {
                    db.close();
                    Toast.makeText(this, "無站牌資料，請重新整理", Toast.LENGTH_LONG).show();
                } else {
                    db.close();
                    portraitMode = (viewPager.getCurrentItem() == 0);
                    RouteMap.startWithDirection(this, route, portraitMode);
                }
            } else {
                portraitMode = (viewPager.getCurrentItem() == 0);
                RouteMap.startWithDirection(this, routeData, portraitMode);
            }

            return true;
        }
		else if (id == R.id.routeInfo) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The theme is -1 when it was never stored. It is sent along with the region and
            // routeId as query parameters.
            int theme = prefs.getInt("theme", -1);

			WebView webView = new WebView(this);
			webView.loadUrl("http://app.transit.example/api/routeInfo.php?region=" + route.region + "&routeId=" + route.routeId + "&theme=" + theme);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setJavaScriptEnabled(true);
            // Setting a WebViewClient keeps pages that are navigated to inside this dialog's
            // WebView.
            webView.setWebViewClient(new WebViewClient());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(webView);
            builder.setCancelable(true);
            builder.setNegativeButton("關閉", null);
			builder.show();

			return true;
		}
        else if (id == R.id.Refresh) {
            // Refresh only zeroes the counter. While a countdown is ticking, the next tick lowers
            // it to -1 and starts an update within a second. Otherwise, the next
            // startCountdown(true, ...) sets the counter again.
            this.countdownSeconds = 0;
            return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
