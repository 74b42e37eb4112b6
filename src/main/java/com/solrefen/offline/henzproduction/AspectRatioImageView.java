/*
 * An ImageView that sizes itself to its drawable's aspect ratio within the space it is given. The
 * starting bounds are the measure-spec sizes minus padding. They can be narrowed to a fraction of
 * a named ancestor's size. The aspectLimit flags then choose the path. With one flag, the other
 * side is derived from the drawable's intrinsic ratio. With both flags, the image is scaled to fit
 * inside the bounds. With no drawable, no flags or an unknown intrinsic size, ImageView's own
 * measuring is used.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags set means fit inside the box; one flag means that side drives the other.
     */
    private final boolean limitWidth, limitHeight;
    private final int ratioViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // aspectLimit is a bit mask: 1 limits the width and 2 the height.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // A value of 3 sets both flags; any other bits are ignored.
        this.limitWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectLimit, 0) & 1) == 1;
        this.limitHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectLimit, 0) & 2) == 2;
        // Without an id the value is View.NO_ID, which skips the ancestor lookup; missing ratios
        // default to 1.
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are ignored; only the sizes, less padding, form the starting bounds.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int pwidth = getPaddingLeft() + getPaddingRight();
        final int pheight = getPaddingTop() + getPaddingBottom();

        double maxWidth = widthSize - pwidth;
        double maxHeight = heightSize - pheight;

        // The ancestor lookup happens only when an id is given and at least one ratio differs from
        // 1.
        if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View ancestor = this;
            // Walks up the parents and stops at the first one whose id matches.
            while ((ancestor = (View)ancestor.getParent()) != null) {
                if (ancestor.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (lp != null) {
                        // An explicit positive layout size is preferred; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used then. Example:
                        // lp.width 400, widthRatio 0.5 and padding 20 give sWidth 180.
                        double sWidth = lp.width > 0 ? lp.width : ancestor.getMeasuredWidth();
                        sWidth *= widthRatio;
                        sWidth -= pwidth;

                        double sHeight = lp.height > 0 ? lp.height : ancestor.getMeasuredHeight();
                        sHeight *= heightRatio;
                        sHeight -= pheight;

                        // The ancestor can only shrink a bound, never grow it, and a non-positive
                        // result is ignored.
                        if (sWidth > 0 && maxWidth > sWidth) {
                            maxWidth = sWidth;
                        }
                        if (sHeight > 0 && maxHeight > sHeight) {
                            maxHeight = sHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (limitWidth && limitHeight) {
                // limit both width and height if possible
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                // A drawable without an intrinsic size reports -1, which falls through to default
                // measuring.
                if (dw > 0d && dh > 0d) {
                    double wr = Math.abs(maxWidth / dw);
                    double hr = Math.abs(maxHeight / dh);
                    // The smaller scale makes both sides fit. Example: bounds 300x300 and a
                    // 600x200 drawable give wr 0.5 and hr 1.5, so the ratio is 0.5 and the content
                    // is 300x100. Adding 0.5 before the cast rounds to nearest, and padding is
                    // added back for the EXACTLY specs.
                    double ratio = Math.min(wr, hr);

                    dw = dw * ratio;
                    dh = dh * ratio;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + dw) + pwidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + dh) + pheight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (limitWidth) {
                // limit width only

                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();

                if (dw > 0d) {
                    // The width spec passes through unchanged, while the height comes from
                    // maxWidth, which may be the ancestor-capped value. Example: maxWidth 200 and
                    // a 100x50 drawable give a content height of 100.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * dh / dw) + pheight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (limitHeight) {
                // limit height only

                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();

                if (dh > 0d) {
                    // This mirrors the width-only case: the width is maxHeight times dw/dh, and
                    // the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * dw / dh) + pwidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Without any limit flag, the aspect ratio is not enforced.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        else {
            // Without a drawable there is no intrinsic ratio, so plain ImageView measuring
            // applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
