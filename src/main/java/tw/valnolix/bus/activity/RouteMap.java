/*
 * Shows one bus route on a Google map, with a line and numbered stop markers for each direction
 * and markers for the buses on the route. Callers start it through startWithDirection or
 * startWithStop, which put the route and either a direction flag or a focus stop into the intent.
 * onCreate reads these and asks for the map asynchronously. onMapReady then builds the markers and
 * both polylines once, all hidden, and checks a button on the segmented control, whose listener
 * calls refreshOverlays. After that, the direction toggle and the options menu only change
 * forward, busDisplayMode or showStops and call refreshOverlays again to switch visibility and
 * icons.
 */
package tw.valnolix.bus.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.maps.android.ui.IconGenerator;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.LinkedList;

import tw.valnolix.bus.R;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.util.NameFormatter;

public class RouteMap extends BaseActivity implements OnMapReadyCallback {

    GoogleMap map;
    Route route;
    Stop stop;
    /**
     * True while the forward direction is shown; only directionListener sets it, and
     * refreshOverlays reads it.
     */
    boolean forward;

    Polyline forwardLine;
    Polyline backwardLine;
    TextView directionText;
    SegmentedGroup directionGroup;
    /**
     * forwardStopMarkers and busMarkers belong to the forward direction, backwardStopMarkers and
     * otherBusMarkers to the other one; refreshOverlays shows one pair at a time and hides the
     * other.
     */
    LinkedList<Marker> forwardStopMarkers = new LinkedList<>();
    LinkedList<Marker> backwardStopMarkers = new LinkedList<>();
    LinkedList<Marker> busMarkers = new LinkedList<>();
    LinkedList<Marker> otherBusMarkers = new LinkedList<>();
    // 0: 不顯示公車, 1: 公車圖示, 2: 車號
    int busDisplayMode = 1;
    /**
     * Applies only to stop markers; bus markers follow busDisplayMode alone.
     */
    boolean showStops = true;

    /**
     * Opens the map on one direction, where true picks forward. No stop is passed, so the camera
     * fits all stops.
     */
    public static final void startWithDirection(Context context, Route route, boolean forward) {
        Intent intent = new Intent(context, RouteMap.class);
        intent.putExtra("ROUTE", route);
        intent.putExtra("FORWARD", forward);
        context.startActivity(intent);
    }

