/*
 * Callback interface with one no-argument method, called when a home's relations change.
 */
package com.calverex.smart.home.sdk.api;

public interface IThingHomeRelationUpdateListener {
    void onRelationUpdate();
}
