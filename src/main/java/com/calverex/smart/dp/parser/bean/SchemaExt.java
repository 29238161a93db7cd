/*
 * Bean for one schemaExt entry, pairing a dp's id with its inputType.
 */
package com.calverex.smart.dp.parser.bean;

/** One entry of a product's schemaExt JSON array: how a dp is shown. */
public class SchemaExt {
    public String id;
    public String inputType;

    public String getInputType() {
        return inputType;
    }
}
