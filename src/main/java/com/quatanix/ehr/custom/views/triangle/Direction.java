package com.quatanix.ehr.custom.views.triangle;

/**
 * Direction of the triangle.
 */
public final class Direction {
    /** Invalid direction (for example it's wrong XML attribute). */
    public static final int INVALID = -1;
    /** Left side of the element. */
    public static final int LEFT = 0;
    /** Top side of the element. */
    public static final int UP = 1;
    /** Right side of the element. */
    public static final int RIGHT = 2;
    /** Bottom side of the element. */
    public static final int DOWN = 3;
}
