// Stand-in for Helpshift (a support service; the served AAR needs the pre-AndroidX support library): a plain FAQ screen.
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays out a title, adding a contact-us line only when the contact_us extra is true.
 */
public class FaqActivity extends Activity {
  static final String CONTACT_US = "contact_us";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(this);
    title.setText("FAQ");
    title.setTextSize(24);
    layout.addView(title);
    if (getIntent().getBooleanExtra(CONTACT_US, false)) {
      TextView contactUs = new TextView(this);
      contactUs.setText("Contact us");
      layout.addView(contactUs);
    }
    setContentView(layout);
  }
}
