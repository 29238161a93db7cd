/*
 * Inflates the camera panel layout and finds each view once, keeping typed references so the
 * activity need not look views up again. The nested control panel gets its own binding, built from
 * that child's root view. The constructor is private, so an instance comes only from inflate, and
 * getRoot hands back the inflated tree for the screen to show.
 */
package com.norrilor.smart_homes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.calverex.smart.camera.middleware.widget.ThingCameraView;
import com.norrilor.smart_homes.R;

/** View binding for layout/activity_camera_panel.xml. */
public final class ActivityCameraPanelBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final TextView btnChangeAudio;
    @NonNull
    public final TextView btnChangeClarity;
    @NonNull
    public final ThingCameraView cameraVideoView;
    @NonNull
    public final CameraPanelControlBinding controlPanel;
    @NonNull
    public final ListView ptzCollectionPoints;
    @NonNull
    public final RelativeLayout rlPtzController;
    @NonNull
    public final Toolbar topToolbar;
    @NonNull
    public final RelativeLayout videoContainer;

    /**
     * Every lookup searches below this root, so each id must belong to the layout that was just
     * inflated.
     */
    private ActivityCameraPanelBinding(@NonNull RelativeLayout rootView) {
        this.rootView = rootView;
        btnChangeAudio = rootView.findViewById(R.id.btn_change_audio);
        btnChangeClarity = rootView.findViewById(R.id.btn_change_clarity);
        cameraVideoView = rootView.findViewById(R.id.camera_video_view);
        // The control_panel view has to be the LinearLayout root of the control layout, because
        // CameraPanelControlBinding.bind casts it to one.
        controlPanel = CameraPanelControlBinding.bind(rootView.findViewById(R.id.control_panel));
        ptzCollectionPoints = rootView.findViewById(R.id.ptz_collection_points);
        rlPtzController = rootView.findViewById(R.id.rl_ptz_controller);
        topToolbar = rootView.findViewById(R.id.topToolbar);
        videoContainer = rootView.findViewById(R.id.video_container);
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCameraPanelBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and attachToRoot false, so the caller attaches the tree itself;
        // the cast requires the layout's root to be a RelativeLayout.
        return new ActivityCameraPanelBinding((RelativeLayout) inflater.inflate(R.layout.activity_camera_panel, null, false));
    }
}
