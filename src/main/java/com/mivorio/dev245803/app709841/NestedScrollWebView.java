/*
 * Lets a WebView take part in vertical nested scrolling as a child. Every nested-scrolling call is
 * delegated to a NestedScrollingChildHelper, which both constructors create, and onTouchEvent
 * drives that helper. A touch down starts a vertical nested scroll. Each move first offers the
 * drag to the parent, works out how far the page itself can scroll, hands the rest back to the
 * parent, and then gives the WebView an event shifted by however far the parent moved this view in
 * the window. A second pointer, up or cancel stops the nested scroll.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that implements the
 * {@link android.support.v4.view.NestedScrollingChild} methods to scroll
 * inside a NestedScrollingParent.
 */
public class NestedScrollWebView extends WebView implements
                android.support.v4.view.NestedScrollingChild {
        public static final String TAG = NestedScrollWebView.class.getSimpleName();

        private android.support.v4.view.NestedScrollingChildHelper childHelper;

        /**
         * Reused output arrays for the helper, where index 1 holds the vertical value: the view's
         * shift in the window for scrollOffset and the pixels the parent took for scrollConsumed.
         */
        private final int[] scrollOffset = new int[2];
        private final int[] scrollConsumed = new int[2];
        /**
         * Sum of the window shifts the parent reported since the last ACTION_DOWN, which resets it
         * to 0; each incoming event's Y is offset by it.
         */
        private int totalScrollOffset;
        /**
         * Y of the previous event in view coordinates, corrected by the parent's shifts so the
         * next delta measures only finger travel.
         */
        private int lastMotionY;

        public NestedScrollWebView(Context context, AttributeSet attrs) {
                super(context, attrs);
                initHelper();
        }

        public NestedScrollWebView(Context context, AttributeSet attrs,
                        int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                initHelper();
        }

        /**
         * Both constructors call this so childHelper exists before any delegating method runs;
         * enabling goes through the override below, which needs the helper already set.
         */
        private void initHelper() {
                childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
                setNestedScrollingEnabled(true);
        }

        @Override
        public boolean dispatchNestedFling(float velocityX,
                        float velocityY, boolean consumed) {
                return childHelper.dispatchNestedFling(velocityX, velocityY,
                                consumed);
        }

        @Override
        public boolean dispatchNestedPreFling(float velocityX,
                        float velocityY) {
                return childHelper.dispatchNestedPreFling(velocityX, velocityY);
        }

        @Override
        public boolean dispatchNestedPreScroll(int dx, int dy,
                        int[] consumed, int[] offsetInWindow) {
                return childHelper.dispatchNestedPreScroll(dx, dy, consumed,
                                offsetInWindow);
        }

        @Override
        public boolean dispatchNestedScroll(int dxConsumed,
                        int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                        int[] offsetInWindow) {
                return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                                dxUnconsumed, dyUnconsumed, offsetInWindow);
        }

        @Override
        public boolean hasNestedScrollingParent() {
                return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
        }

        @Override
        public boolean isNestedScrollingEnabled() {
                return childHelper.isNestedScrollingEnabled();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
                // Copy that takes the parent's offsets before being passed to super on a move;
                // every path recycles it.
                MotionEvent trackedEvent = MotionEvent.obtain(ev);
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                        totalScrollOffset = 0;
                }
                // Read before the offset below, so deltas use the event's own view-relative Y.
                int eventY = (int) ev.getY();
                // Only ev gets this shift; trackedEvent was copied before it and carries just the
                // per-move offsets added below.
                ev.offsetLocation(0, totalScrollOffset);
                switch (action) {
                case MotionEvent.ACTION_MOVE:
                {
                        // Positive when the finger moves up. For example, lastMotionY 500 and
                        // eventY 480 give deltaY 20, which scrolls the page 20 px further down.
                        int deltaY = lastMotionY - eventY;
                        // NestedPreScroll
                        if (dispatchNestedPreScroll(0, deltaY,
                                        scrollConsumed, scrollOffset)) {
                                // Keeps only what the parent did not take; if the parent consumes
                                // 15 of 20, the WebView handles 5.
                                deltaY -= scrollConsumed[1];
                                trackedEvent.offsetLocation(0, scrollOffset[1]);
                                totalScrollOffset += scrollOffset[1];
                        }
                        int scrollY = getScrollY();
                        lastMotionY = eventY - scrollOffset[1];
                        // Clamped at 0 only, so a drag past the top becomes unconsumed. For
                        // example, scrollY 10 and deltaY -30 give newScrollY 0, dyConsumed -10 and
                        // dyUnconsumed -20, and the -20 is offered to the parent.
                        int newScrollY = Math.max(0, scrollY + deltaY);
                        int dyConsumed = newScrollY - scrollY;
                        int dyUnconsumed = deltaY - dyConsumed;
                        // NestedScroll
                        if (dispatchNestedScroll(0, dyConsumed, 0,
                                        dyUnconsumed, scrollOffset)) {
                                // The parent moved the view, so the reference Y moves with it.
                                lastMotionY -= scrollOffset[1];
                                trackedEvent.offsetLocation(0, scrollOffset[1]);
                                totalScrollOffset += scrollOffset[1];
                        }
                        // The WebView scrolls from the adjusted copy, and the copy is recycled
                        // before returning.
                        boolean handled = super.onTouchEvent(trackedEvent);
                        trackedEvent.recycle();
                        return handled;
                }
                case MotionEvent.ACTION_DOWN:
                        lastMotionY = eventY;
                        // Begins a vertical nested scroll for this gesture; the helper looks up
                        // the view hierarchy for a parent that accepts it.
                        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                        trackedEvent.recycle();
                        return super.onTouchEvent(ev);
                // A second finger going down or up ends the nested scroll, as do up and cancel.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                        stopNestedScroll();
                        trackedEvent.recycle();
                        return super.onTouchEvent(ev);
                // Any other action is not passed to the WebView and is reported as unhandled.
                default:
                        trackedEvent.recycle();
                        return false;
                }
        }

        @Override
        public void setNestedScrollingEnabled(boolean enabled) {
                childHelper.setNestedScrollingEnabled(enabled);
        }

        @Override
        public boolean startNestedScroll(int axes) {
                // Registers a touch-type nested scroll, the same type that
                // hasNestedScrollingParent queries and stopNestedScroll ends.
                return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
        }

        @Override
        public void stopNestedScroll() {
                childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
        }
}
