/*
 * An ImageView kept square: onMeasure hands the width spec to the normal measure for both axes, so
 * the parent's height spec is ignored and the height follows the width.
 */
package com.calmetia.ble.cloudbbq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyRectImageView extends ImageView {

	public MyRectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRectImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度取宽度，保持正方形
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
