/*
 * Holds typed references to the camera panel's control buttons and its talk indicator, found once
 * beneath a LinearLayout root. It has no inflate of its own and is built only through bind, from a
 * view that already sits inside another layout. That is how the camera panel binding uses it for
 * its control_panel child, so both bindings share one view tree.
 */
package com.norrilor.smart_homes.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.norrilor.smart_homes.R;

/** View binding for layout/camera_panel_control.xml. */
public final class CameraPanelControlBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView btnAlarmDetectSet;
    @NonNull
    public final TextView btnDeviceinfo;
    @NonNull
    public final TextView btnIrSet;
    @NonNull
    public final TextView btnOnlyAudio;
    @NonNull
    public final TextView btnShowVideoClarity;
    @NonNull
    public final TextView capture;
    @NonNull
    public final TextView clouds;
    @NonNull
    public final TextView llScreenshot;
    @NonNull
    public final TextView llTalk;
    @NonNull
    public final TextView record;
    @NonNull
    public final TextView settingBtn;
    /**
     * The only field typed as a plain View; it takes whatever view the layout declares under
     * talk_indicator.
     */
    @NonNull
    public final View talkIndicator;
    @NonNull
    public final TextView viewPtzChangePosition;

    /**
     * The lookups run once, here, so views added to or removed from the tree later are not
     * reflected in these fields.
     */
    private CameraPanelControlBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        btnAlarmDetectSet = rootView.findViewById(R.id.btn_alarm_detect_set);
        btnDeviceinfo = rootView.findViewById(R.id.btn_deviceinfo);
        btnIrSet = rootView.findViewById(R.id.btn_ir_set);
        btnOnlyAudio = rootView.findViewById(R.id.btn_only_audio);
        btnShowVideoClarity = rootView.findViewById(R.id.btn_show_video_clarity);
        capture = rootView.findViewById(R.id.capture);
        clouds = rootView.findViewById(R.id.clouds);
        llScreenshot = rootView.findViewById(R.id.ll_screenshot);
        llTalk = rootView.findViewById(R.id.ll_talk);
        record = rootView.findViewById(R.id.record);
        settingBtn = rootView.findViewById(R.id.setting_btn);
        talkIndicator = rootView.findViewById(R.id.talk_indicator);
        viewPtzChangePosition = rootView.findViewById(R.id.view_ptz_change_position);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Casts the given view, so passing anything other than the control layout's LinearLayout root
     * throws ClassCastException.
     */
    @NonNull
    public static CameraPanelControlBinding bind(@NonNull View rootView) {
        return new CameraPanelControlBinding((LinearLayout) rootView);
    }
}
