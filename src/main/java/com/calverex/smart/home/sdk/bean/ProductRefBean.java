/*
 * Public-field bean holding an id and the version number of its translations.
 */
package com.calverex.smart.home.sdk.bean;

/** What a product refers to beyond its schema: the version of its translations. */
public class ProductRefBean {
    public String id;
    public long i18nTime;
}
