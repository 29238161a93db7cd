/*
 * Keeps the current User in a volatile field. loginSuccess and logout set or clear it and then
 * notify their listeners, which sit in copy-on-write lists so registering during a notification is
 * allowed. Listeners cannot be removed, and one registered twice is told twice.
 */
package com.calverex.smart.home.sdk;

import com.calverex.smart.android.user.api.IBaseUser;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.interior.api.IThingUserListenerPlugin;
import com.calverex.smart.interior.callback.ILoginSuccessListener;
import com.calverex.smart.interior.callback.ILogoutSuccessListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The user plugin: the user whose session is open, and the listeners told when it begins and ends. */
public final class ThingSmartUser implements IThingUserListenerPlugin, IBaseUser {
    private final List<ILoginSuccessListener> loginListeners = new CopyOnWriteArrayList<>();
    private final List<ILogoutSuccessListener> logoutListeners = new CopyOnWriteArrayList<>();
    /**
     * volatile, so getSid on another thread sees the latest login or logout.
     */
    private volatile User user;

    /** The signed-in user, or null when no session is open. */
    public User getUser() {
        return user;
    }

    /** The signed-in user's session id, or null when no session is open. */
    @Override
    public String getSid() {
        return user == null ? null : user.sid;
    }

    /** Marks the user's session begun, once the app has signed the user in, and tells the login listeners. */
    public void loginSuccess(User user) {
        // The user is stored before the listeners run, so they can already read the new session
        // through getUser or getSid.
        this.user = user;
        for (ILoginSuccessListener listener : loginListeners) {
            listener.loginSuccess();
        }
    }

    /** Marks the session ended and tells the logout listeners. */
    public void logout() {
        // Cleared before notifying, so logout listeners see getSid return null.
        user = null;
        for (ILogoutSuccessListener listener : logoutListeners) {
            listener.logoutSuccess();
        }
    }

    @Override
    public void registerLoginSuccessListener(ILoginSuccessListener listener) {
        loginListeners.add(listener);
    }

    @Override
    public void registerLogoutListener(ILogoutSuccessListener listener) {
        logoutListeners.add(listener);
    }
}
