/*
 * Shows one path of a route group on a Google map: its stops, numbered in order and joined by a
 * line, plus its buses. Callers pass the group, the index of the path to show and optionally a
 * focus stop. onCreate builds a list dialog of path names and asks for the map asynchronously, and
 * onMapReady draws the requested path through showPath. Every later change clears the map and
 * redraws it with showPath using selectedPath, busDisplayMode and showStops, whether it comes from
 * picking a path in the dialog or from a menu option for buses or stops.
 */
package tw.valnolix.bus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;

import tw.valnolix.bus.R;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Path;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.data.RouteData;

public class RouteMapHW extends BaseActivity implements OnMapReadyCallback {
    /**
     * Each Path in this group holds its own name, stops and buses.
     */
    RouteData pathGroup;
    GoogleMap map;
    TextView directionText;
    Stop stop;
    /**
     * Built once in onCreate and shown by btnChangePath. Its items follow the order of
     * pathGroup.paths, so the clicked position is directly the index passed to showPath.
     */
    AlertDialog.Builder pathDialog;
    /**
     * Index into pathGroup.paths of the path last requested; menu actions redraw this index.
     */
    int selectedPath;
    // 0: 不顯示公車, 1: 公車圖示, 2: 車號
    int busDisplayMode = 1;
    boolean showStops = true;

    /**
     * Opens the map on the path at index selectedPath, with the camera fitted to that path's
     * stops.
     */
    public static final void startWithPath(Context context, RouteData pathGroup, int selectedPath) {
        Intent intent = new Intent(context, RouteMapHW.class);
        intent.putExtra("PATH_GROUP", pathGroup);
        intent.putExtra("SHOW_PATH", selectedPath);
        context.startActivity(intent);
    }

    /**
     * Like startWithPath, but also centres the camera on stop at zoom 16 and draws that stop in
     * red.
     */
    public static final void startWithPathAndStop(Context context, RouteData pathGroup, int selectedPath, Stop stop) {
        Intent intent = new Intent(context, RouteMapHW.class);
        intent.putExtra("PATH_GROUP", pathGroup);
        intent.putExtra("STOP", stop);
        intent.putExtra("SHOW_PATH", selectedPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map_hw);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        pathGroup = (RouteData) getIntent().getSerializableExtra("PATH_GROUP");
        // STOP is absent when the activity was started through startWithPath, which leaves stop
        // null.
        stop = (Stop) getIntent().getSerializableExtra("STOP");
        this.setTitle(Integer.toString(pathGroup.id));

        if (pathGroup == null) {
            Toast.makeText(this, "發生錯誤", Toast.LENGTH_LONG).show();
            return;
        }

        // Names are copied in list order so that dialog positions line up with path indices.
        String[] pathNames = new String[pathGroup.paths.size()];
        int i = 0;
        for (Path p : pathGroup.paths) {
            pathNames[i++] = p.name;
        }

        pathDialog = new AlertDialog.Builder(this);
        pathDialog.setTitle("選擇行駛路線");
        pathDialog.setCancelable(false);
        pathDialog.setItems(pathNames, pathSelectListener);
        pathDialog.setCancelable(true);

        // Without Play services the map is never requested and the change-path button gets no
        // listener, so no path is drawn.
        if (checkPlayServices() == false) {
            return;
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        directionText = (TextView) findViewById(R.id.txtDirection);
        Button changePathButton = (Button) findViewById(R.id.btnChangePath);
        changePathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pathDialog.show();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // The first draw happens here, because showPath draws nothing while map is null. The
        // SHOW_PATH extra defaults to the first path.
        showPath(this.getIntent().getIntExtra("SHOW_PATH", 0));
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker tracker = ((MyApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("路線地圖");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            if (dialog != null) {
                dialog.show();
            }
            return false;
        }
    }

    DialogInterface.OnClickListener pathSelectListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int selection) {
            showPath(selection);
        }
    };

