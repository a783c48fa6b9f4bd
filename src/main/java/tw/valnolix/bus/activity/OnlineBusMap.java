/*
 * Shows tracked buses on a map. launch passes the bus list as a serializable extra, onCreate reads
 * it back and asks the map fragment for its map, and onMapReady adds one marker for each bus that
 * has a position, then moves the camera once the map has loaded.
 */
package tw.valnolix.bus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import tw.valnolix.bus.R;
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.util.NameFormatter;

/**
 * 追蹤車輛地圖
 */
public class OnlineBusMap extends BaseActivity implements OnMapReadyCallback {

	ArrayList<BusCar> buses;

	/**
	 * The list travels as a Serializable extra, so its BusCar elements must be serializable as
	 * well.
	 */
	public static void launch(Context context, ArrayList<BusCar> buses) {
		Intent intent = new Intent(context, OnlineBusMap.class);
		intent.putExtra("BUSES", buses);
		context.startActivity(intent);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_bus_map);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		buses = (ArrayList<BusCar>) getIntent().getSerializableExtra("BUSES");

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
	}

	@Override
	public void onMapReady(final GoogleMap map) {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		BitmapDescriptor busIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_marker);
		LatLng last = null;
		int count = 0;

		// 有位置的車輛才標示
		if (buses != null) {
			for (BusCar bus : buses) {
				// A zero latitude or longitude counts as no position, so that bus gets no marker
				// and is left out of both the bounds and the count.
				if (bus.latitude == 0 || bus.longitude == 0)
					continue;
				last = new LatLng(bus.latitude, bus.longitude);
				map.addMarker(new MarkerOptions().title(bus.carId)
						.snippet(NameFormatter.format(bus.routeId, bus.carId, true))
						.position(last).icon(busIcon));
				boundsBuilder.include(last);
				count++;
			}
		}

		// 沒有任何車輛時 build() 會丟出 IllegalStateException
		try {
			final LatLngBounds bounds = boundsBuilder.build();
			// With exactly one marker the camera zooms to level 16 on it, because bounds around a
			// single point have no extent; with two or more markers it fits them all with 50
			// pixels of padding.
			final LatLng only = count == 1 ? last : null;
			// The camera move waits until the map has loaded, because a bounds update needs the
			// map's laid-out size.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					map.moveCamera(only != null ? CameraUpdateFactory.newLatLngZoom(only, 16)
							: CameraUpdateFactory.newLatLngBounds(bounds, 50));
				}
			});
		} catch (IllegalStateException e) {
			Toast.makeText(this, "目前沒有車輛位置", Toast.LENGTH_LONG).show();
		}
	}
}
