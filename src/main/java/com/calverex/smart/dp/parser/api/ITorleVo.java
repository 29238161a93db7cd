/*
 * A generic typed dp. Its getValue overrides IDp's to return T, and its command builder takes the
 * same T.
 */
package com.calverex.smart.dp.parser.api;

import dpvalue.IDp;

/** A dp whose value has type T and which builds the command that sets it. */
public interface ITorleVo<T> extends IDp {
    @Override
    T getValue();

    String getCommands(T status);
}
