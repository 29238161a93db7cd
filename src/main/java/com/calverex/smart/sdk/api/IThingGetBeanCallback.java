/*
 * Its single method receives each bean of type T as it arrives.
 */
package com.calverex.smart.sdk.api;

/** Hears each bean that the SDK gets, such as a message from a device. */
public interface IThingGetBeanCallback<T> {
    void onResult(T bean);
}
