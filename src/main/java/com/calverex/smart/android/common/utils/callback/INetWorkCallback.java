/*
 * Lets a caller receive the android.net.Network it joined, or a signal with no network.
 */
package com.calverex.smart.android.common.utils.callback;

import android.net.Network;

/** The outcome of joining a Wi-Fi network: the joined network, or none. */
public interface INetWorkCallback {
    void onAvailable(Network network);

    void onUnavailable();
}
