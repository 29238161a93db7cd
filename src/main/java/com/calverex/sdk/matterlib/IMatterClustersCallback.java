/*
 * Reports a cluster operation either as an error code with text or as a status pair.
 */
package com.calverex.sdk.matterlib;

import android.util.Pair;

public interface IMatterClustersCallback {
    void onError(int code, String error);

    /** The status code and its text. */
    void onSuccess(Pair<Integer, String> result);
}
