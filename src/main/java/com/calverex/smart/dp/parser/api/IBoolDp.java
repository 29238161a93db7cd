/*
 * A boolean dp that builds the command for a value and the display text for a status.
 */
package com.calverex.smart.dp.parser.api;

import dpvalue.IDp;

public interface IBoolDp extends IDp {
    String getCommands(boolean value);

    String getDisplayMessageForStatus(boolean status);
}
