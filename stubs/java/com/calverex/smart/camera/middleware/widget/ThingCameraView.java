// Stand-in for the camera SDK's video view (a renderer, not rebuilt). createVideoView makes the
// render target and hands it to the view callback, which binds a camera to it; the target draws
// each frame it gets (the stand-in camera's frames are one grey level) unless the view is paused,
// and keeps the count and size of the frames it drew for a host to read. A swipe calls the
// direction callback once for its main direction, and onCancel when the finger lifts.
package com.calverex.smart.camera.middleware.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OnRenderDirectionCallback;

import java.nio.ByteBuffer;

public class ThingCameraView extends View {
    private AbsVideoViewCallback viewCallback;
    private OnRenderDirectionCallback directionCallback;
    private AbsP2pCameraListener renderTarget;
    private volatile boolean paused;
    private volatile int luma = -1;
    public volatile int frames, frameWidth, frameHeight;
    private float downX, downY;
    private boolean swiped;

    public ThingCameraView(Context context) {
        super(context);
    }

    public ThingCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewCallback(AbsVideoViewCallback callback) {
        viewCallback = callback;
    }

    public void setOnRenderDirectionCallback(OnRenderDirectionCallback callback) {
        directionCallback = callback;
    }

    public void createVideoView(String devId) {
        renderTarget = new AbsP2pCameraListener() {
            @Override
            public void onReceiveFrameYUVData(int sessionId, ByteBuffer frame, int width, int height, long timestamp) {
                if (!paused) {
                    luma = frame.get(0) & 0xff;
                    frameWidth = width;
                    frameHeight = height;
                    frames++;
                    postInvalidate();
                }
            }
        };
        if (viewCallback != null) {
            viewCallback.onCreated(renderTarget);
        }
    }

    public Object createdView() {
        return renderTarget;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(luma < 0 ? Color.BLACK : Color.rgb(luma, luma, luma));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiped = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX, dy = event.getY() - downY;
                if (!swiped && directionCallback != null
                        && Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    swiped = true;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx > 0) {
                            directionCallback.onRight();
                        } else {
                            directionCallback.onLeft();
                        }
                    } else if (dy > 0) {
                        directionCallback.onDown();
                    } else {
                        directionCallback.onUp();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiped && directionCallback != null) {
                    directionCallback.onCancel();
                }
                swiped = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
