/*
 * Shows one camera's live video and gives controls for two-way talk, mute, clarity, snapshots,
 * local MP4 recording and pan/tilt gestures, plus buttons that open other device screens. onCreate
 * creates the P2P object from the device id in the intent, binds the video view and wires the
 * click listeners. onResume registers the session listener and then either previews at once or
 * connects first, with the connect result reaching startPreview through the handler. onPause
 * undoes this by stopping talk and preview, removing the listener and disconnecting. SDK callbacks
 * only update the state fields (isTalking, isRecording, isPreviewing, audioState,
 * videoClarityLevel, clarityValue) and post a message code, and handler turns each code into a
 * toast or a view change.
 */
package com.norrilor.smart_homes

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.media3.exoplayer.source.h
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.drawee.backends.pipeline.Fresco
import com.norrilor.smart_homes.databinding.ActivityCameraPanelBinding
import com.norrilor.smart_homes.util.CameraPTZHelper
import com.norrilor.smart_homes.util.MessageUtil
import com.norrilor.smart_homes.util.ToastUtil
import com.calverex.smart.android.camera.sdk.ThingIPCSdk
import com.calverex.smart.android.camera.sdk.api.IThingIPCCloud
import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OnRenderDirectionCallback
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack
import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P
import com.calverex.smart.camera.middleware.widget.AbsVideoViewCallback
import com.calverex.smart.home.sdk.ThingHomeSdk
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

/**
 * Camera panel for one device: live preview, talk, mute, clarity, snapshot, local recording and
 * PTZ. SDK callbacks post to handler with arg1 set to SUCCESS_CODE on success and 1 on failure, and
 * handler updates the views.
 */
class CameraPanelActivity : AppCompatActivity() ,View.OnClickListener{
	/**
	 * Created once in onCreate for the intent's device id and null when the SDK gives no camera
	 * instance; every later use goes through ?., so with null those calls are skipped and the
	 * camera-only buttons never get a listener.
	 */
	private var cameraP2P: IThingSmartCameraP2P? = null
    /**
     * Set only inside the talk callbacks; onClick reads it to pick start or stop, and onPause
     * reads it to stop talk.
     */
    private var isTalking = false
    /**
     * Becomes true only when startRecordLocalMp4 reports success and false after either stop
     * callback; the record click uses it to pick the start or the stop branch.
     */
    private var isRecording = false

    /**
     * 摄像头是否在预览，onPause 时据此停止预览
     */
    private var isPreviewing = false

    /** 静音状态，由 setMute 回调返回 */
    private var audioState = 1
    /**
     * Built only when deviceId is non-null; both the direction gestures and the collection point
     * view go through it with ?., so they do nothing without an id.
     */
    private var ptzHelper: CameraPTZHelper? = null

    /**
     * 视频质量
     * 4 高清 2 流畅
     */
    private var videoClarityLevel = 4

    /** getVideoClarity 返回的清晰度 */
    private var clarityValue: String? = null
    /**
     * Read from the INTENT_DEVICE_ID extra, forwarded under the same key to every child screen,
     * and used as the subfolder name for snapshots and recordings.
     */
    private var deviceId: String? = null
    /**
     * Built with a string template, so it is never null; a missing "name" extra produces the text
     * "null".
     */
    private var deviceName = ""
    /**
     * Assigned in onCreate and destroyed in onDestroy, after being cached under
     * "default_engine_id".
     */
    lateinit var flutterEngine: FlutterEngine
    /**
     * Inflated first thing in onCreate; the handler and click paths use it, so no message may
     * reach them before onCreate.
     */
    private lateinit var viewBinding: ActivityCameraPanelBinding

