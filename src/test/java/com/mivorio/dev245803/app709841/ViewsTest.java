/*
 * Checks the app's custom views one at a time on a plain Robolectric activity: the tinted icon,
 * the aspect-ratio image, the scrolling title, the sliding panel with its saved state, and the
 * divider decoration. Views get their attributes from sets built with
 * Robolectric.buildAttributeSet. They are laid out by idling the main looper. Results are read
 * through shadows, or by reflection on private fields where no getter exists.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A bare activity that serves as context for each view and as host for views that need a
     * window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A drawable that has only an intrinsic size, used where only measuring or bounds matter.
     */
    private static ShapeDrawable shape(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    @Test
    public void tintFollowsTheDrawableState() {
        // The tint is a color state list, and its color for the view's current state becomes an
        // SRC_IN color filter.
        TintableImageView icon = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
        // Enabled gives 0xde000000; disabling the view must switch the filter to 0x39000000, which
        // shows the tint tracks state changes.
        assertEquals(new PorterDuffColorFilter(0xde000000, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        icon.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(0x39000000, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }

    @Test
    public void imageKeepsItsRatioInsideTheRatioViewsShare() {
        // Both axes are fitted, with the width ratio 0.5 taken from the ancestor whose id is
        // android:id/content.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.ratioViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // 100 by 50 gives the image a width-to-height ratio of 2:1.
        image.setImageDrawable(shape(100, 50));
        FrameLayout ratioView = new FrameLayout(activity);
        ratioView.setId(android.R.id.content);
        // The ratio view is never measured, so its 400 px width can only come from these layout
        // params.
        ratioView.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ratioView.addView(image);

        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        // Half of the 400 px ratio view bounds the width; the drawable's 2:1 gives the height.
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void titleScrollsWithoutFocus() {
        // Only created, so the content can be set before start and resume.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        ScrollingTextView title = new ScrollingTextView(screen.get());
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setText("A now-playing title longer than its line");
        // A 20 px line is far narrower than the text, which gives the marquee room to scroll.
        screen.get().setContentView(title, new ViewGroup.LayoutParams(20, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.start().resume().visible();
        // The window manager's part: it shows the window, then gives it focus and takes it away.
        ((ViewRootImpl) title.getRootView().getParent()).dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Focus is given and then taken away, so the marquee must run without window focus.
        screen.windowFocusChanged(true).windowFocusChanged(false);

        // Three seconds of looper time let the marquee start and move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // mMarquee is a private TextView field, and a scroll above zero shows that the text moved.
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertTrue((Float) ReflectionHelpers.callInstanceMethod(marquee, "getScroll") > 0);
    }

    @Test
    public void panelFadesOutThenIsGoneAndKeepsThatAcrossSavedState() {
        // The 500 ms attribute must become the duration of the hide animation.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "500").build());
        panel.setId(R.id.music_controls);
        activity.setContentView(panel);
        panel.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, shadowOf(panel).getAnimations().get(0).getDuration());
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> states = new SparseArray<>();
        // The state is written to a parcel and read back through CREATOR, so the parceling is
        // checked along with the in-memory state.
        panel.saveHierarchyState(states);
        Parcel parcel = Parcel.obtain();
        states.get(R.id.music_controls).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        states.put(R.id.music_controls, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        // A panel without attributes but with the same id picks up the saved GONE state by that
        // id.
        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.setId(R.id.music_controls);
        restored.restoreHierarchyState(states);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void dividersTakeTheirOwnSizeAlongEitherOrientation() {
        // Each orientation builds a new list and replaces the content view, so the two passes
        // share nothing.
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
            list.setAdapter(new RowAdapter());
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            ShapeDrawable divider = shape(3, 7);
            // The divider field is replaced by a 3 by 7 shape so its sizes are known: 7 px is used
            // across a vertical list, 3 px across a horizontal one.
            ReflectionHelpers.setField(decoration, "divider", divider);
            list.addItemDecoration(decoration);
            activity.setContentView(list);
            // Idling lays out the list so that the adapter's three 50 px rows exist as children.
            shadowOf(Looper.getMainLooper()).idle();
            View header = list.getChildAt(0), first = list.getChildAt(1), last = list.getChildAt(2);
            // Drawing onto a bitmap of the list's size runs the decoration's drawing, which sets
            // the divider's bounds.
            list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));

            // Row 1 (the first after the header) takes 16 px padding, 16 px space and the divider.
            if (orientation == LinearLayoutManager.VERTICAL) {
                assertEquals(16 + 16 + 7, first.getTop() - header.getBottom());
                // The divider's bounds are those of the last row drawn: a 7 px strip at that row's
                // top, spanning the list's width.
                assertEquals(new Rect(0, last.getTop(), list.getWidth(), last.getTop() + 7), divider.getBounds());
            } else {
                assertEquals(16 + 16 + 3, first.getLeft() - header.getRight());
                // Horizontally the same holds turned sideways: a 3 px strip at the last row's left
                // edge, spanning the list's height.
                assertEquals(new Rect(last.getLeft(), 0, last.getLeft() + 3, list.getHeight()), divider.getBounds());
            }
        }
    }

    /**
     * Three fixed 50 by 50 px rows with empty binding.
     */
    private static final class RowAdapter extends RecyclerView.Adapter<RowAdapter.Row> {
        static final class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividableHolder {
            Row(View view) {
                super(view);
            }

            @Override
            public boolean isDividable() {
                // Every row opts in, so any spacing difference between rows comes from the
                // decoration itself.
                return true;
            }
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
            return new Row(row);
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
        }

        @Override
        public int getItemCount() {
            // Three items, so the checks have the first child as header plus two rows after it.
            return 3;
        }
    }
}
