// Stand-in for the dots indicator (its one served POM imports an unserved Compose BOM).
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import androidx.viewpager.widget.ViewPager;

public class WormDotsIndicator extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float dot;
  private ViewPager pager;

  public WormDotsIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    dot = 8 * getResources().getDisplayMetrics().density;
    setMinimumHeight((int) (2 * dot));
  }

  public void setViewPager(ViewPager viewPager) {
    pager = viewPager;
    // Redraws only when a page is selected, while the library's worm stretches between the dots as
    // the pager scrolls.
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        invalidate();
      }
    });
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    float left = (getWidth() - (2 * count - 1) * dot) / 2 + dot / 2;
    for (int i = 0; i < count; i++) {
      paint.setColor(i == pager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
      canvas.drawCircle(left + 2 * dot * i, getHeight() / 2f, dot / 2, paint);
    }
  }
}
