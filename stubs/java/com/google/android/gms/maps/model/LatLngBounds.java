// Stand-in for the Google Maps bounding box: the south-west and north-east corners of the
// points included through its Builder.
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static class Builder {
        private boolean empty = true;
        private double south, west, north, east;

        public Builder include(LatLng point) {
            if (empty) {
                south = north = point.latitude;
                west = east = point.longitude;
                empty = false;
            } else {
                // Plain min and max; the Google Maps builder lets a box cross the 180th meridian
                // when that is narrower.
                south = Math.min(south, point.latitude);
                north = Math.max(north, point.latitude);
                west = Math.min(west, point.longitude);
                east = Math.max(east, point.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            if (empty) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
