package com.quatanix.ehr.custom.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Page indicator for a {@link ViewPager}: one line per page side by side across the view's width,
 * the current page's line in the selected colour and the others in a dimmer version of it. Redraws
 * when the page changes or the pager's data changes.
 */
public class LinePageIndicator extends View {

    /**
     * Alpha of the lines of pages that are not current (about a third of full).
     */
    private static final int UNSELECTED_ALPHA = 0x55;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;
    private int selectedColor = Color.WHITE;
    private ViewPager viewPager;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        // A 4 dp gap, converted to pixels for this screen.
        gap = 4 * context.getResources().getDisplayMetrics().density;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // A listener is added on each call, so calling this twice for one pager adds two.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // Only the adapter set at this moment is observed; one set later is still drawn but its
        // data changes do not trigger a redraw.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    invalidate();
                }
            });
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // An empty pager draws nothing, which also keeps count out of the divisor below.
        if (count == 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        // With a width of 300, a gap of 8 and 3 pages each line is (300 - 16) / 3, about 94.7.
        float lineWidth = (available - gap * (count - 1)) / count;
        int current = viewPager.getCurrentItem();
        // Keeps the selected colour's red, green and blue and replaces its alpha, whatever that
        // alpha was.
        int dimColor = Color.argb(UNSELECTED_ALPHA, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : dimColor);
            float x = left + i * (lineWidth + gap);
            canvas.drawRect(x, top, x + lineWidth, bottom, paint);
        }
    }
}