    /**
     * Opens the map centred on the given stop at zoom 16, with that stop drawn in red. No FORWARD
     * extra is set, so the stop decides the direction: backward if its direction differs from its
     * routeDirection, forward otherwise.
     */
    public static final void startWithStop(Context context, Route route, Stop stop) {
        Intent intent = new Intent(context, RouteMap.class);
        intent.putExtra("ROUTE", route);
        intent.putExtra("STOP", stop);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The route is dereferenced right away by setTitle. STOP is null when the activity was
        // started through startWithDirection.
        route = (Route) getIntent().getSerializableExtra("ROUTE");
        stop = (Stop) getIntent().getSerializableExtra("STOP");

        this.setTitle(route.name);

        // Without Play services the error dialog is shown and the map is never requested, so
        // onMapReady and all of its marker building never run.
        if (checkPlayServices() == false) {
            return;
        }

        directionText = (TextView) findViewById(R.id.txtDirection);
        directionGroup = (SegmentedGroup) findViewById(R.id.segDirection);
        // The listener must be attached before onMapReady calls directionGroup.check, because that
        // check is what triggers the first refreshOverlays.
        directionGroup.setOnCheckedChangeListener(directionListener);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Request code 0 ties this request to the case handled in onRequestPermissionsResult,
        // which turns on the location layer once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Stop markers have no title, so returning true consumes their clicks and
                // suppresses the default behaviour. Bus markers carry the car id as their title,
                // so they keep the default behaviour and can show an info window with the
                // formatted snippet.
                return marker.getTitle() == null;
            }
        });

        // The lists are cleared so that each call of onMapReady fills them from scratch.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        forwardStopMarkers.clear();
        busMarkers.clear();
        backwardStopMarkers.clear();
        otherBusMarkers.clear();

        // Both polylines take the colorPrimary attribute resolved from the current theme.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int colorPrimary = typedValue.data;

        // 建立繪製路線的選項
        PolylineOptions forwardPolylineOptions = new PolylineOptions().width(5).color(colorPrimary);
        PolylineOptions backwardPolylineOptions = new PolylineOptions().width(5).color(colorPrimary);
        IconGenerator iconGenerator = new IconGenerator(this);
        iconGenerator.setStyle(IconGenerator.STYLE_GREEN);
        iconGenerator.setContentPadding(3, 1, 3, 1);

        // 顯示公車位置
        if (route.buses != null) {
            BitmapDescriptor busIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_marker);
            for (BusCar busCar : route.buses) {
                LatLng busLocation;
                // A zero latitude or longitude counts as no position. The bus is then placed on
                // the stop found by its stop name and stopIndex, or skipped if no such stop
                // exists.
                if (busCar.latitude != 0 && busCar.longitude != 0) {
                    busLocation = new LatLng(busCar.latitude, busCar.longitude);
                } else {
                    Stop busStop = route.findStop(busCar.getStopName(), busCar.stopIndex);
                    if (busStop == null) {
                        continue;
                    } else {
                        busLocation = new LatLng(busStop.latitude, busStop.longitude);
                    }
                }
                // Markers start hidden; refreshOverlays sets their visibility and icon later. The
                // title holds the car id, which mode 2 draws as a label.
                Marker carMarker = map.addMarker(new MarkerOptions().title(busCar.carId).snippet(NameFormatter.format(busCar.routeId, busCar.carId, true)).position(busLocation).visible(false).icon(busIcon));
                // Buses whose direction equals route.forwardDirection go with the forward view;
                // all others are shown with the backward view.
                if (busCar.direction == route.forwardDirection) {
                    busMarkers.add(carMarker);
                } else {
                    otherBusMarkers.add(carMarker);
                }
            }
        }

        // 顯示站牌位置
        int forwardIndex = 1, backwardIndex = 1;
        for (Stop stop : route.stops) {
            LatLng markerLocation = new LatLng(stop.latitude, stop.longitude);
            String markerTitle = String.format("%d.%s", stop.direction == stop.routeDirection ? forwardIndex++ : backwardIndex++, stop.name);
            Marker stopMarker = map.addMarker(new MarkerOptions().position(markerLocation).visible(false));

            if (stop.direction == stop.routeDirection) {
                forwardStopMarkers.add(stopMarker);
                // 更新對應方向的路線
                forwardPolylineOptions.add(markerLocation);
            } else {
                backwardStopMarkers.add(stopMarker);
                // 更新對應方向的路線
                backwardPolylineOptions.add(markerLocation);
            }

            // 設定 iconGenerator 顏色
            if (stop.equals(this.stop)) {
                iconGenerator.setStyle(IconGenerator.STYLE_RED);
            } else {
                iconGenerator.setStyle(IconGenerator.STYLE_GREEN);
            }
            stopMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(markerTitle)));
            // Only stop positions feed the bounds, so buses that are not placed on a stop can fall
            // outside the initial camera view.
            boundsBuilder.include(stopMarker.getPosition());
        }

        // Both lines are added hidden; refreshOverlays decides which one is visible.
        forwardLine = map.addPolyline(forwardPolylineOptions);
        forwardLine.setVisible(false);
        backwardLine = map.addPolyline(backwardPolylineOptions);
        backwardLine.setVisible(false);

        // This check runs after the polylines exist because it fires directionListener, whose
        // refreshOverlays dereferences forwardLine and backwardLine. A focus stop in the backward
        // direction always selects the backward button; otherwise the FORWARD extra decides, and
        // forward is the default when the extra is absent.
        if (this.stop == null || this.stop.direction == this.stop.routeDirection) {
            if (getIntent().getBooleanExtra("FORWARD", true)) {
                directionGroup.check(R.id.btnForward);
            } else {
                directionGroup.check(R.id.btnBackward);
            }
        } else {
            directionGroup.check(R.id.btnBackward);
        }

        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included, as
        // with an empty stop list; the catch then leaves the camera where it is.
        try {
            final LatLngBounds bounds = boundsBuilder.build();
            // The camera move waits for the map-loaded callback, since newLatLngBounds needs the
            // map view to have its size.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    CameraUpdate cameraUpdate;
                    // Here stop is the field from the intent, not the loop variable. With a focus
                    // stop the camera zooms to 16 on it; otherwise it fits all stops with 30 px
                    // padding.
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
    protected void onStart() {
        super.onStart();

        Tracker tracker = ((MyApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("路線地圖");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Otherwise it shows the error dialog when the
     * library supplies one and returns false.
     */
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

    /**
     * 方向選擇
     */
    RadioGroup.OnCheckedChangeListener directionListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The header names the terminus of the chosen direction: the destination for forward,
            // the departure for backward.
            if (checkedId == R.id.btnForward) {
                directionText.setText("往 " + route.destination);
                forward = true;
                refreshOverlays();
            } else if (checkedId == R.id.btnBackward) {
                directionText.setText("往 " + route.departure);
                forward = false;
                refreshOverlays();
            }
        }
    };

    /**
     * Shows one direction's line, stops and buses and hides the other's. It only toggles markers
     * that already exist, so onMapReady must have run first. Example: with forward=false,
     * showStops=true and busDisplayMode=2, backwardLine and all backwardStopMarkers are shown,
     * otherBusMarkers are relabelled with their car ids in red, and everything forward is hidden.
     */
    void refreshOverlays() {
        forwardLine.setVisible(forward);
        backwardLine.setVisible(!forward);

        for (Marker marker : forwardStopMarkers) {
            marker.setVisible(forward && showStops);
        }
        for (Marker marker : backwardStopMarkers) {
            marker.setVisible((!forward) && showStops);
        }

        // Icons are set again on every call, so switching from mode 2 back to mode 1 restores the
        // bus bitmap.
        BitmapDescriptor busIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_marker);
        IconGenerator iconGenerator = new IconGenerator(this);
        iconGenerator.setStyle(IconGenerator.STYLE_RED);
        iconGenerator.setContentPadding(3, 1, 3, 1);

        for (Marker marker : busMarkers) {
            // Mode 0 hides every bus in both directions; modes 1 and 2 differ only in the icon.
            if (busDisplayMode == 0) {
                marker.setVisible(false);
            } else if (busDisplayMode == 1) {
                marker.setIcon(busIcon);
                marker.setVisible(forward);
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(marker.getTitle())));
                marker.setVisible(forward);
            }
        }
        for (Marker marker : otherBusMarkers) {
            if (busDisplayMode == 0) {
                marker.setVisible(false);
            } else if (busDisplayMode == 1) {
                marker.setIcon(busIcon);
                marker.setVisible(!forward);
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(marker.getTitle())));
                marker.setVisible(!forward);
            }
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

        // Each menu choice changes one setting and redraws. The bus mode and the stop flag are
        // independent, so any bus mode can be combined with stops shown or hidden.
        if (id == R.id.showCars) {
            busDisplayMode = 1;
            refreshOverlays();
            return true;
        } else if (id == R.id.showCarIds) {
            busDisplayMode = 2;
            refreshOverlays();
            return true;
        } else if (id == R.id.noCars) {
            busDisplayMode = 0;
            refreshOverlays();
            return true;
        } else if (id == R.id.showStops) {
            showStops = true;
            refreshOverlays();
            return true;
        } else if (id == R.id.noStops) {
            showStops = false;
            refreshOverlays();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                // The location layer is turned on only if the first result is a grant and a map
                // has been set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) {
                        map.setMyLocationEnabled(true);
                    }
                }
            }
        }
    }
}
