// Stand-in for a marker on the Google Maps renderer: keeps its settings so they can be read back.
package com.google.android.gms.maps.model;

/**
 * Title, snippet and position are fixed here, though the Google Maps Marker has setters for each.
 */
public class Marker {
    private final String title;
    private final String snippet;
    private final LatLng position;
    private boolean visible;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        title = options.getTitle();
        snippet = options.getSnippet();
        position = options.getPosition();
        visible = options.isVisible();
        icon = options.getIcon();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
