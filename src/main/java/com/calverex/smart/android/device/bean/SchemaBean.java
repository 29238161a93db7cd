/*
 * Describes one dp with public text fields. property is kept as unparsed JSON text, and
 * getProperty returns it exactly as stored.
 */
package com.calverex.smart.android.device.bean;

/** One dp of a product's schema. */
public class SchemaBean {
    public String code;
    public String name;
    /** "rw", "ro", "wr", ... */
    public String mode;
    /** "bool", "enum", "value", "string", ... */
    public String schemaType;
    /** The type's details as JSON, such as range or min/max/scale. */
    public String property;

    public String getProperty() {
        return property;
    }
}
