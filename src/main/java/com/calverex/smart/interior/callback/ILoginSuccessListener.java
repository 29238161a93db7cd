/*
 * Callback interface with one no-argument method, called when a login succeeds.
 */
package com.calverex.smart.interior.callback;

public interface ILoginSuccessListener {
    void loginSuccess();
}
