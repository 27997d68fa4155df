/*
 * A view that fills a triangle with its base along one edge and its apex pointing in the chosen
 * direction. Every constructor calls init, which reads fillColor, direction and equilateral from
 * XML. Later, setColor and setDirection change that state, and setDirection also requests a
 * redraw. On each pass, onDraw recomputes the three reused PointF vertices from the current width
 * and height. It then rebuilds the shared Path and fills it with the shared Paint. While canDraw
 * reports false, nothing is drawn.
 */
package com.quatanix.ehr.custom.views.triangle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.quatanix.ehr.R;

/**
 * Custom view which draws a triangle.
 */
public class Triangle extends View {
    /**
     * Holds the fill color; a color of 0 makes canDraw refuse to draw.
     */
    private Paint paint;

    private Path path;
    /**
     * Starts as INVALID, so a view without a direction draws nothing until setDirection is called.
     */
    private int direction = Direction.INVALID;
    /**
     * When true, the apex sits base × √3/2 away from the base instead of on the opposite edge.
     */
    private boolean equilateral;

    // Points of the triangle
    private PointF p1, p2, p3;

    public Triangle(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public Triangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public Triangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public Triangle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!canDraw()) {
            return;
        }
        switch (direction) {
            case Direction.LEFT:
                // Vertex right-top
                p1.set(getWidth(), 0);
                // Vertex right-bottom
                p2.set(getWidth(), getHeight());
                // Example: with width 120 and height 100, the base is 100 tall, so the apex x is
                // 120 − 86.6 = 33.4. If the width is less than the altitude, the apex x becomes
                // negative and lands outside the view bounds.
                if (equilateral) {
                    // Vertex left-center
                    p3.set((float) (getWidth() - (p2.y - p1.y) * Math.sqrt(3) / 2), getHeight() / 2.0F);
                } else {
                    // Vertex left-center
                    p3.set(0, getHeight() / 2.0F);
                }
                break;
            case Direction.UP:
                // Vertex bottom-left
                p1.set(0, getHeight());
                // Vertex bottom-right
                p2.set(getWidth(), getHeight());
                // Example: with width 100 and height 120, the base is 100 wide, so the apex y is
                // 120 − 86.6 = 33.4.
                if (equilateral) {
                    // Vertex top-center
                    p3.set(getWidth() / 2.0F, (float) (getHeight() - (p2.x - p1.x) * Math.sqrt(3) / 2));
                } else {
                    // Vertex top-center
                    p3.set(getWidth() / 2.0F, 0);
                }
                break;
            case Direction.RIGHT:
                // Vertex left-top
                p1.set(0, 0);
                // Vertex left-bottom
                p2.set(0, getHeight());
                if (equilateral) {
                    // Vertex right-center
                    p3.set((float) ((p2.y - p1.y) * Math.sqrt(3) / 2), getHeight() / 2.0F);
                } else {
                    // Vertex right-center
                    p3.set(getWidth(), getHeight() / 2.0F);
                }
                break;
            case Direction.DOWN:
                // Vertex top-left
                p1.set(0, 0);
                // Vertex top-right
                p2.set(getWidth(), 0);
                if (equilateral) {
                    // Vertex bottom-center
                    p3.set(getWidth() / 2.0F, (float) ((p2.x - p1.x) * Math.sqrt(3) / 2));
                } else {
                    // Vertex bottom-center
                    p3.set(getWidth() / 2.0F, getHeight());
                }
                break;
        }
        // The Path is reused across draws, so it must be cleared first; otherwise earlier
        // triangles would stay in it and be filled again.
        path.reset();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * @return Color of the triangle.
     */
    public int getColor() {
        return paint.getColor();
    }

    /**
     * Set the new color for the triangle.
     *
     * @param color New color.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * @return Direction of the triangle.
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Set the new direction of the triangle.
     *
     * @param direction New direction.
     */
    public void setDirection(int direction) {
        // Accepts −1 through 3, so INVALID is allowed and hides the triangle; any other value
        // throws.
        if (direction < Direction.INVALID || direction > Direction.DOWN) {
            throw new IllegalArgumentException("Wrong direction: " + direction);
        }
        this.direction = direction;
        // Schedules a redraw so the new direction shows without waiting for a layout change.
        invalidate();
    }

    /**
     * Returns false for an invalid direction, a zero-sized view, a color of 0, or the layout
     * editor preview; onDraw then returns before touching the path.
     */
    private boolean canDraw() {
        return !(direction == Direction.INVALID
                || getHeight() <= 0
                || getWidth() <= 0
                || paint.getColor() == 0
                || isInEditMode());
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // With no attributes, the paint keeps its default color and direction stays INVALID, so
        // the view draws nothing until setDirection is called.
        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(
                    attrs, R.styleable.Triangle, defStyleAttr, defStyleRes);
            // A missing fillColor yields 0, which canDraw treats as not drawable.
            paint.setColor(ta.getColor(R.styleable.Triangle_fillColor, 0));
            direction = ta.getInt(R.styleable.Triangle_direction, Direction.INVALID);
            equilateral = ta.getBoolean(R.styleable.Triangle_equilateral, false);
            // The TypedArray must be released after reading; it is not used again.
            ta.recycle();
        }
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        p1 = new PointF();
        p3 = new PointF();
        p2 = new PointF();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
}
