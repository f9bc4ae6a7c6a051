// Stand-in for Mapbox map SDK (a native renderer that cannot run here): features, clustered by screen distance.
package com.mapbox.mapboxsdk.style.sources;

import android.graphics.PointF;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
  private final GeoJsonOptions options;
  private List<Feature> features = Collections.emptyList();

  public GeoJsonSource(String id) {
    this(id, null, new GeoJsonOptions());
  }

  public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
    super(id);
    this.options = options;
    setGeoJson(features);
  }

  public void setGeoJson(Feature feature) {
    features = Collections.singletonList(feature);
  }

  public void setGeoJson(FeatureCollection collection) {
    List<Feature> list = collection == null ? null : collection.features();
    features = list == null ? Collections.<Feature>emptyList() : new ArrayList<>(list);
  }

  /** Stand-in hook: the point features as drawn at this zoom; near points merge into cluster features (point_count). */
  public List<Feature> renderedFeatures(Projection projection, double zoom, float density) {
    List<Feature> points = new ArrayList<>();
    for (Feature f : features) if (f.geometry() instanceof Point) points.add(f);
    Object maxZoom = options.get("clusterMaxZoom");
    if (!Boolean.TRUE.equals(options.get("cluster")) || zoom > (maxZoom == null ? 17 : (Integer) maxZoom)) return points;
    Object radiusOption = options.get("clusterRadius");
    double radius = (radiusOption == null ? 50 : (Integer) radiusOption) * density;
    List<Feature> out = new ArrayList<>();
    LatLng[] at = new LatLng[points.size()];
    PointF[] screen = new PointF[points.size()];
    for (int i = 0; i < points.size(); i++) screen[i] = projection.toScreenLocation(at[i] = latLng(points.get(i)));
    boolean[] taken = new boolean[points.size()];
    for (int i = 0; i < points.size(); i++) {
      if (taken[i]) continue;
      PointF seed = screen[i];
      double lat = 0, lng = 0;
      int count = 0;
      for (int j = i; j < points.size(); j++) {
        PointF p = screen[j];
        if (!taken[j] && Math.hypot(p.x - seed.x, p.y - seed.y) <= radius) {
          taken[j] = true;
          lat += at[j].getLatitude();
          lng += at[j].getLongitude();
          count++;
        }
      }
      if (count == 1) {
        out.add(points.get(i));
      } else {
        // Clusters here carry only cluster and point_count, without the cluster_id and
        // point_count_abbreviated properties that the SDK adds.
        Feature cluster = Feature.fromGeometry(Point.fromLngLat(lng / count, lat / count));
        cluster.addBooleanProperty("cluster", true);
        cluster.addNumberProperty("point_count", count);
        out.add(cluster);
      }
    }
    return out;
  }

  private static LatLng latLng(Feature feature) {
    Point p = (Point) feature.geometry();
    return new LatLng(p.latitude(), p.longitude());
  }
}