    /**
     * Draws buses, stops and the path line for pathGroup.paths[selection] and fits the camera. If
     * the path is null, or the map is not ready or unavailable, nothing is drawn.
     */
    void showPath(int selection) {
        // selectedPath is stored before the early return, so a later menu redraw asks for the same
        // index even if this call drew nothing.
        selectedPath = selection;
        // The index must lie within pathGroup.paths; a null entry at that index leads to the early
        // return below.
        Path path = pathGroup.paths.get(selection);
        if (path == null || map == null) {
            return;
        }

        ArrayList<Stop> pathStops = path.stops;
        directionText.setText(path.name);
        // Clearing removes the previous markers, the line and the rest, so each call rebuilds the
        // whole overlay from scratch.
        map.clear();

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int colorPrimary = typedValue.data;

        // 建立繪製路線的選項
        PolylineOptions polylineOptions = new PolylineOptions().width(5).color(colorPrimary);
        IconGenerator iconGenerator = new IconGenerator(this);
        iconGenerator.setStyle(IconGenerator.STYLE_RED);
        iconGenerator.setContentPadding(3, 1, 3, 1);

        BitmapDescriptor busIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_marker);
        // 顯示公車位置
        for (BusCar busCar : path.buses) {
            LatLng busLocation;
            // A zero latitude or longitude counts as no position. The bus is then placed at the
            // stop with its stopId, or skipped if there is none.
            if (busCar.latitude != 0 && busCar.longitude != 0) {
                busLocation = new LatLng(busCar.latitude, busCar.longitude);
            } else {
                Stop busStop = path.findStop(busCar.stopId);
                if (busStop == null) {
                    continue;
                } else {
                    busLocation = new LatLng(busStop.latitude, busStop.longitude);
                }
            }
            // Mode 1 uses the bus bitmap and mode 2 a red label with the car id; mode 0 adds no
            // bus marker at all. The generator is still red here because it only switches to green
            // after this loop.
            if (busDisplayMode == 1) {
                map.addMarker(new MarkerOptions().title(busCar.carId).position(busLocation).icon(busIcon));
            } else if (busDisplayMode == 2) {
                map.addMarker(new MarkerOptions().title(busCar.carId).position(busLocation).icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(busCar.carId))));
            }
        }

        // Stops are numbered from 1 in path order; for example, the third stop is labelled "3."
        // followed by its name.
        int index = 1;
        iconGenerator.setStyle(IconGenerator.STYLE_GREEN);
        for (Stop stop : pathStops) {
            LatLng markerLocation = new LatLng(stop.latitude, stop.longitude);
            // 更新路線
            polylineOptions.add(markerLocation);

            String markerTitle = String.format("%d.%s", index++, stop.name);
            // Stop markers are always created, just hidden when showStops is false, so hidden
            // stops still feed the camera bounds.
            Marker stopMarker = map.addMarker(new MarkerOptions().position(markerLocation).visible(showStops));
            // The focus stop from the intent is red and every other stop green. The style is set
            // for every stop because the generator keeps the last style it was given.
            if (stop.equals(this.stop)) {
                iconGenerator.setStyle(IconGenerator.STYLE_RED);
            } else {
                iconGenerator.setStyle(IconGenerator.STYLE_GREEN);
            }
            stopMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(markerTitle)));
            boundsBuilder.include(stopMarker.getPosition());
        }

        // The line joins the stops in the order that path.stops lists them.
        map.addPolyline(polylineOptions);

        // LatLngBounds.Builder.build throws IllegalStateException when the path has no stops; the
        // catch then leaves the camera unmoved.
        try {
            final LatLngBounds bounds = boundsBuilder.build();
            // The camera move waits for the map-loaded callback. Here stop is the field from the
            // intent, not the loop variable: with a focus stop the camera zooms to 16 on it,
            // otherwise it fits all stops with 30 px padding.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    CameraUpdate cameraUpdate;
                    if (stop == null) {
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 30);
                    } else {
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(stop.latitude, stop.longitude), 16);
                    }
                    map.moveCamera(cameraUpdate);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each option changes one setting and redraws the current path, because showPath rebuilds
        // everything instead of toggling existing markers.
        if (id == R.id.showCars) {
            busDisplayMode = 1;
            showPath(selectedPath);
            return true;
        } else if (id == R.id.showCarIds) {
            busDisplayMode = 2;
            showPath(selectedPath);
            return true;
        } else if (id == R.id.noCars) {
            busDisplayMode = 0;
            showPath(selectedPath);
            return true;
        } else if (id == R.id.showStops) {
            showStops = true;
            showPath(selectedPath);
            return true;
        } else if (id == R.id.noStops) {
            showStops = false;
            showPath(selectedPath);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 matches the request made in onMapReady; the location layer is turned on
        // only for a grant while a map is set.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) {
                        map.setMyLocationEnabled(true);
                    }
                }
            }
        }
    }
}
