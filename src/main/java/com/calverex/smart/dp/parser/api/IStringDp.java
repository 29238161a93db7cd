/*
 * A string dp that builds the command setting a given string.
 */
package com.calverex.smart.dp.parser.api;

import dpvalue.IDp;

public interface IStringDp extends IDp {
    String getCommands(String value);
}
