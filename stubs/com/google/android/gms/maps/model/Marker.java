// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker
// the stand-in GoogleMap holds until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private float alpha;
    private boolean removed;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.alpha = options.getAlpha();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void remove() {
        // Only sets the flag that isRemoved reports, whereas the Maps library's Marker.remove
        // takes the marker off its map.
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "Marker{" + position + (title != null ? ", title=" + title : "")
                + (snippet != null ? ", snippet=" + snippet : "") + "}";
    }
}
