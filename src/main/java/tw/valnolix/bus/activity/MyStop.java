/*
 * Shows the user's saved stops as a list. onCreate opens a spinner that Back cannot dismiss and
 * starts LoadStopsThread, which reads the "myStops" preference and looks up each entry in
 * RouteDatabase. Matching StopGroups are added through runOnUiThread to the list shared with
 * StopGroupAdapter, and the spinner closes at the end. Tapping a row opens StopQuery for that
 * group, titled with its first stop's name.
 */
package tw.valnolix.bus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import tw.valnolix.bus.R;
import tw.valnolix.bus.ad.AdBanner;
import tw.valnolix.bus.adapter.StopGroupAdapter;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.data.RouteDatabase;
import tw.valnolix.bus.model.StopGroup;

/**
 * 常用站牌列表
 */
public class MyStop extends BaseActivity {

	SharedPreferences prefs;
	
	/**
	 * Shown from onCreate until LoadStopsThread's finally block dismisses it; its cancel button
	 * closes the whole screen.
	 */
	ProgressDialog loadingDialog;
	StopGroupAdapter stopAdapter;
	/**
	 * Changed only inside runOnUiThread posts, since the adapter reads it on the main thread.
	 */
	ArrayList<StopGroup> stopGroups = new ArrayList<StopGroup>();
	
	AdBanner adHelper;
	
	public static void launch(Context context, boolean showInterstitial) {
		Intent intent = new Intent(context, MyStop.class);
		intent.putExtra("ShowInterstitial", showInterstitial);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_stop_groups);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        	actionBar.setDisplayHomeAsUpEnabled(true);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        stopAdapter = new StopGroupAdapter(this, stopGroups, StopGroupAdapter.ListType.MyStops);
        ListView listStops = (ListView)findViewById(R.id.listStops);
        listStops.setAdapter(stopAdapter);
        listStops.setOnItemClickListener(itemClickListener);
        
        loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage("載入中，請稍候");
		// Back cannot dismiss it, so the only ways out are the load finishing or the cancel
		// button.
		loadingDialog.setCancelable(false);
		loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		loadingDialog.show();
		
		new LoadStopsThread().start();
		
		// 廣告
		adHelper = new AdBanner(this, getResources().getString(R.string.ad_stop_query));
		adHelper.attach((LinearLayout)findViewById(R.id.ADView));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Tracker tracker = ((MyApplication)getApplication()).getDefaultTracker();
        tracker.setScreenName("常用站牌");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed here too so the dialog is not left showing when the screen closes mid-load.
		if (loadingDialog != null)
			loadingDialog.dismiss();
		
		if (adHelper != null) {
        	adHelper.destroy();
        }
		
		super.onDestroy();
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			StopGroup stopGroup = stopGroups.get(position);
			// The group's first stop supplies the name passed to StopQuery; only groups with at
			// least one stop are ever added.
			String stopName = stopGroup.getFirst().name;
			
			StopQuery.launch(MyStop.this, stopName, stopGroup);
		}
	};
	
	class LoadStopsThread extends Thread {
		
		@Override
		public void run() {
			try {
				// 清除列表
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runnables posted from one thread run in order, so this clear happens
						// before any add posted below.
						stopGroups.clear();
					}
				});
				
				String myStopString = prefs.getString("myStops", "");
				// Entries are joined by "_|". An empty value still splits into one empty entry,
				// whose parse fails and is caught below, so only the toast appears.
				final String[] myStops = myStopString.split("_\\|");
				
				if (myStopString.equals("")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MyStop.this, "您目前尚未加入任何常用站牌", Toast.LENGTH_LONG).show();
						}
					});
				}
				
				RouteDatabase rdb = new RouteDatabase(MyStop.this);
				
				for (int i = 0; i < myStops.length; i++) {
					try {
						// Each entry is a number and a name joined by "_,", e.g. "12_,Main" calls
						// findStopsByName(12, "Main"); an entry without "_," or with a non-numeric
						// first part throws and is skipped on its own.
						String[] param = myStops[i].split("_,");
						final StopGroup group = rdb.findStopsByName(Integer.parseInt(param[0]), param[1]);
						
						if (group != null && group.size() > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									stopGroups.add(group);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				rdb.close();
				
				// Posted after all the adds, so one redraw shows every group.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopAdapter.notifyDataSetChanged();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MyStop.this, "發生錯誤，無法取得站牌清單", Toast.LENGTH_LONG).show();
					}
				});
			} finally {
				// Runs on success and failure alike, so the spinner always closes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
					}
				});
			}
		}
	}
}
