/*
 * A LinearLayout measured as a square whose side is the width it is offered; its children are then
 * measured by the normal LinearLayout pass inside that square.
 */
package com.calmetia.ble.cloudbbq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyRectLinearLayout extends LinearLayout {

	public MyRectLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyRectLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRectLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		w = getMeasuredWidth();
		h = getMeasuredHeight();
		// The width becomes an EXACTLY spec for both axes, so 300 px offered gives 300 by 300; an
		// UNSPECIFIED width spec gives a side of 0.
		w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		h = w;
		super.onMeasure(w, h);
	}

}
