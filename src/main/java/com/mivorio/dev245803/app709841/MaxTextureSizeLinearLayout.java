/*
 * LinearLayout that records the canvas's maximum bitmap width and height into TextureLimits on its
 * first hardware-accelerated draw and then stops drawing itself.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
		// Clearing willNotDraw makes the framework call onDraw, which a LinearLayout without a
		// background would otherwise skip.
		this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
		this.setWillNotDraw(false);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		// Turned back on after the first draw, whether or not the limits were recorded, so later
		// frames skip this work.
		this.setWillNotDraw(true);
    }
}
