// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (WebRTC native stack), for running under Robolectric.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;

/** No audio device is opened here: the platform's echo canceller and noise suppressor stay unused. */
public class JavaAudioDeviceModule {
    private volatile AudioDeviceInfo preferredInputDevice;

    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        Builder() {}

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    /** The microphone to record from. */
    public void setPreferredInputDevice(AudioDeviceInfo device) {
        preferredInputDevice = device;
    }

    public void release() {}
}
