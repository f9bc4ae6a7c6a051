// Stand-in for Helpshift (a support service; the served AAR needs the pre-AndroidX support library).
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

/**
 * showFAQs opens FaqActivity and shows contact-us only for ALWAYS.
 */
public final class Support {
  private Support() {
  }

  public static void showFAQs(Activity activity, ApiConfig config) {
    activity.startActivity(new Intent(activity, FaqActivity.class)
        .putExtra(FaqActivity.CONTACT_US, Support.EnableContactUs.ALWAYS.equals(config.enableContactUs)));
  }

  public static final class EnableContactUs {
    public static final Integer ALWAYS = 0;
    public static final Integer NEVER = 1;

    private EnableContactUs() {
    }
  }
}
