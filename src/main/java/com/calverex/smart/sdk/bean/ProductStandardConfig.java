/*
 * Each FunctionSchemaBean ties one standardCode to its template and to the dp ids that its
 * template keys stand for. relationDpIdMaps holds those ids as Integer.
 */
package com.calverex.smart.sdk.bean;

import java.util.List;
import java.util.Map;

/** A product's standard functions, each mapped onto the product's own dps. */
public class ProductStandardConfig {
    public String productId;
    public List<FunctionSchemaBean> functionSchemaList;

    public static class FunctionSchemaBean {
        public String standardCode;
        /** Template key to dp id. */
        public Map<String, Integer> relationDpIdMaps;
        /** Command template: JSON whose "$" is replaced by the value. */
        public String strategyValue;
    }
}
