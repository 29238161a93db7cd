/*
 * An empty activity; the constructor is empty and nothing is overridden.
 */
package com.norrilor.smart_homes;

import android.app.Activity;

public class CameraSettingActivity extends Activity {
    public CameraSettingActivity() {
    }
}
