/*
 * An enum dp that gives its allowed values and their display labels as two parallel lists.
 */
package com.calverex.smart.dp.parser.api;

import java.util.List;

import dpvalue.IDp;

public interface IEnumDp extends IDp {
    List<String> getRange();

    /** names.get(i) is the label of getRange().get(i). */
    List<String> getNames();
}
