/*
 * A LinearLayout that can fade itself out and then collapse to GONE, and that keeps its visibility
 * across a save and restore of view state. hide() configures the shared fade animation and posts
 * an AnimationStarter for this panel. When the animation ends, hideListener sets the visibility to
 * GONE. onSaveInstanceState stores the current visibility in a SavedState parcel, and
 * onRestoreInstanceState reapplies it, so a panel hidden before recreation is hidden again
 * afterwards.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  /**
   * Fade duration in milliseconds; 300 is used when the attribute is absent.
   */
  private int animationDuration = 300;
  private boolean animating = false;

  /**
   * Parcel layout is the superclass state followed by one int for visibility, and the read order
   * must match the write order.
   */
  static class SavedState extends BaseSavedState {
    int savedVisibility;

    SavedState(Parcelable superState) {
      super(superState);
    }

    private SavedState(Parcel in) {
      super(in);
      savedVisibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(savedVisibility);
    }

    /**
     * Android uses this creator to rebuild SavedState from a parcel, so writeToParcel and the
     * Parcel constructor must stay in step.
     */
    public static final Parcelable.Creator<SavedState> CREATOR
        = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

  }

  private Animation fadeOutAnimation = null;
  /**
   * Runs when the fade finishes, which makes the panel stop taking layout space.
   */
  Animation.AnimationListener hideListener = new Animation.AnimationListener() {
    public final void onAnimationEnd(Animation animation) {
      setVisibility(GONE);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
  };

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Index 0 of the SlidingPanel styleable holds the duration.
    TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.ScrimStyleables.SlidingPanel, 0, 0);
    animationDuration = a.getInt(0, 300);
    a.recycle();

    // One animation instance is loaded here and reused; each hide() call resets its duration and
    // listener before starting it.
    fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  /**
   * Fades the panel out over animationDuration, on the next turn of the UI thread; hideListener
   * then sets it to GONE.
   */
  public void hide() {
    fadeOutAnimation.setDuration(animationDuration);
    fadeOutAnimation.setAnimationListener(hideListener);
    post(new AnimationStarter(this, fadeOutAnimation));
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    SavedState ss = new SavedState(super.onSaveInstanceState());
    ss.savedVisibility = getVisibility();
    return ss;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // The cast expects the Parcelable produced by onSaveInstanceState; any other type throws
    // ClassCastException.
    SavedState ss = (SavedState) state;
    super.onRestoreInstanceState(ss.getSuperState());
    setVisibility(ss.savedVisibility);
  }
}
