/*
 * A LinearLayout that measures normally, then measures each child again with the layout's own
 * width and height specs, and forwards size changes to one optional listener.
 */
package com.dorravik.libs.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpendLinearLayout extends LinearLayout {
    private SizeChangedListener listener;

    public ExpendLinearLayout(Context context) {
        super(context);
    }

    public ExpendLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        // every child is measured again with this layout's own specs
        for (int i = 0; i < childCount; i++) {
            // The layout's own size stays as super computed it; children's layout params and
            // padding are not applied here, so each child's final measured size comes from the
            // parent's raw specs.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (this.listener != null) {
            this.listener.onSizeChanged(w, h, oldW, oldH);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnSizeChangedListener(SizeChangedListener listener) {
        this.listener = listener;
    }

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldW, int oldH);
    }
}
