/*
 * A numeric dp with a min, max, scale, step and unit, plus a builder for its command.
 */
package com.calverex.smart.dp.parser.api;

import dpvalue.IDp;

public interface INumDp extends IDp {
    int getMin();

    int getMax();

    int getScale();

    int getStep();

    String getUnit();

    String getCommands(int value);
}
