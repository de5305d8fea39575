/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio. The space it may
 * use can also be capped by a fraction of an ancestor view's size. The constructor reads mode
 * flags, two ratios and an ancestor id from styled attributes once. onMeasure takes the spec sizes
 * minus padding, shrinks them when the ancestor with that id is found, and hands exact specs built
 * from the drawable's intrinsic size to the ImageView superclass. With no drawable, or with
 * neither flag set, measuring falls through to the superclass unchanged.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the integer at styleable index 0. Set alone, it keeps the incoming width spec and
     * derives an exact height from it; together with adjustHeight, both dimensions are derived.
     */
    private final boolean adjustWidth;
    /**
     * Bit 2 of the same integer. Set alone, it keeps the height spec and derives an exact width.
     */
    private final boolean adjustHeight;

    /**
     * Multipliers applied to the reference ancestor's width and height. The ancestor lookup runs
     * only when at least one differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * -1, the default when the attribute is absent, turns the ancestor lookup off.
     */
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Values are read by index from this styleable: 0 holds the flags, 1 the height ratio, 2
        // the reference id and 3 the width ratio.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Example: a flag value of 3 sets both fields, 1 sets only adjustWidth and 2 sets only
        // adjustHeight.
        adjustWidth = ((a.getInt(0, 0) & 1) == 1);
        adjustHeight = ((a.getInt(0, 0) & 2) == 2);

        referenceViewId = a.getResourceId(2, -1);

        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1,  1.0f);

        // The TypedArray is recycled only after every value has been copied into the final fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Retrieve the measure spec modes and sizes
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Retrieve the current padding
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Determine how much the dimensions can be adjusted for aspect ratio
        double allowedWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
        // These limits start from the raw spec sizes minus padding; the ancestor cap below can
        // only lower them.
        double allowedHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);

        // The search is skipped when both ratios are 1.0, since it would then impose no scaled
        // cap.
        if ((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Start from the parent of this view
            ViewParent parent = getParent();

            // Walks up the parent chain until a View with referenceViewId is found. Non-View
            // parents are stepped past, and the loop ends at the root when nothing matches.
            while (parent != null) {
                if (parent instanceof View) {
                    View parentView = (View) parent;

                    if (parentView.getId() == referenceViewId) {
                        // Retrieve the reference view size
                        double refWidth = 0.0;
                        double refHeight = 0.0;

                        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                        if (layoutParams != null) {
                            // A positive fixed layout size is used first. MATCH_PARENT,
                            // WRAP_CONTENT and 0 fall back to the measured size, which is still 0
                            // if the ancestor has not been measured yet.
                            refWidth = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth();
                            refHeight = layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight();

                            // Determine the maximum dimensions
                            double maxWidth = (refWidth * widthRatio) - horizontalPadding;
                            double maxHeight = (refHeight * heightRatio) - verticalPadding;

                            // Non-positive caps are ignored. Example: reference width 1000,
                            // widthRatio 0.5 and padding 20 give maxWidth 480, so an allowedWidth
                            // of 700 becomes 480.
                            if ((maxWidth > 0) && (allowedWidth > maxWidth)) {
                                allowedWidth = maxWidth;
                            }

                            if ((maxHeight > 0) && (allowedHeight > maxHeight)) {
                                allowedHeight = maxHeight;
                            }
                        }

                        // The search stops at the first matching ancestor, even when it has no
                        // layout params.
                        break;
                    } else {
                        parent = parentView.getParent();
                    }
                } else {
                    parent = parent.getParent();
                }
            }
        }

        // Do not adjust the dimensions if no drawable is specified
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();

                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an
                // intrinsic size, and such drawables get default measuring.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Determine how much the dimensions need to be scaled
                    double widthRatio = Math.abs(allowedWidth / intrinsicWidth);
                    double heightRatio = Math.abs(allowedHeight / intrinsicHeight);
                    // The smaller scale makes the drawable fit both limits. Example: allowed
                    // 300x400 with intrinsic 100x200 gives ratios 3 and 2, so the factor is 2 and
                    // the content is 200x400. Padding is then added, and adding 0.5 before the int
                    // cast rounds the result.
                    double factor = Math.min(widthRatio, heightRatio);

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * factor) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * factor) + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0) {
                    // Calculate and set the height
                    double height = (allowedWidth * intrinsicHeight / intrinsicWidth) + 0.5;

                    // The height is allowedWidth × intrinsicHeight / intrinsicWidth, rounded.
                    // Example: 300 allowed on a 400x200 image gives 150, plus vertical padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) height + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // Calculate and set the width
                    double width = (allowedHeight * intrinsicWidth / intrinsicHeight) + 0.5;

                    // The width is allowedHeight × intrinsicWidth / intrinsicHeight, rounded.
                    // Example: 150 allowed on a 400x200 image gives 300, plus horizontal padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) width + horizontalPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
