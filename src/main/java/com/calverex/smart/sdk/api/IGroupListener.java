/*
 * Like IDevListener, but each call names the group by its numeric id.
 */
package com.calverex.smart.sdk.api;

/** Hears what happens to one group. */
public interface IGroupListener {
    void onDpUpdate(long groupId, String dps);

    void onGroupInfoUpdate(long groupId);

    void onGroupRemoved(long groupId);
}
