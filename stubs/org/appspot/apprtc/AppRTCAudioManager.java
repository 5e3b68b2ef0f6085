// Stand-in for AppRTC's AppRTCAudioManager (org.appspot.apprtc, not served): a small replacement
// over android.media.AudioManager that puts the device in communication mode for a call, routes
// audio to the default device and puts the old audio state back when the call ends.
package org.appspot.apprtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    /**
     * The audio outputs a call can use.
     */
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    /**
     * Told the selected device and the devices available whenever the selection is made.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private boolean running = false;

    // Audio state saved by start and put back by stop.
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            Log.d(TAG, "AudioManager is already active");
            return;
        }
        running = true;
        this.audioManagerEvents = audioManagerEvents;

        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        // No audio focus is requested, unlike AppRTC, which asks for it in start and gives it up
        // in stop.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        updateAudioDeviceState();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManagerEvents = null;
    }

    /**
     * The device used when no wired headset is plugged in. While running, the selection is made
     * again at once.
     */
    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        defaultAudioDevice = defaultDevice;
        if (running) {
            updateAudioDeviceState();
        }
    }

    /**
     * Selects a wired headset when one is plugged in, otherwise the default device (the speaker
     * phone when the default is the earpiece and the device has none), routes audio to it and
     * reports it.
     */
    private void updateAudioDeviceState() {
        Set<AudioDevice> availableDevices = new HashSet<>();
        availableDevices.add(AudioDevice.SPEAKER_PHONE);
        if (audioManager.isWiredHeadsetOn()) {
            availableDevices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            availableDevices.add(AudioDevice.EARPIECE);
        }

        AudioDevice selectedDevice;
        if (availableDevices.contains(AudioDevice.WIRED_HEADSET)) {
            selectedDevice = AudioDevice.WIRED_HEADSET;
        } else if (availableDevices.contains(defaultAudioDevice)) {
            selectedDevice = defaultAudioDevice;
        } else {
            selectedDevice = AudioDevice.SPEAKER_PHONE;
        }

        audioManager.setSpeakerphoneOn(selectedDevice == AudioDevice.SPEAKER_PHONE);
        Log.d(TAG, "Selected audio device: " + selectedDevice + ", available: " + availableDevices);
        if (audioManagerEvents != null) {
            audioManagerEvents.onAudioDeviceChanged(selectedDevice, availableDevices);
        }
    }
}
