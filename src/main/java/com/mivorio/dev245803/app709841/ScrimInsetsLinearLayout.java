/*
 * LinearLayout that paints a scrim drawable over the system-window inset strips along its edges.
 * fitSystemWindows saves the insets and enables drawing, and draw then paints top, bottom, left
 * and right strips over the children. The drawable is read from the same styleable as
 * ScrimInsetsFrameLayout, and the view is its callback while attached to a window.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect tempRect = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                AppStyleables.ScrimStyleables.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a != null) {
            // Only attribute index 0 is read before the TypedArray is recycled. Reading it after
            // recycle would not be allowed.
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            // This keeps the strips from painting before any insets are known. fitSystemWindows
            // re-enables drawing when a drawable is present.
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
            // Translating by the scroll position pins the strips to the visible edges while
            // content scrolls. The saved count then restores the canvas.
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
        // A copy is stored because the Rect passed in belongs to the caller.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true without calling super consumes the insets. This layout uses them only to
        // paint and adds no padding for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // It is registered only while attached so the drawable's invalidations reach this
            // view. The callback is cleared in onDetachedFromWindow.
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
