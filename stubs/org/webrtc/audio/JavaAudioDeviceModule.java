// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (io.github.webrtc-sdk:android, Android native
// code): no audio is recorded or played here, so the error callbacks are kept but never called and
// no hardware echo canceller or noise suppressor is reported.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {

    // No recording or playout starts here, so neither kind of start error has a value.
    public enum AudioRecordStartErrorCode { }

    public enum AudioTrackStartErrorCode { }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    private JavaAudioDeviceModule() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static boolean isBuiltInAcousticEchoCancelerSupported() {
        return false;
    }

    public static boolean isBuiltInNoiseSuppressorSupported() {
        return false;
    }

    @Override
    public void release() {
    }
}