    /** P2P连接状态改变后，重连次数 */
    var reconnectCount = 3
    /**
     * Registered in onResume and removed in onPause, so reconnects only happen while the activity
     * is in the foreground.
     */
    private val p2pCameraListener: AbsP2pCameraListener = object : AbsP2pCameraListener() {
        override fun onSessionStatusChanged(camera: Any?, channel: Int, sessionStatus: Int) {
            super.onSessionStatusChanged(camera, channel, sessionStatus)
            // Only these two session status codes start a reconnect; every other status is passed
            // to super and ignored.
            if ((sessionStatus == -105 || sessionStatus == -3)) {
                // Nothing in this class resets the count, so from 3 it goes 3→2→1→0 and the fourth
                // such drop in the same activity instance does nothing.
                if (reconnectCount != 0) {
                    reconnectCount--;
                    // The result is posted as MSG_CONNECT_RESULT rather than handled here, so
                    // preview starts from the handler just as after onResume's connect.
                    cameraP2P?.connect(deviceId, object: OperationDelegateCallBack {
                        override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                            handler.sendMessage(MessageUtil.getMessage(MSG_CONNECT_RESULT, SUCCESS_CODE))
                        }

                        override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                            handler.sendMessage(MessageUtil.getMessage(MSG_CONNECT_RESULT, 1))
                        }
                    })
                }
            }
        }

        /**
         * 收到扬声器回声数据时，将其作为对讲音频发送给摄像头
         */
        override fun onReceiveSpeakerEchoData(pcm: ByteBuffer, sampleRate: Int) {
            if (cameraP2P == null) {
                return
            }
            // Uses capacity rather than remaining, so the whole buffer size is copied and sent.
            val pcmLength = pcm.capacity()
            Log.d(
                "CameraPanelActivity",
                "receiveSpeakerEchoData pcmlength $pcmLength sampleRate $sampleRate"
            )
            val audioData = ByteArray(pcmLength)
            // ByteBuffer.get(dst, offset, length) bulk-copies into audioData and advances the
            // buffer's position by pcmLength.
            pcm[audioData, 0, pcmLength]
            // The full copied length is passed with the array; nothing is sent when cameraP2P
            // became null above.
            cameraP2P?.sendAudioTalkData(audioData, pcmLength)
        }
    }

    /**
     * 用于UI更新的Handler
     */
    val handler = @SuppressLint("HandlerLeak") object : Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds the activity, so
        // these branches run on the main thread and may touch views, unlike the SDK callbacks that
        // post here.
        override fun handleMessage(msg: Message) {
            // For result messages, arg1 == SUCCESS_CODE means the SDK call succeeded.
            when (msg.what) {
                // clarityValue is written by the getVideoClarity callback before it posts, so it
                // is current here; for example data "4" gives current_market_clarity plus hd, "2"
                // gives sd, any other non-empty value gives other, and an empty value or a failure
                // toasts operation_failed.
                MSG_VIDEO_CLARITY -> {
                    var videoClarity: String? = null
                    if (SUCCESS_CODE == msg.arg1) {
                        if (!TextUtils.isEmpty(clarityValue)) {
                            var code = getString(R.string.other)
                            if (clarityValue == "4") {
                                code = getString(R.string.hd)
                            } else if (clarityValue == "2") {
                                code = getString(R.string.sd)
                            }
                            videoClarity = getString(R.string.current_market_clarity) + code
                        }
                    }
                    if (videoClarity == null) videoClarity =getString(R.string.operation_failed)
                    ToastUtil.showToast(this@CameraPanelActivity, videoClarity)
                }
                // On success preview starts at videoClarityLevel; on failure only a toast is shown
                // and the next try comes from the listener or the next onResume.
                MSG_CONNECT_RESULT -> if (SUCCESS_CODE == msg.arg1) startPreview() else ToastUtil.showToast(this@CameraPanelActivity,getString(R.string.connect_fail) )
                // Nothing records: the controls that the start click disabled come back.
                MSG_RECORD_FAIL -> {
                    ToastUtil.showToast(this@CameraPanelActivity,getString(R.string.operation_failed))
                    viewBinding.controlPanel.llTalk.isEnabled = true
                    viewBinding.controlPanel.llScreenshot.isEnabled = true
                    viewBinding.controlPanel.capture.isEnabled = true
                    // isRecording was never set, so the next record tap takes the start branch
                    // again.
                    viewBinding.controlPanel.record.isSelected = false
                }
                // Sent through sendEmptyMessage, so arg1 is 0, which equals SUCCESS_CODE, but this
                // branch does not read arg1.
                MSG_START_RECORD -> ToastUtil.showToast(this@CameraPanelActivity,getString(R.string.operation_success) )
                MSG_STOP_RECORD -> if (SUCCESS_CODE == msg.arg1) ToastUtil.showToast(this@CameraPanelActivity,getString(R.string.operation_success) ) else ToastUtil.showToast(this@CameraPanelActivity,getString(R.string.operation_failed))
                MSG_SNAPSHOT -> if (SUCCESS_CODE == msg.arg1) ToastUtil.showToast(this@CameraPanelActivity,getString(R.string.operation_success) ) else ToastUtil.showToast(this@CameraPanelActivity,getString(R.string.operation_failed))
                // videoClarityLevel has already been overwritten with the callback's data, so the
                // label shows hd only for 4 and sd for any other value.
                MSG_SWITCH_VIEW_CLARITY -> if (SUCCESS_CODE == msg.arg1) viewBinding.btnChangeClarity.text = getString(if (videoClarityLevel == 4) R.string.hd else R.string.sd) else ToastUtil.showToast(
                    this@CameraPanelActivity,getString(R.string.operation_failed))
                // Selected means audioState is 1, the same pairing onCreate starts with (selected
                // button, audioState 1).
                MSG_SWITCH_VIEW_AUDIO -> if (SUCCESS_CODE == msg.arg1) {
                    viewBinding.btnChangeAudio.isSelected = audioState == 1
                } else {
                    ToastUtil.showToast(this@CameraPanelActivity,getString(R.string.operation_failed))
                }
                // The toast joins the start_talk text with the success or failure text chosen by
                // arg1; the stop branch below does the same with stop_talk.
                MSG_START_AUDIO_TALK_RESULT -> ToastUtil.showToast(
                    this@CameraPanelActivity,
                    getString(R.string.start_talk) + getString(if (SUCCESS_CODE == msg.arg1) R.string.operation_success else R.string.operation_failed)
                )
                MSG_STOP_AUDIO_TALK_RESULT -> ToastUtil.showToast(
                    this@CameraPanelActivity,
                    getString(R.string.stop_talk) + getString(if (SUCCESS_CODE == msg.arg1) R.string.operation_success else R.string.operation_failed)
                )
                else -> {}
            }
            // Called after every branch, including unknown codes that fall into else.
            super.handleMessage(msg)
        }
    }

    /**
     * Passes the current videoClarityLevel; the callbacks only set isPreviewing, which onPause
     * checks before calling stopPreview, and failures are only logged.
     */
    private fun startPreview() {
        cameraP2P?.let {
            it.startPreview(videoClarityLevel, object : OperationDelegateCallBack {
                override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                    Log.d("CameraPanelActivity", "start preview onSuccess")
                    isPreviewing = true
                }

                override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                    Log.d(
                        "CameraPanelActivity",
                        "start preview onFailure, errCode: $errCode"
                    )
                    isPreviewing = false
                }
            })
        }
    }

    /**
     * Order matters: the binding must exist before setContentView and the toolbar setup, and the
     * video view callback must be set before createVideoView so onCreated reaches the P2P object.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityCameraPanelBinding.inflate(layoutInflater)
        Fresco.initialize(this)
        setContentView(viewBinding.root)
        setSupportActionBar(viewBinding.topToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.show()

        // 创建FlutterEngine
        val controller = PlatformViewsController()
        // The initial route is set before executeDartEntrypoint because Flutter reads it only when
        // the Dart entrypoint starts.
        flutterEngine = FlutterEngine(this, null, controller, true, false)

        // 设置初始路由
        flutterEngine.navigationChannel.setInitialRoute("share")

        // 执行Dart代码
        val executor =
            DartExecutor.DartEntrypoint.createDefault()
        flutterEngine.dartExecutor.executeDartEntrypoint(executor, null)

        // 缓存引擎
        FlutterEngineCache.getInstance().put("default_engine_id", flutterEngine)
        // Height is width times 9/16 in integer math, e.g. a 1080 px wide display gives 1080*9/16
        // = 607 px for the video container.
        val width: Int = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getWidth()
        val height = width * 9 / 16
        val layoutParams =
            RelativeLayout.LayoutParams(width, height)
        // Places the container directly under the toolbar inside the RelativeLayout parent.
        layoutParams.addRule(
            RelativeLayout.BELOW,
            R.id.topToolbar
        )
        viewBinding.videoContainer.setLayoutParams(layoutParams)
        // Starts selected to match the initial audioState of 1.
        viewBinding.btnChangeAudio.isSelected = true
        deviceId = intent.getStringExtra(INTENT_DEVICE_ID)
        deviceName = "${intent.getStringExtra("name")}"
        val cameraInstance = ThingIPCSdk.getCameraInstance()
        // also assigns the result, which stays null when there is no camera instance or the SDK
        // returns none.
        cameraInstance?.createCameraP2P(deviceId).also {cameraP2P=it  }
        // Once the video view exists it is bound to the P2P object; onResume binds again with
        // createdView() on each resume.
        viewBinding.cameraVideoView.setViewCallback(object : AbsVideoViewCallback() {
            override fun onCreated(view: Any) {
                super.onCreated(view)
                cameraP2P?.generateCameraView(view)
            }
        })
        Log.e("createVideoView","${cameraP2P}")
        viewBinding.cameraVideoView.createVideoView(deviceId)
        // Only a toast is shown; the activity stays open with the camera controls unwired.
        if (cameraP2P == null) {
            ToastUtil.showToast(this,getString(R.string.cameralink_failed) )
        }
        deviceId?.let {
            ptzHelper = CameraPTZHelper(it)
            ptzHelper?.bindView(this.findViewById<View>(R.id.rl_ptz_controller))
        }
        // These controls need the P2P object and get listeners only when it exists; the four below
        // always do, and their branches reach the camera only through ?. calls.
        if (cameraP2P != null) {
            viewBinding.btnChangeAudio.setOnClickListener(this)
            viewBinding.btnChangeClarity.setOnClickListener(this)
            viewBinding.controlPanel.llTalk.setOnClickListener(this)
            viewBinding.controlPanel.record.setOnClickListener(this)
            viewBinding.controlPanel.llScreenshot.setOnClickListener(this)
            viewBinding.controlPanel.capture.setOnClickListener(this)
            viewBinding.controlPanel.clouds.setOnClickListener(this)
            viewBinding.controlPanel.btnAlarmDetectSet.setOnClickListener(this)
            viewBinding.controlPanel.btnIrSet.setOnClickListener(this)
            viewBinding.controlPanel.viewPtzChangePosition.setOnClickListener(this)
        }
        viewBinding.controlPanel.settingBtn.setOnClickListener(this)
        viewBinding.controlPanel.btnDeviceinfo.setOnClickListener(this)
        viewBinding.controlPanel.btnShowVideoClarity.setOnClickListener(this)
        viewBinding.controlPanel.btnOnlyAudio.setOnClickListener(this)

        // 设备带有 dp 119 时，才响应画面上的方向手势
        if (ThingHomeSdk.getDataInstance().getDeviceBean(deviceId)?.dps?.get("119") != null) {
            // Each gesture sends a fixed string code to ptzControl; cancel publishes ptz_stop as
            // true through the helper's ptzManager, with a ResultCallback labelled "ptzStop".
            viewBinding.cameraVideoView.setOnRenderDirectionCallback(object : OnRenderDirectionCallback {
                override fun onUp() {
                    ptzHelper?.ptzControl("0")
                }

                override fun onDown() {
                    ptzHelper?.ptzControl("4")
                }

                override fun onRight() {
                    ptzHelper?.ptzControl("6")

                }

                override fun onLeft() {
                    ptzHelper?.ptzControl("2")
                }

                override fun onCancel() {
                    ptzHelper?.ptzManager?.publishDps("ptz_stop", true, CameraPTZHelper.ResultCallback("ptzStop"))
                }
            })
        }
    }

    /**
     * Pending handler messages are removed before the P2P object and the Flutter engine are
     * released, so a queued result cannot update views after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        cameraP2P?.destroyP2P()
        flutterEngine.destroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_camera_change, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Share hands the id and name to ShareFlutterActivity through its static fields and also puts
     * the id in the "msg" extra; both items then fall through to super's return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.share -> {
                Log.e("onOptionsItemSelected", "deviceshare2222")
                ShareFlutterActivity.sharedTitle = deviceId
                ShareFlutterActivity.sharedText = deviceName
                val intent = Intent(this, ShareFlutterActivity::class.java)
                intent.putExtra("msg", deviceId)
                startActivity(intent)
            }
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops in order: talk, preview, listener, connection; the listener is removed before
     * disconnect so this deliberate disconnect cannot trigger its reconnect logic.
     */
    override fun onPause() {
        super.onPause()
        viewBinding.cameraVideoView.onPause()
        cameraP2P?.let {
            if (isTalking) {
                cameraP2P?.stopAudioTalk(null)
            }
            if (isPreviewing) {
                cameraP2P?.stopPreview(object : OperationDelegateCallBack {
                    override fun onSuccess(sessionId: Int, requestId: Int, data: String) {}
                    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {}
                })
                // Cleared right away instead of in the empty callback, so a quick resume does not
                // see a stale true.
                isPreviewing = false
            }
            cameraP2P?.removeOnP2PCameraListener()
            cameraP2P?.disconnect(object : OperationDelegateCallBack {
                override fun onSuccess(sessionId: Int, requestId: Int, data: String) {

                }
                override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                }
            })


        }
    }

    /**
     * Each resume re-registers the listener removed in onPause and rebinds the created view before
     * any preview starts.
     */
    override fun onResume() {
        super.onResume()
        viewBinding.cameraVideoView.onResume()
        cameraP2P?.let {
            it.registerP2PCameraListener(p2pCameraListener)
            it.generateCameraView(viewBinding.cameraVideoView.createdView())
            // When the SDK still reports a connection in progress, preview starts directly with no
            // clarity argument and no connect call.
            if(it.isConnecting){
                it.startPreview(object : OperationDelegateCallBack {
                    override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                        Log.d(
                            "CameraPanelActivity",
                            "start preview success"
                        )
                        isPreviewing = true
                    }

                    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                        Log.d(
                            "CameraPanelActivity",
                            "start preview onFailure, errCode: $errCode"
                        )
                    }
                })
            }else {
                // Defaults to false when there is no camera instance, so the wake step is skipped.
                val isLowPowerDevice =
                    ThingIPCSdk.getCameraInstance()?.isLowPowerDevice(deviceId) ?: false
                if (isLowPowerDevice) {
                    // The wake is sent before connect so a sleeping low-power device can answer
                    // the connect that follows.
                    ThingIPCSdk.getDoorbell()?.wirelessWake(deviceId)
                }

                it.connect(deviceId, object : OperationDelegateCallBack {
                    override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                        Log.d(
                            "CameraPanelActivity",
                            "start preview success OperationDelegateCallBack"
                        )
                        handler.sendMessage(MessageUtil.getMessage(MSG_CONNECT_RESULT, SUCCESS_CODE))
                    }

                    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                        Log.d(
                            "CameraPanelActivity",
                            "start preview onFailure OperationDelegateCallBack"
                        )
                        handler.sendMessage(MessageUtil.getMessage(MSG_CONNECT_RESULT, 1))
                    }
                })
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.getId()) {
            // Requests the other level (4 becomes 2, anything else becomes 4) and stores the level
            // from the callback data rather than the requested value; e.g. at 4 a tap asks for 2,
            // data "2" sets level 2 and the label becomes sd.
            R.id.btn_change_clarity -> {
                cameraP2P?.setVideoClarity(
                    if (videoClarityLevel == 4) 2 else 4,
                    object : OperationDelegateCallBack {
                        override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                            videoClarityLevel = data.toInt()
                            Log.e("videoClarity", data)
                            val message =
                                MessageUtil.getMessage(MSG_SWITCH_VIEW_CLARITY, SUCCESS_CODE)
                            handler.sendMessage(message)
                        }

                        override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                            val message = MessageUtil.getMessage(MSG_SWITCH_VIEW_CLARITY, 1)
                            handler.sendMessage(message)
                        }
                    })
            }
            // Requests the opposite of audioState (1 becomes 0, anything else becomes 1); the new
            // state comes from the callback data, and the handler then updates the button.
            R.id.btn_change_audio -> {
                val turn = if (audioState == 1) 0 else 1
                cameraP2P?.setMute(turn, object : OperationDelegateCallBack {
                    override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                        audioState = data.toInt()
                        val message = MessageUtil.getMessage(MSG_SWITCH_VIEW_AUDIO, SUCCESS_CODE)
                        handler.sendMessage(message)
                    }
                    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                        val message = MessageUtil.getMessage(MSG_SWITCH_VIEW_AUDIO, 1)
                        handler.sendMessage(message)
                    }
                })
            }
            // On stop the label and indicator reset at tap time, and isTalking is cleared on
            // success and on failure, so the next tap always tries to start.
            R.id.ll_talk -> if (isTalking) {
                viewBinding.controlPanel.llTalk.setText("对讲")
                viewBinding.controlPanel.talkIndicator.setVisibility(View.INVISIBLE)
                cameraP2P?.stopAudioTalk(object : OperationDelegateCallBack {
                    override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                        Log.e("stopAudioTalk", "onsuccess")
                        isTalking = false
                        val message =
                            MessageUtil.getMessage(MSG_STOP_AUDIO_TALK_RESULT, SUCCESS_CODE)
                        handler.sendMessage(message)
                    }

                    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                        Log.e("stopAudioTalk", "onFailure")
                        isTalking = false
                        val message = MessageUtil.getMessage(MSG_STOP_AUDIO_TALK_RESULT, 1)
                        handler.sendMessage(message)
                    }
                })
            } else {
                // Talk starts only with RECORD_AUDIO already granted; otherwise the permission is
                // requested and this tap does nothing more, so talk starts on a later tap.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    viewBinding.controlPanel.llTalk.setText("对讲（开启中）")
                    viewBinding.controlPanel.talkIndicator.setVisibility(View.VISIBLE)
                    cameraP2P?.startAudioTalk(object : OperationDelegateCallBack {
                        override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                            Log.e("startAudioTalk", "onSuccess")
                            isTalking = true
                            val message =
                                MessageUtil.getMessage(MSG_START_AUDIO_TALK_RESULT, SUCCESS_CODE)
                            handler.sendMessage(message)
                        }

                        override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                            Log.e("startAudioTalk", "onFailure")
                            isTalking = false
                            val message = MessageUtil.getMessage(MSG_START_AUDIO_TALK_RESULT, 1)
                            handler.sendMessage(message)
                        }
                    })
                } else {
                    Log.e("notPermit", "REQUEST_RECORD_AUDIO_PERMISSION")
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        REQUEST_RECORD_AUDIO_PERMISSION
                    )
                }
            }
            // The storage permission request is asynchronous and does not stop the snapshot code
            // below from running.
            R.id.ll_screenshot -> {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        REQUEST_SAVE_THUMB
                    )
                }
                // Files go to the app's external files dir under a subfolder named by deviceId,
                // created if missing; the name is the current time in milliseconds plus ".jpg".
                val fileDir =
                    getExternalFilesDir(null)!!.path + "/" + deviceId
                val file = File(fileDir)
                if (!file.exists()) {
                    file.mkdirs()
                }
                val fileName = System.currentTimeMillis().toString() + ".jpg"
                // The success toast is posted first; the gallery copy below then runs in the SDK
                // callback, not on the handler.
                cameraP2P?.snapshot(fileDir, fileName, this, object : OperationDelegateCallBack {
                    override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                        handler.sendMessage(
                            MessageUtil.getMessage(
                                MSG_SNAPSHOT,
                                SUCCESS_CODE
                            )
                        )
                        Log.i("CameraPanelActivity", "snapshot :$data")
                        // Decodes the file the SDK just wrote; a null bitmap skips the gallery
                        // copy, though the success toast has already been queued.
                        val bitmap =
                            FileInputStream("$fileDir/$fileName").use { BitmapFactory.decodeStream(it) }
                        if (bitmap != null) {
                            // Before Android Q the bitmap is written back over the same path as a
                            // quality-100 JPEG and a media scan broadcast is sent for it.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                val appDir = File(fileDir)
                                if (!appDir.exists()) {
                                    appDir.mkdir()
                                }
                                val file = File(appDir, fileName)
                                try {
                                    val fos = FileOutputStream(file)
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                    fos.flush()
                                    fos.close()
                                    val uri = Uri.fromFile(file)
                                    // 通知图库更新
                                    val scannerIntent =
                                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
                                    sendBroadcast(scannerIntent)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            } else {
                                // From Q on a MediaStore row is inserted as pending with an expiry
                                // one day ahead: 86400000 ms is 24 hours, divided by 1000 because
                                // these columns hold seconds.
                                val resolver: ContentResolver = contentResolver
                                val insertUri: Uri? = resolver.insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    ContentValues().apply {
                                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                                        val current = System.currentTimeMillis()
                                        put(MediaStore.Images.Media.DATE_ADDED, current / 1000)
                                        put(MediaStore.Images.Media.DATE_MODIFIED, current / 1000)
                                        put(
                                            MediaStore.Images.Media.DATE_EXPIRES,
                                            (current + 86400000) / 1000
                                        )
                                        put(MediaStore.Images.Media.IS_PENDING, 1)
                                    }
                                )
                                try {
                                    // first, write image to content store
                                    val stream: OutputStream? =
                                        resolver.openOutputStream(insertUri!!)
                                    // Pending and expiry are cleared only when compress returns
                                    // true, once the stream is closed. Otherwise the row stays
                                    // pending until it expires.
                                    if (stream!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }) {
                                        // 写入完成后取消 pending 状态
                                        val values = ContentValues()
                                        values.put(MediaStore.Images.Media.IS_PENDING, 0)
                                        values.putNull(MediaStore.Images.Media.DATE_EXPIRES)
                                        resolver.update(insertUri, values, null, null)
                                    }
                                } catch (e: java.lang.Exception) {
                                    // The delete(Uri, Bundle) overload exists from API 30, so on
                                    // API 29 a failed row is left pending until it expires.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        resolver.delete(insertUri!!, null)
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                        handler.sendMessage(
                            MessageUtil.getMessage(
                                MSG_SNAPSHOT,
                                1
                            )
                        )
                    }
                })
            }
            R.id.btn_ir_set -> {
                val listMode = arrayOf<CharSequence>(
                    getString(R.string.automatic),
                    getString(R.string.record)
                )
                val builder = AlertDialog.Builder(this)
                    .setItems(listMode) { _, _ -> }
                    .setPositiveButton(getString(R.string.settings)) { _, _ -> }
                builder.create().show()
            }
            // The settings, info, playback, cloud and alarm screens each get the device id under
            // INTENT_DEVICE_ID.
            R.id.setting_btn -> {
                val intent = Intent(this, CameraSettingActivity::class.java)
                intent.putExtra(INTENT_DEVICE_ID, deviceId)
                startActivity(intent)
            }
            R.id.btn_only_audio ->cameraP2P?.setAudioEffect(4)
            // Acts only when the helper and its collectionPointView both exist; alpha is set to 0
            // before the view is shown so the 200 ms fade starts from transparent, and the list
            // request follows.
            R.id.view_ptz_change_position -> ptzHelper?.let { helper ->
                helper.collectionPointView?.let { view ->
                    // 淡入显示收藏点列表，并请求列表数据
                    view.alpha = 0f
                    view.visibility = View.VISIBLE
                    view.animate().alpha(1f).setDuration(200L).start()
                    helper.requestCollectionPointList()
                }
            }
            // The value is stored before the message is posted so the MSG_VIDEO_CLARITY branch
            // reads the result of this call.
            R.id.btn_show_video_clarity -> cameraP2P?.getVideoClarity( object :OperationDelegateCallBack{
                override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                    clarityValue = data;
                    val message = MessageUtil.getMessage(MSG_VIDEO_CLARITY, SUCCESS_CODE);
                    handler.sendMessage(message);

                }

                override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                    val message = MessageUtil.getMessage(MSG_VIDEO_CLARITY, 1);
                    handler.sendMessage(message);

                }
            })
            R.id.btn_deviceinfo -> {
                val intent = Intent(this, CameraInfoActivity::class.java)
                intent.putExtra(INTENT_DEVICE_ID, deviceId)
                startActivity(intent)
            }
            R.id.capture -> {
                val intent = Intent(this, CameraPlaybackActivity::class.java)
                intent.putExtra(INTENT_DEVICE_ID, deviceId)
                startActivity(intent)
            }
            // A null cloud object is treated as no cloud storage support, so only the toast is
            // shown.
            R.id.clouds -> {
                val cloud: IThingIPCCloud? =
                    ThingIPCSdk.getCloud()
                if (cloud == null || !cloud.isSupportCloudStorage(deviceId)) {
                    ToastUtil.showToast(this,getString(R.string.ipc_not_support_cloud_storage))
                } else {
                    val intent = Intent(this, CameraCloudStorageActivity::class.java)
                    intent.putExtra(INTENT_DEVICE_ID, deviceId)
                    startActivity(intent)
                }
            }
            R.id.btn_alarm_detect_set -> {
                val intent = Intent(this, AlarmDetectionActivity::class.java)
                intent.putExtra(INTENT_DEVICE_ID, deviceId)
                startActivity(intent)
            }
            // Same asynchronous storage permission request as the snapshot; recording proceeds
            // without waiting for the answer.
            R.id.record -> {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        REQUEST_SAVE_THUMB
                    )
                }
                // isStart is true only when the start branch ran; below it disables talk,
                // screenshot and playback and marks record selected, e.g. start tap gives three
                // disabled and record selected, stop tap re-enables them and clears the selection.
                var isStart = false;
                if(!isRecording ) {
                    val fileDir: String =
                        getExternalFilesDir(null)!!.path + "/" + deviceId;
                    val file: File = File(fileDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    val fileName: String = System.currentTimeMillis().toString() + ".mp4";
                    // Asynchronous: isRecording turns true only in onSuccess, and a failure posts
                    // MSG_RECORD_FAIL, which restores the disabled controls.
                    cameraP2P?.startRecordLocalMp4(
                        fileDir,
                        fileName,
                        this,
                        object : OperationDelegateCallBack {
                            override fun onSuccess(
                                sessionId: Int,
                                requestId: Int,
                                data: String
                            ) {
                                isRecording = true;
                                handler.sendEmptyMessage(MSG_START_RECORD);
                                Log.i("CameraPanelActivity", "startRecordLocalMp4 :$data")
                            }

                            override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                                handler.sendEmptyMessage(MSG_RECORD_FAIL);
                            }
                        });
                    isStart = true
                }else {
                    // The dialog is shown while the MP4 is saved, and dismissed once it is in the
                    // gallery or the stop fails.
                    val progressDialog = ProgressDialog(this)

                   progressDialog.setTitle("保存中")

                    progressDialog.show()
                    // The dialog stays up until the stop result arrives; on success it is handed
                    // on, on failure it is dismissed here.
                    cameraP2P?.stopRecordLocalMp4(object : OperationDelegateCallBack {
                        override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
                           isRecording = false;
                            handler.sendMessage(
                                MessageUtil.getMessage(
                                    MSG_STOP_RECORD,
                                    SUCCESS_CODE
                                )
                            )
                            Log.i("CameraPanelActivity", "stopRecordLocalMp4 :$data")
                            // data is the MP4's path: it is saved to the gallery off the UI
                            // thread, and RecordClickRunnable then dismisses the dialog.
                            val dialogRef = Ref.ObjectRef<ProgressDialog>()
                            dialogRef.element = progressDialog
                            // The ProgressDialog is passed in a holder together with the MP4 path
                            // and this activity, and the task runs on a new thread.
                            Thread(h(4, null, data, this@CameraPanelActivity, dialogRef)).start()
                        }

                        override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                            // Dismissed through runOnUiThread because the SDK callback is not tied
                            // to the main thread here.
                            runOnUiThread { progressDialog.dismiss() }
                            isRecording = false;
                            handler.sendMessage(
                                MessageUtil.getMessage(
                                    MSG_STOP_RECORD,
                                    1
                                )
                            )
                        }
                    })
                }
                val enable = !isStart;

                viewBinding.controlPanel.llTalk.isEnabled = enable
                viewBinding.controlPanel.llScreenshot.isEnabled = enable
                viewBinding.controlPanel.capture.isEnabled = enable

                // The record button itself stays enabled in both branches so recording can always
                // be stopped.
                viewBinding.controlPanel.record.isEnabled =true
                viewBinding.controlPanel.record.isSelected = isStart

            }
            else -> {}
        }
    }

    /**
     * Every MSG_ code differs so handleMessage can tell them apart; results carry SUCCESS_CODE (0)
     * or 1 in arg1, and the two REQUEST_ codes are only passed to requestPermissions.
     */
    companion object {
        const val SUCCESS_CODE = 0
        private const val INTENT_DEVICE_ID = "intent_devId"
        private const val REQUEST_RECORD_AUDIO_PERMISSION = 1
        private const val REQUEST_SAVE_THUMB = 3
        private const val MSG_SNAPSHOT = 2017
        private const val MSG_RECORD_FAIL = 2018
        private const val MSG_START_RECORD = 2019
        private const val MSG_STOP_RECORD = 2020
        private const val MSG_START_AUDIO_TALK_RESULT = 2022
        private const val MSG_STOP_AUDIO_TALK_RESULT = 2023
        private const val MSG_SWITCH_VIEW_AUDIO = 2024
        private const val MSG_CONNECT_RESULT = 2033
        private const val MSG_VIDEO_CLARITY = 2053
        private const val MSG_SWITCH_VIEW_CLARITY = 2054
    }


}
