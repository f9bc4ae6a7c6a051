/*
 * Wraps a Button and a ProgressBar inflated from view_loading_button. setLoading flips both
 * together and remembers the flag for isLoading.
 */
package io.parking.core.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.passportparking.mobile.cincyezpark.R;

/**
 * A button that, while loading, is disabled and shows a spinner over its text. Its text comes from
 * android:text.
 */
public class LoadingButton extends FrameLayout {

    private final Button button;
    private final ProgressBar progress;
    private boolean loading;

    /**
     * Only the XML constructor exists, so the view is built from layouts.
     */
    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_loading_button, this);
        button = findViewById(R.id.loadingButtonButton);
        progress = findViewById(R.id.loadingButtonProgress);
        // Reads only android:text from the XML attributes. Index 0 is that one requested
        // attribute, and recycle returns the array once it has been read.
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        button.setText(values.getText(0));
        values.recycle();
    }

    public Button getButton() {
        return button;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        button.setEnabled(!loading);
        // GONE rather than INVISIBLE, so the hidden spinner takes no room.
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setButtonText(String text) {
        button.setText(text);
    }
}
