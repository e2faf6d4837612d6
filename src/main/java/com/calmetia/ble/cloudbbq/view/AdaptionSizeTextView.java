package com.calmetia.ble.cloudbbq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class AdaptionSizeTextView extends TextView implements ViewTreeObserver.OnGlobalLayoutListener {

    public AdaptionSizeTextView(Context context) {
        this(context, null);
    }

    public AdaptionSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdaptionSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Each size change triggers another layout pass and so calls this again, so the text shrinks
     * one pixel per pass until it fits on one line or is one pixel high. The listener stays
     * registered for the life of the view.
     */
    @Override
    public void onGlobalLayout() {
        int mLineCount = getLineCount();

        // A single line, or zero lines when there is no layout or no text, leaves the size
        // unchanged.
        if (mLineCount > 1 && this.getTextSize() > 1) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize() - 1);
        }
    }
}
