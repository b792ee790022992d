/*
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a scaled
 * ancestor size. The constructor reads four styled attributes once into final fields, and
 * onMeasure uses them on every pass. onMeasure first shrinks the available bounds to the ancestor
 * whose id matches. Then, depending on the fit flags, it derives one or both dimensions from the
 * drawable's intrinsic size and hands ImageView exact specs. It falls back to plain ImageView
 * measuring if there is no drawable, no usable intrinsic size or no fit flag.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of the fit attribute and fitHeight from bit 2, so a value of 3 enables both.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Id of an ancestor whose size caps the bounds; NO_ID disables the search.
     */
    private final int ratioViewId;
    /**
     * Multipliers on the ancestor's size; when both stay at the 1.0 default, the ancestor search
     * is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray array = context.obtainStyledAttributes(attrs, AppStyleables.ScrimStyleables.AspectRatioImageView, defStyle, 0);
        // Attribute indices: 0 fit flags, 1 ratio view id, 2 width ratio, 3 height ratio
        final int fit = array.getInt(0, 0);
        fitWidth = (fit & 1) == 1;
        fitHeight = (fit & 2) == 2;

        ratioViewId = array.getResourceId(1, View.NO_ID);
        widthRatio = array.getFloat(2, 1.0f);
        heightRatio = array.getFloat(3, 1.0f);

        // Every attribute value has already been read into a field, so the array can be recycled
        // here.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        double heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        double widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        double heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int pW = getPaddingLeft() + getPaddingRight();
        int pH = getPaddingTop() + getPaddingBottom();

        // Bounds exclude padding; padding is added back onto every exact spec built below.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - pW;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - pH;

        if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // ratioViewId - use this view instead of own max width and height
            // heightRatio, widthRatio - optional ratios
            int paddingW = pW;
            int paddingH = pH;

            // Walks up from the parent to the first ancestor with the matching id; a parent that
            // is not a View ends the walk with no cap.
            View v = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (v != null) {
                if (v.getId() == ratioViewId) {
                    // Found it!
                    final ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        double width, height;

                        // A positive layout size wins over the measured size, e.g. width 400 with
                        // ratio 0.5 and padding 20 gives 180.
                        if (params.width > 0) {
                            width = (params.width * widthRatio) - paddingW;
                        } else {
                            width = ((v.getMeasuredWidth() * widthRatio) - paddingW);
                        }
                        if (params.height > 0) {
                            height = (params.height * heightRatio) - paddingH;
                        } else {
                            height = (v.getMeasuredHeight() * heightRatio) - paddingH;
                        }

                        // The ancestor can only shrink the bounds, never grow them, and
                        // non-positive results such as a zero measured size are ignored.
                        if (height > 0 && maxHeight > height) {
                            maxHeight = height;
                        }
                        if (width > 0 && maxWidth > width) {
                            maxWidth = width;
                        }
                    }

                    break;
                }

                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                // Scale the drawable's intrinsic size to fit inside the available bounds
                double dW = d.getIntrinsicWidth();
                double dH = d.getIntrinsicHeight();
                if (dW > 0 && dH > 0) {
                    double scaleW = Math.abs(maxWidth / dW);
                    double scaleH = Math.abs(maxHeight / dH);
                    // An UNSPECIFIED axis sets no limit, so the other axis decides, and with both
                    // UNSPECIFIED the intrinsic size is kept; e.g. bounds 300x200 and a 100x100
                    // drawable give scales 3 and 2, hence 200x200 plus padding.
                    double scale = widthMode == View.MeasureSpec.UNSPECIFIED
                            ? (heightMode == View.MeasureSpec.UNSPECIFIED ? 1 : scaleH)
                            : (heightMode == View.MeasureSpec.UNSPECIFIED ? scaleW : Math.min(scaleW, scaleH));
                    dW = dW * scale;
                    dH = dH * scale;
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec((int) ((dW + 0.5)) + pW, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec((int) ((dH + 0.5)) + pH, View.MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitWidth) {
                double dW = d.getIntrinsicWidth();
                if (dW > 0) {
                    // Width keeps the incoming spec while height follows the ratio, e.g. maxWidth
                    // 300 and a 200x100 drawable give 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(
                                    (int) ((maxWidth * d.getIntrinsicHeight() / dW + 0.5)) + pH,
                                    View.MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitHeight) {
                double dH = d.getIntrinsicHeight();
                if (dH > 0) {
                    // Mirror of the fitWidth case: width comes from maxHeight and the height spec
                    // passes through unchanged.
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(
                                    (int) ((maxHeight * d.getIntrinsicWidth() / dH + 0.5)) + pW,
                                    View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
