// Stand-in for the Google Maps ready callback: told when the stand-in map is available.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
