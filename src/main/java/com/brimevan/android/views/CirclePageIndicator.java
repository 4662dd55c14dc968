/*
 * A View that draws one outlined circle for each adapter page of a bound ViewPager and one filled
 * circle for the current page, in a row or a column. setViewPager makes this view the pager's
 * page-change listener. The scroll and selection callbacks then update the page fields and redraw,
 * and pass each event on to an optional second listener. onDraw spaces circles three radii apart,
 * and when snap is off it slides the filled circle by the scroll fraction. A tap beyond either end
 * of the centred row moves the pager one page. The current page survives instance-state save and
 * restore.
 */
package com.brimevan.android.views;

import static android.widget.LinearLayout.HORIZONTAL;
import static android.widget.LinearLayout.VERTICAL;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brimevan.android.R;
import com.brimevan.android.interfaces.PageListener;

/**
 * Draws circles (one for each view). The current view position is filled.
 */
public class CirclePageIndicator extends View implements PageListener {
    /**
     * FILL_AND_STROKE paints the inside of each unselected circle in the stroke color too.
     */
    private final Paint strokePaint;
    private final Paint fillPaint;
    private float radius;
    private boolean centered;
    private int orientation;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int currentPage;
    private int scrollState;
    /**
     * Pager width, or height for vertical, used to turn pixel scroll offsets into fractions; while
     * it is 0 the filled circle does not slide.
     */
    private int pageSize;
    private boolean snap;
    /**
     * currentPage follows the scroll position continuously, while selectedPage changes only on
     * selection or restore; snap mode draws from selectedPage.
     */
    private int selectedPage;
    private int currentOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circlePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //Load defaults from resources
        final Resources res = getResources();
        final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
        final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
        final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
        final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

        //Retrieve styles attributes
        TypedArray attributes =
                context.obtainStyledAttributes(
                        attrs, R.styleable.CirclePageIndicator, defStyle, R.style.Widget_CirclePageIndicator);

        // Indices are positions in R.styleable.CirclePageIndicator: 0 centered, 1 fill color, 2
        // orientation, 3 radius, 4 snap, 5 stroke color, 6 stroke width.
        centered = attributes.getBoolean(0, defaultCentered);
        orientation = attributes.getInt(2, defaultOrientation);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setColor(
                attributes.getColor(5, defaultStrokeColor));
        strokePaint.setStrokeWidth(
                attributes.getDimension(6, defaultStrokeWidth));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(attributes.getColor(1, defaultFillColor));

        radius = attributes.getDimension(3, defaultRadius);
        snap = attributes.getBoolean(4, defaultSnap);

