// Stand-in for Firebase Remote Config (not served; no server here): values are the XML defaults; fetch succeeds and changes nothing.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.xmlpull.v1.XmlPullParser;

/**
 * One shared instance holds string defaults parsed from the running application's XML resource. A
 * missing key gives an empty string. getBoolean accepts 1, true, t, yes, y or on, ignoring case. A
 * long that fails to parse gives 0. Settings are ignored.
 */
public class FirebaseRemoteConfig {
  private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);
  private static FirebaseRemoteConfig instance;
  private final Map<String, String> values = new HashMap<>();

  private FirebaseRemoteConfig() {
  }

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) instance = new FirebaseRemoteConfig();
    return instance;
  }

  public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
  }

  /** Reads a defaults resource, {@code <defaultsMap><entry><key/><value/></entry>...}, from the running application. */
  public void setDefaults(int resourceId) {
    try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
      String tag = null, key = null, value = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG) tag = parser.getName();
        else if (event == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText().trim();
        else if (event == XmlPullParser.TEXT && "value".equals(tag)) value = parser.getText();
        else if (event == XmlPullParser.END_TAG) {
          tag = null;
          if ("entry".equals(parser.getName()) && key != null) values.put(key, value == null ? "" : value);
          if ("entry".equals(parser.getName())) key = value = null;
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read config defaults " + resourceId, e);
    }
  }

  public Task<Void> fetch() {
    return Tasks.forResult(null);
  }

  /** False: no server, so no fetched values are waiting to be activated. */
  public boolean activateFetched() {
    return false;
  }

  public String getString(String key) {
    String value = values.get(key);
    return value == null ? "" : value;
  }

  public boolean getBoolean(String key) {
    return TRUE.matcher(getString(key)).matches();
  }

  public long getLong(String key) {
    try {
      return Long.parseLong(getString(key).trim());
    } catch (NumberFormatException e) {
      return 0L;
    }
  }
}
