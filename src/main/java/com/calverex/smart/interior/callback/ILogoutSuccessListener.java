/*
 * Callback interface with one no-argument method, called when a logout succeeds.
 */
package com.calverex.smart.interior.callback;

public interface ILogoutSuccessListener {
    void logoutSuccess();
}
