/*
 * FrameLayout that paints a drawable, the scrim, over the system-window inset strips around its
 * edges. fitSystemWindows stores the insets and turns drawing on, then draw paints four strips
 * after the normal content. The drawable comes from the first attribute of the styleable and is
 * attached as the drawable's callback only while the view is in a window.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                AppStyleables.ScrimStyleables.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a != null) {
            // Index 0 is the only attribute read. recycle must come after the read, because it
            // returns the TypedArray to the framework.
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            // Drawing stays off until fitSystemWindows runs and turns it on, provided a drawable
            // exists.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed at the view's visible edges,
            // and restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            this.tempRect.set(0, 0, width, insets.top);
            this.scrimDrawable.setBounds(this.tempRect);
            this.scrimDrawable.draw(canvas);

            // Bottom
            this.tempRect.set(0, height - insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.tempRect);
            this.scrimDrawable.draw(canvas);

            // Left
            this.tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            this.scrimDrawable.setBounds(this.tempRect);
            this.scrimDrawable.draw(canvas);

            // Right
            this.tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            this.scrimDrawable.setBounds(this.tempRect);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the Rect so that later changes to the caller's object do not alter the stored
        // insets.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
        // The insets are kept for painting only, and super is not called. Returning true marks
        // them as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // The callback lets the drawable's own invalidations redraw this view. It is cleared
            // on detach so the drawable keeps no reference to a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
