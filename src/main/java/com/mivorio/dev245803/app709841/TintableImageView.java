/*
 * An ImageView that tints its drawable with a colour filter taken from a ColorStateList for the
 * current drawable state. Both constructors set the mode to SRC_IN and read the tint from
 * attribute index 0 of the view's styleable, then apply it. drawableStateChanged reapplies the
 * tint for stateful lists, so pressed or focused states recolour the image. setTint replaces the
 * list and mode at runtime, or clears the filter when the list is null.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
  private ColorStateList tintList;
  private PorterDuff.Mode tintMode;

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The mode must be set before loadTintAttributes, because applyTint reads it.
    tintMode = PorterDuff.Mode.SRC_IN;
    loadTintAttributes(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    tintMode = PorterDuff.Mode.SRC_IN;
    loadTintAttributes(context, attrs, defStyle);
  }

  private void applyTint() {
    if (tintList != null) {
      // Colour 0 is used when no state in the list matches the current drawable state.
      setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }
  }

  private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
    try {
      if (context != null) {
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AppStyleables.ScrimStyleables.TintableImageView, defStyle, 0);

        try {
          // Prefer the tint as a color state list resource, else read it directly
          final int id = a.getResourceId(0, 0);
          if (id != 0) {
            tintList = AppCompatResources.getColorStateList(context, id);
          } else {
            tintList = a.getColorStateList(0);
          }
        } finally {
          // The typed array is recycled in finally, so it is returned even if reading the colour
          // throws.
          a.recycle();
        }

        applyTint();
      }
    } catch (Resources.NotFoundException e) {
      Log.w("TintableImageView", "Tint resource not found", e);
    }
  }

  public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
    tintList = tint;
    this.tintMode = tintMode;
    if (tintList != null) {
      // invalidate forces a redraw with the new filter.
      super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // A non-stateful list has only one colour, so there is nothing to recompute when the state
    // changes.
    if (tintList != null && tintList.isStateful()) {
      applyTint();
    }
  }
}
