/*
 * Shows a bus route as swipeable pages, one stop list per direction or path, and keeps the arrival
 * estimates fresh with a timed refresh loop. onCreate starts LoadThread, which fetches the route,
 * builds one ListView page per path, attaches buses to their stops and then, on the main thread,
 * fills the pager, builds the path picker and calls onTimeUpdated. onTimeUpdated schedules
 * startCountdown, which ticks once a second and at zero starts UpdateThread; that thread merges
 * fresh estimates into the loaded objects and calls onTimeUpdated again, or scheduleRetry on
 * failure. The paused and refreshPending flags stop the loop while the activity is in the
 * background, and onResume restarts it.
 */
package tw.valnolix.bus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tw.valnolix.bus.R;
import tw.valnolix.bus.ad.AdBanner;
import tw.valnolix.bus.adapter.StopListAdapter;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.data.AppDataHelper;
import tw.valnolix.bus.data.BusStatusFetcher;
import tw.valnolix.bus.data.RouteData;
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Path;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;

public class RouteQueryHW extends BaseActivity {
    /**
     * Assigned once by LoadThread on a background thread and null until then; later updates are
     * merged into these same objects rather than replacing them.
     */
    RouteData routeData;
    /**
     * Read from the launching intent; supplies the title, the route id for every fetch and the
     * region for the fetcher and the info page.
     */
    Route routeQuery;
    ProgressDialog loadingDialog;
    TextView updateText;
    ViewPager pager;
    StopPageAdapter pageAdapter;
    AdBanner adBanner;
    /**
     * Built only when the first load succeeds, so the change-path button does nothing before that.
     */
    AlertDialog.Builder routePickerDialog;
    QuickAction fabMenu;

    /**
     * The route travels as a Serializable extra under the key that onCreate reads back.
     */
    public static final void launch(Context context, Route r) {
        Intent i = new Intent(context, RouteQueryHW.class);
        i.putExtra("QUERY_ROUTE", r);
        context.startActivity(i);
    }

    Handler handler = new Handler();
    int countdown = 0; // 倒數計時秒數
    /**
     * Set when a scheduled refresh step arrives while paused; onResume consumes it to restart the
     * loop.
     */
    boolean refreshPending = false;
    boolean paused = false;
    /**
     * Index of the visible page, which equals the index into routeData.paths and pageViews because
     * pages are built in path order.
     */
    int currentPage = 0;
    /**
     * One inflated stop-list view per path, filled by LoadThread on the UI thread and served
     * directly by StopPageAdapter.
     */
    List<View> pageViews = new ArrayList<View>();
    /**
     * Row position of the last tapped stop in the current page's list.
     */
    int selectedStop = 0;

    // 右下功能展開按鈕事件處理
    QuickAction.OnActionItemClickListener fabListener = new QuickAction.OnActionItemClickListener(){

        @Override
        public void onItemClick(QuickAction fam, int index, int type) {
            // The row position works as a stop index because each page's adapter is built from
            // that path's stops list.
            Stop selectedStop = routeData.getPath(currentPage).getStop(RouteQueryHW.this.selectedStop);
            // 2：附近站牌
            if(type == 2){
                // Types 2 and 3 match the ids given to the ActionItems in onCreate.
                NearbyStop.launchForStop(RouteQueryHW.this, selectedStop);
                return;
            }
            // 3：本站地圖
            if(type == 3){
                RouteMapHW.startWithPathAndStop(RouteQueryHW.this, routeData, currentPage, selectedStop);
                return;
            }
        }

    };

