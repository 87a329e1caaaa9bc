/*
 * A LinearLayout holding tab views that draws its own decorations: a thin border along the bottom,
 * a thick indicator under the selected tab, and vertical dividers between tabs. As the pager
 * scrolls, setSelectionState stores the current position and a fractional offset, and onDraw
 * slides the indicator toward the next tab and blends its color. Colors come from a custom
 * TabColorizer when one is set, otherwise from the default colorizer. Setting indicator or divider
 * colors directly drops any custom colorizer.
 */
package de.nornera.gpsdiary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final int defaultBottomBorderColor;

    private final float dividerHeightRatio;
    private final Paint dividerPaint;
    private final DefaultTabColorizer defaultTabColorizer;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so without this none of the strip's decorations would
        // be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        // Border and divider colors are the theme foreground with alpha replaced, 38 and 32 out of
        // 255.
        this.defaultBottomBorderColor = withAlpha(themeForegroundColor, (byte)38);
        this.defaultTabColorizer = new DefaultTabColorizer();
        this.defaultTabColorizer.setIndicatorColors(-13388315);
        this.defaultTabColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte)32));
        // Sizes are in dp converted to pixels, so at a density of 3.0 the border is 6 px and the
        // indicator 24 px thick.
        this.bottomBorderThickness = ((int)(2.0F * density));
        this.bottomBorderPaint = new Paint();
        this.bottomBorderPaint.setColor(this.defaultBottomBorderColor);
        this.selectedIndicatorThickness = ((int)(8.0F * density));
        this.selectedIndicatorPaint = new Paint();
        this.dividerHeightRatio = 0.5F;
        this.dividerPaint = new Paint();
        this.dividerPaint.setStrokeWidth((int)(1.0F * density));
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The ratio weights color1, so with ratio 0.25, red 200 and red 100 give 50 + 75 = 125; the
     * result is opaque because alpha is not carried over.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * position is the tab on the left during a scroll, and positionOffset is the fraction, from 0
     * to 1, of the way toward the next tab.
     */
    void setSelectionState(int position, float positionOffset) {
        this.selectedPosition = position;
        this.selectionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        this.customTabColorizer = null;
        this.defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        this.customTabColorizer = null;
        this.defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Thick colored underline below the current selection
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to the range 0 to 1, so 0.5 on a 48 px strip gives 24 px dividers
        // starting 12 px from the top.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);

        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

        if (childCount > 0) {
            // selectedPosition must be below childCount, otherwise getChildAt returns null.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor is passed first, so an offset of 0 keeps the current color and an
                    // offset near 1 reaches the next one.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                // The edges are interpolated linearly: a left edge of 0 moving to 100 at an offset
                // of 0.3 gives 30.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }

        // The border is drawn after the indicator, so it paints over the indicator's bottom
        // pixels.
        canvas.drawRect(0.0F, (height - bottomBorderThickness), getWidth(), height, bottomBorderPaint);
        int separatorTop = (height - dividerHeightPx) / 2;
        // Draws childCount minus one dividers, each at the right edge of every tab except the
        // last.
        for (int i = 0; i < childCount - 1; i++) {
            View v = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(v.getRight(), separatorTop, v.getRight(), separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Cycles through its arrays by position modulo length, so two colors alternate across tabs; an
     * empty array makes the modulo throw.
     */
    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setDividerColors(int... colors) {
            this.dividerColors = colors;
        }

        void setIndicatorColors(int... colors) {
            this.indicatorColors = colors;
        }
    }
}