        attributes.recycle();
    }

    private void updatePageSize() {
        if (viewPager != null) {
            // The pager may still measure 0 before its layout; onPageScrolled refreshes this on
            // every scroll.
            pageSize = orientation == HORIZONTAL ? viewPager.getWidth() : viewPager.getHeight();
        }
    }

    /**
     * Measures the length along the row; onMeasure passes the height spec here for vertical
     * orientation.
     */
    private int measureWidth(int measureSpec) {
        int result;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY || viewPager == null) {
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the width according the views count
            final int count = viewPager.getAdapter().getCount();
            // Uses the adapter count of the bound ViewPager; without one the spec size is used.
            // The size is padding, plus count diameters, plus (count - 1) one-radius gaps,
            // plus 1. For example, radius 4 and 3 pages with no padding gives 24 + 8 + 1 = 33.
            result = (int) (getPaddingLeft()
                    + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * radius + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onPageSelected(final int position) {
        // During a non-snap drag the selection is ignored here, because onPageScrolled is already
        // moving currentPage.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            selectedPage = position;
            invalidate();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // During a drag, position is the page at the leading edge and the pixel offset measures
        // progress toward the next page.
        currentPage = position;
        currentOffset = positionOffsetPixels;

        updatePageSize();
        invalidate();

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        scrollState = state;

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public int getOrientation() {
        return orientation;
    }

    public float getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        super.onDraw(canvas);

        // Calculate views bounds
        int paddingLeft;
        int paddingTop;
        int paddingRight;
        final int width;
        // For vertical, the view's height becomes the row length and the paddings are swapped, so
        // the same offset arithmetic serves both axes.
        if (orientation == HORIZONTAL) {
            width = getWidth();
            paddingLeft = getPaddingLeft();
            paddingTop = getPaddingTop();
            paddingRight = getPaddingRight();
        } else {
            width = getHeight();
            paddingTop = getPaddingLeft();
            paddingLeft = getPaddingTop();
            paddingRight = getPaddingBottom();
        }

        //Measure views count (virtual views count)
        final int pageCount;
        // With no pager or adapter no outlines are drawn, but the filled circle is still drawn at
        // the row start.
        if (viewPager != null && viewPager.getAdapter() != null) {
            pageCount = viewPager.getAdapter().getCount();
        } else {
            pageCount = 0;
        }

        //Draw views (a circle for each view)
        final float circleSpacing = 3 * radius;

        // The cross-axis centre, one radius inside the padding.
        float shortOffset = paddingTop + radius;
        float longOffset = paddingLeft + radius;
        if (centered) {
            // Shifts the run of pageCount * circleSpacing so it sits centred in the content. For
            // example, width 200, no padding, radius 4 and 3 pages give 4 + 100 - 18 = 86, so the
            // circles sit at 86, 98 and 110.
            longOffset += (width - paddingLeft - paddingRight) / 2.0f - pageCount * circleSpacing / 2.0f;
        }

        for (int iLoop = 0; iLoop < pageCount; iLoop++) {
            final float dX;
            final float dY;

            final float dx = longOffset + iLoop * circleSpacing;
            if (orientation == HORIZONTAL) {
                dX = dx;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = dx;
            }
            canvas.drawCircle(dX, dY, radius, strokePaint);
        }

        final float cx = (snap ? selectedPage : currentPage) * circleSpacing;
        final float slideOffset;
        if (!snap && pageSize != 0) {
            // With pageSize 1080, an offset of 540 and radius 4, spacing is 12 and the slide is 6;
            // from currentPage 1 the filled circle sits halfway between circles 1 and 2.
            slideOffset = (currentOffset * 1.0f / pageSize) * circleSpacing;
        } else {
            slideOffset = 0;
        }

        float selectedCx;
        float selectedCy;
        if (orientation == HORIZONTAL) {
            selectedCx = longOffset + cx + slideOffset;
            selectedCy = shortOffset;
        } else {
            selectedCx = shortOffset;
            selectedCy = longOffset + cx + slideOffset;
        }
        canvas.drawCircle(selectedCx, selectedCy, radius, fillPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation == HORIZONTAL) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            // Vertical orientation swaps the roles: the row length is measured from the height
            // spec and the circle diameter from the width spec.
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // Assumes the state came from onSaveInstanceState; any other Parcelable throws
        // ClassCastException.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.position;
        selectedPage = savedState.position;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        savedState.position = currentPage;
        return savedState;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int pageCount = 0;
            if (viewPager != null) {
                // A bound pager is assumed to have an adapter.
                pageCount = viewPager.getAdapter().getCount();
            }

            // The tap zones are measured from the view's middle, whether or not centered is set.
            // For width 200, radius 4 and 3 pages, a tap below x 82 goes back and one above 118
            // goes forward.
            final float halfIndicator = (orientation == HORIZONTAL ? getWidth() : getHeight()) / 2;
            final float leftThird = pageCount * 3 * radius / 2.0f;

            final float eventPosition;
            if (orientation == HORIZONTAL) {
                eventPosition = ev.getX();
            } else {
                eventPosition = ev.getY();
            }
            // The page bounds stop a tap from moving before the first page or past the last.
            if (currentPage > 0 && eventPosition < halfIndicator - leftThird) {
                setCurrentItem(currentPage - 1);
                return true;
            } else if (currentPage < pageCount - 1 && eventPosition > halfIndicator + leftThird) {
                setCurrentItem(currentPage + 1);
                return true;
            }
        }

        // Taps inside the row and all non-down events get the default handling.
        return super.onTouchEvent(ev);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        // Set right away so the indicator moves before any scroll callback arrives.
        currentPage = item;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * requestLayout is needed because switching axes swaps the measured width and height.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case HORIZONTAL:
            case VERTICAL:
                this.orientation = orientation;
                updatePageSize();
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setViewPager(ViewPager view) {
        // Requires the adapter to be set before binding, since measuring and tapping read its
        // count without a null check.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = view;
        // This replaces any listener already on the pager; other code should register through this
        // class's setOnPageChangeListener to keep receiving events.
        viewPager.setOnPageChangeListener(this);
        updatePageSize();
        invalidate();
    }

    /**
     * Only the page position is persisted; the rest of the appearance is rebuilt from attributes
     * when the view is recreated.
     */
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int position;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read in the same order writeToParcel writes, after the super state.
            position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(position);
        }
    }
}
