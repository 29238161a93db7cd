package com.norrilor.smart_homes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calverex.smart.call.module.api.bean.ThingCall;
import com.calverex.smart.call.module.api.bean.ThingTargetState;
import com.calverex.smart.call.module.api.ui.ICallInterface;
import com.norrilor.smart_homes.util.CameraVideoCallManager;

/**
 * The screen of a video call with a device (extra "call", a ThingCall): its state, answer for an
 * incoming call, and hang up. It closes when the call ends.
 */
public class CameraVideoCallActivity extends Activity implements ICallInterface {
    public static final String EXTRA_CALL = "call";
    private ThingCall call;
    private TextView status;
    private View answer;

    public CameraVideoCallActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_call);
        call = (ThingCall) getIntent().getSerializableExtra(EXTRA_CALL);
        status = findViewById(R.id.call_status);
        answer = findViewById(R.id.call_answer);
        status.setText(getString(call.isCaller() ? R.string.call_outgoing : R.string.call_incoming, call.getTargetId()));
        answer.setVisibility(call.isCaller() ? View.GONE : View.VISIBLE);
        answer.setOnClickListener(v -> CameraVideoCallManager.answer());
        findViewById(R.id.call_hangup).setOnClickListener(v -> {
            CameraVideoCallManager.hangUp();
            finish();
        });
        CameraVideoCallManager.callModule.getValue().launchUISuccess(call, this);
    }

    @Override
    public void callCancel(ThingCall call) {
        // A call refused as busy is reported here too: only this screen's own call closes it.
        if (call.getSessionId().equals(this.call.getSessionId())) {
            runOnUiThread(this::finish);
        }
    }

    @Override
    public void callUpdate(ThingCall call) {
        runOnUiThread(() -> {
            status.setText(call.getTargetState() == ThingTargetState.OTHER_ANSWERED
                    ? R.string.call_answered_elsewhere : R.string.call_in_progress);
            answer.setVisibility(View.GONE);
        });
    }
}
