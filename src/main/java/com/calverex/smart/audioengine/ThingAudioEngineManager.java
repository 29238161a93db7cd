package com.calverex.smart.audioengine;

import android.content.Context;

import androidx.annotation.Keep;

import com.calverex.smart.audioengine.api.ThingAudioEngineInterface;
import com.calverex.smart.audioengine.toolkit.api.ILibLoader;
import com.calverex.smart.audioengine.toolkit.api.ILog;

/**
 * @des the manager of audio engine
 */
@Keep
public class ThingAudioEngineManager {

    private static final String TAG = "AudioEngineManager";

    /**
     * Set only after both libraries load, so a failed load is tried again on the next init.
     */
    private static volatile boolean mIsLibLoaded = false;

    private static volatile ThingAudioEngineManager.Builder builder;

    public static Context context;

    public static void init() {
        loadLibraries();
    }

    public static void init(Context context) {
        // VoiceDetectorImpl reads this context when it is constructed, so set it before creating a
        // detector.
        ThingAudioEngineManager.context = context;
        loadLibraries();
    }

    public static ThingAudioEngineManager.Builder Builder() {
        // Double-checked locking; the volatile field publishes a fully built Builder.
        if (null == builder) {
            synchronized (ThingAudioEngineManager.class) {
                if (null == builder) {
                    builder = new ThingAudioEngineManager.Builder();
                }
            }
        }
        return builder;
    }

    public static ThingAudioEngineInterface getInstance() {
        if (null == AudioEngineImpl.instance) {
            AudioEngineImpl.instance = new AudioEngineImpl();
        }
        return AudioEngineImpl.instance;
    }

    /**
     * @see Builder#build
     * @see Builder#buildWithoutInit
     */
    private static void loadLibraries() {
        AudioLog.getInstance().i(TAG, "loadLibrary ThingAudioEngineSDK libs");

        if (!mIsLibLoaded) {
            try {
                // The loader of the Builder last built, else of the shared one, has to be in place
                // before init or build to take effect. Without one, DefaultLibLoader is used.
                ILibLoader iLibLoader = ThingAudioEngineManager.Builder().getILibLoader();
                if (iLibLoader == null) {
                    iLibLoader = new DefaultLibLoader();
                }

                // ThingAvLogSDK is loaded before ThingAudioEngineSDK.
                iLibLoader.loadLibrary("ThingAvLogSDK");
                iLibLoader.loadLibrary("ThingAudioEngineSDK");
                mIsLibLoaded = true;
            } catch (Exception e) {
                mIsLibLoaded = false;
                AudioLog.getInstance().e(TAG, "loadLibrary failed :" + e.getMessage());
            }
        }
    }

    @Keep
    public static class Builder {
        /**
         * -1 means no audio source has been set.
         */
        private int mAudioSource = -1;
        private ILibLoader mILibLoader;
        private ILog mILog;

        public Builder() {

        }

        public int getAudioSource() {
            return mAudioSource;
        }

        public ThingAudioEngineManager.Builder setAudioSource(int audioSource) {
            mAudioSource = audioSource;
            return this;
        }

        public ILibLoader getILibLoader() {
            return mILibLoader;
        }

        public ThingAudioEngineManager.Builder setILibLoader(ILibLoader ILibLoader) {
            mILibLoader = ILibLoader;
            return this;
        }

        public ILog getILog() {
            return mILog;
        }

        public ThingAudioEngineManager.Builder setILog(ILog ILog) {
            mILog = ILog;
            return this;
        }

        /**
         * initialize library
         * call manually
         */
        public void build() {
            // This builder becomes the engine's, so init() loads with its loader and logs to its
            // log, also for one made with new Builder().
            builder = this;
            ThingAudioEngineManager.init();
        }

        /**
         * not initialize library
         */
        public void buildWithoutInit() {
            builder = this;
        }
    }
}
