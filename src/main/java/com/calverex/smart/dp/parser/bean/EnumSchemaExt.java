/*
 * Bean holding an enum schema's allowed values. range starts as an empty list, so getRange returns
 * null only if the public field is reassigned to null.
 */
package com.calverex.smart.dp.parser.bean;

import java.util.ArrayList;
import java.util.List;

/** The property of an enum schema: its values. */
public class EnumSchemaExt {
    public List<String> range = new ArrayList<>();

    public List<String> getRange() {
        return range;
    }
}
