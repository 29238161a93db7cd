/*
 * Plain data holder that pairs an upload URL with its storage object key.
 */
package com.calverex.sdk.home.bean;

/** A signed URL to PUT an upload to, and the key the file is then stored under. */
public class StorageSignResponseBean {
    public String url;
    public String objectKey;
}
