// Stand-in for androidx.viewbinding's ViewBinding: the one member generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
