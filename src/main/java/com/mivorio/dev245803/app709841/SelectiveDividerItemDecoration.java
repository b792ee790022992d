/*
 * Draws list dividers in a RecyclerView only before items whose holder allows it, and adds extra
 * spacing before the first content item and after the last item. getItemOffsets reserves room for
 * the divider plus padding at the leading edge of each dividable item past position 0. onDraw
 * paints the divider drawable at that child's leading edge and uses the same shouldDivide test to
 * pick which children get one. The orientation fixed at construction selects vertical handling
 * (top offsets, full-width lines) or horizontal handling (left offsets, full-height lines) in both
 * methods.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
  private Drawable divider;
  private int orientation;
  /**
   * When true, position 0 is treated as a header, so position 1 is the first content item that
   * gets the extra leading space.
   */
  private boolean hasHeader;
  // Fallback for holders that do not implement DividableHolder
  private boolean dividesAllItems;
  private int dividerPadding;
  /**
   * Extra space before the first content item and after the last item; it starts equal to
   * dividerPadding.
   */
  private int dividerSpace;

  public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
    // The single-entry attribute array makes index 0 the theme's listDivider drawable.
    final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
    divider = a.getDrawable(0);
    a.recycle();
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
    hasHeader = true;
    dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    dividerSpace = dividerPadding;
  }

  public interface DividableHolder {
    boolean isDividable();
  }

  /**
   * A holder that implements DividableHolder decides for itself; any other holder gets the
   * dividesAllItems value.
   */
  private boolean shouldDivide(View view, RecyclerView parent) {
    RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
    if (holder instanceof DividableHolder) {
      return ((DividableHolder) holder).isDividable();
    }
    return dividesAllItems;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildLayoutPosition(view);
    parent.getAdapter().getItemCount();
    int spaceBefore = 0;
    int spaceAfter = 0;
    // With hasHeader true and 5 items, position 1 gets spaceBefore and position 4 gets spaceAfter;
    // because of the else-if, a lone content item that is both first and last only gets
    // spaceBefore.
    if (position == (hasHeader ? 1 : 0)) {
      spaceBefore = dividerSpace;
    } else if (position == parent.getAdapter().getItemCount() - 1) {
      spaceAfter = dividerSpace;
    }
    // Position 0 never gets a divider, so nothing is drawn above the first row.
    if (position > 0 && shouldDivide(view, parent)) {
      int space = dividerPadding + spaceBefore;
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        // Example: with padding 16 and divider height 2, position 1 gets a top offset of 16 + 16 +
        // 2 = 34 and a bottom offset of 0.
        outRect.set(0, space + divider.getIntrinsicHeight(), 0, spaceAfter);
      } else {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(space + divider.getIntrinsicWidth(), 0, spaceAfter, 0);
      }
    } else {
      // Items without a divider still receive the first or last spacing.
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, spaceBefore, 0, spaceAfter);
      } else {
        outRect.set(spaceBefore, 0, spaceAfter, 0);
      }
    }
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      final int left = parent.getPaddingLeft();
      final int right = parent.getWidth() - parent.getPaddingRight();
      final int childCount = parent.getChildCount();
      final int dividerHeight = divider.getIntrinsicHeight();
      // Starts at child index 1, so the first visible child never gets a divider drawn; this is a
      // child index, not an adapter position.
      for (int i = 1; i < childCount; i++) {
        final View child = parent.getChildAt(i);
        if (shouldDivide(child, parent)) {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
              .getLayoutParams();
          // Adds the rounded translation so dividers move with children that are being animated.
          final int translationY = (int) (child.getTranslationY() + 0.5f);
          // The divider starts at the child's top edge less its top margin and extends downward by
          // the divider's intrinsic height.
          final int top = child.getTop() - params.topMargin + translationY;
          final int bottom = top + dividerHeight;
          divider.setBounds(left, top, right, bottom);
          divider.draw(c);
        }
      }
    } else {
      // Horizontal dividers span the parent's height inside its vertical padding.
      final int top = parent.getPaddingTop();
      final int bottom = parent.getHeight() - parent.getPaddingBottom();
      final int childCount = parent.getChildCount();
      final int dividerWidth = divider.getIntrinsicWidth();
      for (int i = 1; i < childCount; i++) {
        final View child = parent.getChildAt(i);
        if (shouldDivide(child, parent)) {
          final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          final int translationX = (int) (child.getTranslationX() + 0.5f);
          final int left = child.getLeft() - params.leftMargin + translationX;
          final int right = left + dividerWidth;
          divider.setBounds(left, top, right, bottom);
          divider.draw(c);
        }
      }
    }
  }
}
