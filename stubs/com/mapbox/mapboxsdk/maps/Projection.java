// Stand-in for Mapbox map SDK (a native renderer that cannot run here): Web Mercator, 512-dp tiles, north-up, untilted.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
  private final MapboxMap map;
  private final View view;

  Projection(MapboxMap map, View view) {
    this.map = map;
    this.view = view;
  }

  public PointF toScreenLocation(LatLng latLng) {
    LatLng center = map.getCameraPosition().target;
    double scale = worldSize();
    return new PointF((float) ((x(latLng.getLongitude()) - x(center.getLongitude())) * scale + view.getWidth() / 2.0),
        (float) ((y(latLng.getLatitude()) - y(center.getLatitude())) * scale + view.getHeight() / 2.0));
  }

  public LatLng fromScreenLocation(PointF point) {
    LatLng center = map.getCameraPosition().target;
    double scale = worldSize();
    double mx = x(center.getLongitude()) + (point.x - view.getWidth() / 2.0) / scale;
    double my = y(center.getLatitude()) + (point.y - view.getHeight() / 2.0) / scale;
    return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
  }

  public VisibleRegion getVisibleRegion() {
    LatLng nw = fromScreenLocation(new PointF(0, 0));
    LatLng se = fromScreenLocation(new PointF(view.getWidth(), view.getHeight()));
    return new VisibleRegion(LatLngBounds.from(nw.getLatitude(), se.getLongitude(), se.getLatitude(), nw.getLongitude()));
  }

  private double worldSize() {
    return 512 * Math.pow(2, map.getCameraPosition().zoom) * view.getResources().getDisplayMetrics().density;
  }

  private static double x(double longitude) {
    return (longitude + 180) / 360;
  }

  private static double y(double latitude) {
    double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }
}
