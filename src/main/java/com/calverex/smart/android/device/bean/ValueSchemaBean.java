/*
 * Numeric dp limits as public ints with getters, plus unit text.
 */
package com.calverex.smart.android.device.bean;

/** The property of a numeric schema. */
public class ValueSchemaBean {
    /**
     * Unset ints stay 0, so an unfilled bean reads min 0, max 0.
     */
    public int min;
    public int max;
    public int scale;
    public int step;
    public String unit;

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getScale() {
        return scale;
    }

    public int getStep() {
        return step;
    }
}
