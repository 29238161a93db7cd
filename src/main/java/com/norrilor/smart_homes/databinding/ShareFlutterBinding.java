/*
 * Implements the view-binding contract with a getRoot that returns null, so no root view is
 * exposed.
 */
package com.norrilor.smart_homes.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * getRoot is the only member; the class holds no views.
 */
public final class ShareFlutterBinding implements ViewBinding {

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public final View getRoot() {
        return null;
    }
}
