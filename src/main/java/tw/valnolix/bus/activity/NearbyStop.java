/*
 * Lists the stop groups near a given stop. The stop arrives serialized in the intent, its
 * coordinates go to the route database, and the returned groups fill a list whose rows open a stop
 * query for that group. A banner is attached at creation and removed on destroy.
 */
package tw.valnolix.bus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import tw.valnolix.bus.R;
import tw.valnolix.bus.ad.AdBanner;
import tw.valnolix.bus.adapter.StopGroupAdapter;
import tw.valnolix.bus.data.RouteDatabase;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.model.StopGroup;

/**
 * 附近站牌
 */
public class NearbyStop extends BaseActivity {

	ArrayList<StopGroup> stopGroups;
	AdBanner adBanner;

	/**
	 * The Stop is passed as a Serializable extra under STOP, which onCreate reads back.
	 */
	public static void launchForStop(Context context, Stop stop) {
		Intent intent = new Intent(context, NearbyStop.class);
		intent.putExtra("STOP", stop);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_groups);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle("附近站牌");

		// 依距離由近到遠
		Stop stop = (Stop) getIntent().getSerializableExtra("STOP");
		RouteDatabase db = new RouteDatabase(this);
		stopGroups = db.findNearbyStops(stop.latitude, stop.longitude);
		// The database is closed as soon as the groups are loaded; the click handler uses the copy
		// kept in stopGroups.
		db.close();

		// A null result becomes an empty list, so the adapter and the empty-list toast handle both
		// cases the same way.
		if (stopGroups == null)
			stopGroups = new ArrayList<StopGroup>();
		if (stopGroups.isEmpty())
			Toast.makeText(this, "附近沒有站牌", Toast.LENGTH_LONG).show();

		ListView listStops = (ListView) findViewById(R.id.listStops);
		listStops.setAdapter(new StopGroupAdapter(this, stopGroups, StopGroupAdapter.ListType.MyStops));
		listStops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match stopGroups because the adapter was built from this same list;
				// the first stop's name titles the query.
				StopGroup group = stopGroups.get(position);
				StopQuery.launch(NearbyStop.this, group.getFirst().name, group);
			}
		});

		// 廣告
		adBanner = new AdBanner(this, getString(R.string.ad_stop_query));
		adBanner.attach((LinearLayout) findViewById(R.id.ADView));
	}

	@Override
	protected void onDestroy() {
		if (adBanner != null)
			adBanner.destroy();
		super.onDestroy();
	}
}
