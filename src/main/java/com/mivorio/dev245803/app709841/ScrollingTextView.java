/*
 * TextView that always reports itself focused and passes only focus gains to TextView, so
 * behaviour that depends on focus, such as a marquee, keeps running after focus moves elsewhere.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Loss of focus never reaches TextView, so it keeps acting as though it is focused.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // As with onFocusChanged, window focus loss is not passed on.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