    /**
     * 站牌點擊
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
            // Stored before the menu opens so fabListener can look up the tapped stop when an
            // action is chosen.
            selectedStop = i;
            // 展開右下功能按鈕選單
            fabMenu.show(view);
        }
    };

    /**
     * 客運路線查詢
     */
    @Override
    protected void onCreate(Bundle data) {
        super.onCreate(data);

        setContentView(R.layout.activity_route_query_hw);

        // 初始化工具列
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 取得路線資料
        routeQuery = (Route) getIntent().getSerializableExtra("QUERY_ROUTE");
        setTitle(routeQuery.name);

        System.out.println("路線查詢 RouteId = " + routeQuery.routeId);

        // 讀取中提示
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage("查詢中，請稍候...");
        loadingDialog.setCancelable(false);
        // The dialog itself is not cancelable, so this button, which closes the activity, is the
        // only way out while loading.
        loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        // 站牌動作選項選單
        ActionItem busMap = new ActionItem(3, "\n本站地圖\n"),
            nearbyStop = new ActionItem(2, "\n附近站牌\n");
        fabMenu = new QuickAction(this, 0);
        // The nearby-stop action is added only for regions other than 0 and 10, so the menu may
        // hold just the map action.
        if(AppDataHelper.getRegion(this) != 0 &&
                AppDataHelper.getRegion(this) != 10){
            fabMenu.addActionItem(nearbyStop);
        }
        fabMenu.addActionItem(busMap);
        fabMenu.setOnActionItemClickListener(fabListener);

        // 設定 ViewPager
        pageAdapter = new StopPageAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pageAdapter);
        TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // Keeps currentPage in step with the visible page for the map menu and the stop actions.
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentPage = i;
            }
        });

        // 更換路線按鈕
        Button btn = (Button) findViewById(R.id.btnChangePath);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(routePickerDialog != null){
                    // The automatic first showing is not cancelable; when reopened from this
                    // button the picker can be dismissed.
                    routePickerDialog.setCancelable(true);
                    routePickerDialog.show();
                }
            }
        });

        // 底部更新資訊文字
        updateText = (TextView) findViewById(R.id.txtUpdate);

        // 查詢
        if(routeData == null) {
            loadingDialog.show();
            new LoadThread().start();
        }

        // 廣告
        adBanner = new AdBanner(this, getString(R.string.ad_route_query));
        adBanner.attach((LinearLayout) findViewById(R.id.ADView));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 統計
        Tracker tracker = ((MyApplication)getApplication()).getDefaultTracker();
        tracker.setScreenName("客運路線查詢");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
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
        // When the cycle stopped while paused, starting at 0 runs an update at once.
        if(refreshPending) {
            refreshPending = false;
            startCountdown(true, 0);
        }
    }

    @Override
    protected void onDestroy() {
        if(loadingDialog != null)
            loadingDialog.dismiss();
        if(adBanner != null)
            adBanner.destroy();
        // Drops pending countdown ticks, retry and rate-prompt runnables so none run after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void showConnectError(){
        // Called from LoadThread, so the dialog work is moved onto the UI thread.
        if(isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingDialog.isShowing())
                    loadingDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(RouteQueryHW.this);
                builder.setTitle("發生錯誤");
                builder.setMessage("無法連線，請檢查連線或稍後再嘗試");
                builder.setPositiveButton("確定", null);
                builder.show();
            }
        });
    }

    /**
     * 時間更新失敗
     */
    public void scheduleRetry(){
        // Runs on the main thread via UpdateThread's handler.post. While paused it only marks the
        // refresh as pending and ends the loop.
        if(paused) {
            refreshPending = true;
            return;
        }

        updateText.setText("時間更新失敗，五秒後重試");
        // Waits 3 s, then counts down from 3, so the next attempt starts about 6 s after the
        // failure.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCountdown(true, 3);
            }
        }, 3000);
    }

    /**
     * 時間更新完成，排程下次更新
     */
    public void onTimeUpdated(){
        // While paused, the next refresh is left to onResume instead of being scheduled.
        if(paused) {
            refreshPending = true;
            return;
        }

        updateText.setText("到站時間已更新");
        // The updated message stays for 5 s, then a 25 s countdown runs, so a new update starts
        // about 30 s after the last one finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCountdown(true, 25);
            }
        }, 5000);

        // The rating check runs 15 s after every successful update while the flag is set; any
        // exception is caught and only printed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // 顯示評分提示
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RouteQueryHW.this);
                    if (prefs.getBoolean("ShouldPromptRate67", false))
                        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(RouteQueryHW.this);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }, 15000);
    }

    /**
     * 開始倒數重新整理計時
     * @param reset         是否重設計時
     * @param initialValue  計時初始值
     */
    public void startCountdown(boolean reset, int initialValue){
        // A countdown that arrives while paused ends the chain and makes onResume start an
        // immediate update.
        if(paused) {
            refreshPending = true;
            return;
        }

        // reset starts a new countdown; each later tick passes reset=false and decrements by one.
        if(reset)
            countdown = initialValue;
        else
            countdown--;

        // The test is <= 0 rather than == 0, so a countdown set to 0 from outside is decremented
        // to -1 on the next tick and still triggers. Example: at 12 s left, Refresh sets 0, the
        // next tick gives -1 and the update starts.
        if(countdown <= 0){
            // No further tick is posted here; the loop resumes only when onTimeUpdated or
            // scheduleRetry runs.
            new UpdateThread().start();
            updateText.setText("更新中");
        }else {
            updateText.setText(countdown + "秒後更新");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCountdown(false, 0);
                }
            }, 1000);
        }
    }

    /* 右上角工具列 */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_query, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.busStopMap) {
            // The map needs loaded route data, so before the first load succeeds only a hint is
            // shown.
            if(routeData != null)
                RouteMapHW.startWithPath(this, routeData, currentPage);
            else
                Toast.makeText(this, "無站牌資料，請重新整理", Toast.LENGTH_LONG).show();
            return true;
        }

        if (id == R.id.routeInfo) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored theme color, white by default, is passed to the info page as a query
            // parameter.
            int theme = prefs.getInt("theme", Color.WHITE);
            WebView webView = new WebView(this);
            webView.loadUrl("http://service.transit.example/api/routeInfo.php?region=" +
                    routeQuery.region + "&routeId=" + routeQuery.routeId + "&theme=" + theme);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(webView);
            builder.setCancelable(true);
            builder.setNegativeButton("關閉", null);
            builder.show();
            return true;
        }

        if(id == R.id.Refresh){
            // Takes effect at the next scheduled tick, as traced in startCountdown.
            countdown = 0;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once per activity for the initial full load.
     */
    class LoadThread extends Thread {

        public void run(){
            try{
                BusStatusFetcher busStatusQuery = new BusStatusFetcher(
                        RouteQueryHW.this, routeQuery.region);

                routeData = busStatusQuery.fetchRoute(routeQuery.routeId);
                // A null result is treated like a network failure and goes through the catch block
                // to showConnectError.
                if(routeData == null)
                    throw new Exception();

                // 記錄查詢次數
                MyApplication application = (MyApplication) getApplication();
                Tracker tracker = application.getDefaultTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("路線查詢")
                        .setAction("查詢")
                        .setLabel("[客運]" + routeQuery.name)
                        .build());

                for(final Path path:routeData.paths){
                    // Views must be created on the UI thread; the posts run in path order, so
                    // pageViews indexes line up with routeData.paths.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View pageView = getLayoutInflater().inflate(R.layout.page_list_view, null);
                            pageViews.add(pageView);
                            StopListAdapter adapter = new StopListAdapter(RouteQueryHW.this, path.stops);
                            ListView list = (ListView) pageView.findViewById(R.id.listStops);
                            list.setAdapter(adapter);
                            list.setOnItemClickListener(itemClickListener);
                        }
                    });

                    // Each bus is attached to the stop it reports; a bus whose stop is not in this
                    // path is dropped.
                    for(BusCar bus:path.buses){
                        Stop stop = path.findStop(bus.stopId);
                        if(stop != null) {
                            if(stop.buses == null)
                                stop.buses = new LinkedList<BusCar>();
                            stop.buses.add(bus);
                        }
                    }
                }

                // This goes to the same main-thread queue after the page-building posts, so
                // pageViews is complete when the adapter is notified.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pageAdapter.notifyDataSetChanged();
                        loadingDialog.dismiss();
                        onTimeUpdated();

                        // 產生切換路線選單
                        String[] pathNames = new String[routeData.paths.size()];
                        int i = 0;
                        for(Path path:routeData.paths)
                            pathNames[i++] = path.name;

                        // 儲存起來，以便需要時呼叫
                        routePickerDialog = new AlertDialog.Builder(RouteQueryHW.this);
                        routePickerDialog.setTitle("選擇行駛路線");
                        // The first showing cannot be dismissed, so the user must pick a path.
                        routePickerDialog.setCancelable(false);
                        routePickerDialog.setItems(pathNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                pager.setCurrentItem(i);
                            }
                        });

                        // 顯示對話方塊
                        if(!isFinishing())
                            routePickerDialog.show();
                    }
                });
            }catch(Exception e){
                e.printStackTrace();

                showConnectError();
            }
        }
    }

    /**
     * Fetches only updated estimates and bus positions for the loaded route; it is started by
     * startCountdown each time the countdown reaches zero.
     */
    class UpdateThread extends Thread {

        public void run(){
            try{
                BusStatusFetcher busStatusQuery = new BusStatusFetcher(
                        RouteQueryHW.this, routeQuery.region);

                final RouteData updateData = busStatusQuery.fetchUpdate(routeQuery.routeId);
                // A null result is handled like any other exception, which ends in scheduleRetry.
                if(updateData == null)
                    throw new Exception();

                // GA 事件
                ((MyApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("路線查詢")
                        .setAction("更新")
                        .setLabel("[客運]" + routeQuery.name)
                        .build()
                );

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results are merged into the existing objects in place, on the main thread
                        // where the lists read them, so the adapters already bound to them see the
                        // new times on notifyDataSetChanged; paths and stops not loaded at first are
                        // skipped.
                        for(Path path:updateData.paths){
                            // 將查詢資料與已存資料合併
                            Path currentPath = routeData.findPath(path.id);
                            if(currentPath == null)
                                continue;

                            for(Stop stop:path.stops){
                                Stop currentStop = currentPath.findStop(stop.stopId);
                                if(currentStop == null)
                                    continue;

                                // Only the estimate and status are copied; updateEstimateText then
                                // rebuilds the text the list shows.
                                currentStop.estimate = stop.estimate;
                                currentStop.status = stop.status;
                                currentStop.updateEstimateText(); // 計算到站時間文字
                            }

                            // The path's bus list is replaced, and each stop's list is cleared before
                            // the buses are added to their stops again.
                            currentPath.buses = path.buses;
                            // Clearing first keeps a bus that moved from also staying listed at
                            // its old stop.
                            for(Stop stop:currentPath.stops)
                                stop.buses = null;
                            for(BusCar bus:path.buses){
                                Stop stop = currentPath.findStop(bus.stopId);
                                if(stop != null) {
                                    if(stop.buses == null)
                                        stop.buses = new LinkedList<BusCar>();
                                    stop.buses.add(bus);
                                }
                            }
                        }

                        // Each page's adapter is notified, not only the visible one, so off-screen
                        // pages show the new times when swiped to.
                        for(int i=0;i<pageViews.size();i++){
                            ListView list = (ListView) pageViews.get(i).findViewById(R.id.listStops);
                            StopListAdapter adapter = (StopListAdapter) list.getAdapter();
                            // 通知更新資料
                            adapter.notifyDataSetChanged();
                        }
                        onTimeUpdated();
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
                // Posted so scheduleRetry runs on the main thread, where it changes the text view
                // and the handler queue.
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
     * Serves the views already built in pageViews instead of creating pages. instantiateItem
     * returns the view itself as the page key, so isViewFromObject compares by identity.
     */
    private class StopPageAdapter extends PagerAdapter implements TitleProvider {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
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
        public String getTitle(int position) {
            // The pager and indicator can ask for titles before routeData is set or for positions
            // past its paths, so an empty title is returned then.
            if(routeData != null && routeData.paths.size() > position) {
                Path path = routeData.paths.get(position);
                if (path != null)
                    return path.name;
            }
            return "";
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

}
