/*
 * Routes call audio among the speaker, earpiece, wired headset and Bluetooth, and saves and
 * restores the system audio settings around a session. start() records the current mode, speaker
 * and mute state, detects a wired headset, takes transient audio focus, switches to communication
 * mode, sets up the Bluetooth manager when it is in state 1, then runs updateAudioDevice() and
 * registers the headset-plug receiver. updateAudioDevice() rebuilds the available device set from
 * the Bluetooth state and wiredHeadsetConnected, adjusts the user's choice, starts or stops SCO
 * audio, picks the active device and notifies the listener. stop() undoes what start() set up, and
 * most methods assert that they run on the main thread.
 */
package com.milatro.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.ThreadUtils;

import unnamed.BluetoothScoManager;

public class MilatroAudioManager {
    /**
     * Default for speakerphoneSetting; any value other than "true" leaves the choice between
     * speaker and earpiece to whether an earpiece is available.
     */
    private static final String SPEAKERPHONE_AUTO = "auto";

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    public final Context context;
    /**
     * The saved values are filled by start() and written back by stop(); savedAudioMode holds
     * MODE_NORMAL only until the first start().
     */
    public int savedAudioMode = AudioManager.MODE_NORMAL;
    public boolean savedSpeakerphoneOn;
    public boolean savedMicrophoneMute;
    /**
     * Set by start() from a device scan and by WiredHeadsetReceiver on each plug broadcast;
     * updateAudioDevice() uses it to choose between the headset and the speaker or earpiece.
     */
    public boolean wiredHeadsetConnected;

    /**
     * Only setSpeakerphoneOn() changes this, to "true" or "false", and only "true" forces the
     * speaker in updateAudioDevice().
     */
    public String speakerphoneSetting = SPEAKERPHONE_AUTO;

    /**
     * The device most recently applied; start() resets it and userSelectedDevice to NONE.
     */
    public AudioDevice selectedAudioDevice;
    /**
     * The choice made through selectAudioDevice(); updateAudioDevice() rewrites it when the
     * hardware no longer offers it.
     */
    public AudioDevice userSelectedDevice;

    /**
     * Holds AUDIO_STATE_UNINITIALIZED or AUDIO_STATE_INITIALIZED, so that start() and stop() each
     * take effect once per session.
     */
    public int audioState;
    public AudioManagerEvents eventsListener;
    public AudioManager audioManager;
    /**
     * Replaced as a whole on every updateAudioDevice() run; getAudioDevices() hands out a copy.
     */
    public HashSet<AudioDevice> audioDevices = new HashSet<>();
    public WiredHeadsetReceiver wiredHeadsetReceiver;

    public AudioFocusRequest audioFocusRequest;
    public AudioFocusListener audioFocusListener;

    /**
     * Created with this instance; start() and stop() read and write its fields directly.
     */
    public final BluetoothScoManager bluetoothManager;

    /**
     * Fired from updateAudioDevice() when the chosen device or the available set changes; the set
     * passed is the live field, not a copy.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(
                AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    public static MilatroAudioManager create(Context context) {
        return new MilatroAudioManager(context);
    }

    /**
     * Must run on the main thread; no receiver is registered until start().
     */
    public MilatroAudioManager(Context context) {
        ThreadUtils.checkIsOnMainThread();
        this.context = context;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        bluetoothManager = BluetoothScoManager.create(context, this);
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        audioState = AUDIO_STATE_UNINITIALIZED;
    }

    // Reads the Bluetooth manager state; only valid on the main thread.
    private int getBluetoothState() {
        ThreadUtils.checkIsOnMainThread();
        return bluetoothManager.bluetoothState;
    }

    public final void updateAudioDevice() {
        ThreadUtils.checkIsOnMainThread();
        // In states 4, 3 and 5 the Bluetooth manager's device is refreshed first, and every later
        // read of the state in this method comes after that refresh.
        if (getBluetoothState() == 4 || getBluetoothState() == 3 || getBluetoothState() == 5) {
            bluetoothManager.updateDevice();
        }

        // Collect the devices that are currently available.
        HashSet<AudioDevice> newAudioDevices = new HashSet<>();
        // Bluetooth is offered in states 7, 6 and 4; without a wired headset the speaker is always
        // offered, and the earpiece only on hardware with telephony.
        if (getBluetoothState() == 7 || getBluetoothState() == 6 || getBluetoothState() == 4) {
            newAudioDevices.add(AudioDevice.BLUETOOTH);
        }
        if (wiredHeadsetConnected) {
            newAudioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            newAudioDevices.add(AudioDevice.SPEAKER_PHONE);
            if (context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
                newAudioDevices.add(AudioDevice.EARPIECE);
            }
        }
        // Compared before replacing, so a change in the set alone triggers the listener below,
        // e.g. {WIRED_HEADSET} becoming {SPEAKER_PHONE, EARPIECE} after an unplug.
        boolean audioDeviceSetUpdated = !audioDevices.equals(newAudioDevices);
        audioDevices = newAudioDevices;

        // These rewrites keep the user's choice within what the hardware offers: a Bluetooth
        // choice is dropped in state 3, and speaker and wired-headset choices swap to follow the
        // plug.
        if (getBluetoothState() == 3 && userSelectedDevice == AudioDevice.BLUETOOTH) {
            userSelectedDevice = AudioDevice.NONE;
        }
        if (wiredHeadsetConnected && userSelectedDevice == AudioDevice.SPEAKER_PHONE) {
            userSelectedDevice = AudioDevice.WIRED_HEADSET;
        }
        if (!wiredHeadsetConnected && userSelectedDevice == AudioDevice.WIRED_HEADSET) {
            userSelectedDevice = AudioDevice.SPEAKER_PHONE;
        }

        // SCO is started in state 4 only when the user has not chosen another device, and stopped
        // in states 7 or 6 when the user has chosen something other than Bluetooth.
        boolean needBluetoothAudioStart = getBluetoothState() == 4
                && (userSelectedDevice == AudioDevice.NONE || userSelectedDevice == AudioDevice.BLUETOOTH);
        boolean needBluetoothAudioStop = (getBluetoothState() == 7 || getBluetoothState() == 6)
                && userSelectedDevice != AudioDevice.NONE && userSelectedDevice != AudioDevice.BLUETOOTH;

        if (needBluetoothAudioStop) {
            // The manager's device is refreshed after stopping, so the device choice below reads
            // the new state.
            bluetoothManager.stopScoAudio();
            bluetoothManager.updateDevice();
        }
        // If starting SCO fails, Bluetooth is removed from the offered set and the set is marked
        // changed, so the listener hears of it.
        if (needBluetoothAudioStart && !needBluetoothAudioStop && !bluetoothManager.startScoAudio()) {
            audioDevices.remove(AudioDevice.BLUETOOTH);
            audioDeviceSetUpdated = true;
        }

        // Pick the active device: Bluetooth, then wired headset, then speaker or earpiece; the
        // speaker when there is no earpiece.
        AudioDevice newAudioDevice;
        // Only state 7 selects Bluetooth; in states 6 or 4 Bluetooth may be listed but is not
        // chosen yet.
        if (getBluetoothState() == 7) {
            newAudioDevice = AudioDevice.BLUETOOTH;
        } else if (wiredHeadsetConnected) {
            newAudioDevice = AudioDevice.WIRED_HEADSET;
        } else if ((speakerphoneSetting != null && speakerphoneSetting.equals("true")) || !audioDevices.contains(AudioDevice.EARPIECE)) {
            newAudioDevice = AudioDevice.SPEAKER_PHONE;
        } else {
            newAudioDevice = AudioDevice.EARPIECE;
        }

        // Also re-applied when only the set changed, so the listener sees the new set; the speaker
        // is toggled only when its current state differs from the one wanted.
        if (newAudioDevice != selectedAudioDevice || audioDeviceSetUpdated) {
            switch (newAudioDevice) {
                case SPEAKER_PHONE:
                    if (!audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                    break;
                case EARPIECE:
                case WIRED_HEADSET:
                case BLUETOOTH:
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                    break;
                default:
                    break;
            }
            selectedAudioDevice = newAudioDevice;
            if (eventsListener != null) {
                eventsListener.onAudioDeviceChanged(newAudioDevice, audioDevices);
            }
        }
    }

    public Set<AudioDevice> getAudioDevices() {
        ThreadUtils.checkIsOnMainThread();
        // Copying before wrapping means callers can neither change the field nor see later updates
        // through the returned set.
        return Collections.unmodifiableSet(new HashSet<>(this.audioDevices));
    }

    public AudioDevice getSelectedAudioDevice() {
        ThreadUtils.checkIsOnMainThread();
        return selectedAudioDevice;
    }

    public void selectAudioDevice(AudioDevice audioDevice) {
        ThreadUtils.checkIsOnMainThread();
        // A device that is not currently offered is ignored without notice; otherwise the choice
        // is recorded and routing recomputed.
        if (this.audioDevices.contains(audioDevice)) {
            userSelectedDevice = audioDevice;
            updateAudioDevice();
        }
    }

    /**
     * Has an effect only in Bluetooth states 7 or 6, and unlike most methods here it does not
     * check the calling thread.
     */
    public void setBluetoothScoOn(boolean isOn) {
        if(getBluetoothState() == 7 || getBluetoothState() == 6) {
            if(isOn) {
                this.audioManager.startBluetoothSco();
                this.audioManager.setBluetoothScoOn(true);
            } else {
                this.audioManager.stopBluetoothSco();
                this.audioManager.setBluetoothScoOn(false);
            }
        }
    }

    /**
     * The stored setting is used by later updateAudioDevice() runs, and the change is also applied
     * to the system at once.
     */
    public void setSpeakerphoneOn(boolean isOn) {
        if (isOn) {
            this.speakerphoneSetting = "true";
        } else {
            this.speakerphoneSetting = "false";
        }
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(isOn);
        }
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        ThreadUtils.checkIsOnMainThread();
        // A repeated start() returns early, so the saved settings are not overwritten with the
        // values set during the session.
        if (this.audioState == AUDIO_STATE_INITIALIZED) {
            return;
        }
        this.eventsListener = audioManagerEvents;

        this.audioState = AUDIO_STATE_INITIALIZED;
        // Saved before anything below changes them, so stop() can put them back.
        this.savedAudioMode = audioManager.getMode();
        this.savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        this.savedMicrophoneMute = audioManager.isMicrophoneMute();
        boolean hasWiredHeadset = false;

        // Check for wired headset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // Wired headsets, wired headphones and USB devices all count as wired; the loop stops
            // at the first match, and below API level M the older isWiredHeadsetOn() check is used
            // instead.
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    hasWiredHeadset = true;
                    break;
                } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    hasWiredHeadset = true;
                    break;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    hasWiredHeadset = true;
                    break;
                }
            }
        } else {
            hasWiredHeadset = audioManager.isWiredHeadsetOn();
        }
        this.wiredHeadsetConnected = hasWiredHeadset;

        // Request transient audio focus for a voice call.
        audioFocusListener = new AudioFocusListener();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build();
            audioManager.requestAudioFocus(audioFocusRequest);
        }

        // Communication mode is set and the microphone unmuted after focus is requested; stop()
        // restores both from the saved values.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);
        }
        // NONE is never chosen by updateAudioDevice(), so the first run always counts as a change
        // and notifies the listener.
        selectedAudioDevice = AudioDevice.NONE;
        userSelectedDevice = AudioDevice.NONE;
        audioDevices.clear();

        // Start watching Bluetooth headsets if the Bluetooth manager is idle.
        ThreadUtils.checkIsOnMainThread();
        // Only from state 1: the proxy and retry count are cleared and the default adapter is
        // taken, and the manager moves to state 3 only once the headset profile proxy request
        // succeeds and its receiver is registered; with no adapter, or no off-call SCO, it stays
        // in state 1.
        if (bluetoothManager.isAvailable() && bluetoothManager.bluetoothState == 1) {
            bluetoothManager.headset = null;
            bluetoothManager.scoAttempts = 0;
            bluetoothManager.adapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothManager.adapter != null && bluetoothManager.audioManager.isBluetoothScoAvailableOffCall()) {
                if (bluetoothManager.adapter.getProfileProxy(bluetoothManager.context, bluetoothManager.serviceListener, BluetoothProfile.HEADSET)) {
                    IntentFilter bluetoothHeadsetFilter = new IntentFilter();
                    bluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    bluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                    bluetoothManager.context.registerReceiver(bluetoothManager.headsetReceiver, bluetoothHeadsetFilter);
                    bluetoothManager.bluetoothState = 3;
                }
            }
        }

        // Routing is computed before the plug receiver is registered; a failure to register is
        // printed and otherwise ignored.
        updateAudioDevice();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        try {
            context.registerReceiver(wiredHeadsetReceiver, filter);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    public void stop() {
        ThreadUtils.checkIsOnMainThread();
        // stop() without a started session does nothing.
        if (this.audioState != AUDIO_STATE_INITIALIZED) {
            return;
        }
        // The state is cleared first so that a second stop() returns early; a failure to
        // unregister is printed and ignored.
        this.audioState = AUDIO_STATE_UNINITIALIZED;
        try {
            context.unregisterReceiver(wiredHeadsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stop watching Bluetooth headsets and release the profile proxy.
        ThreadUtils.checkIsOnMainThread();
        // Runs only if start() obtained an adapter: SCO is stopped, and if the manager left state
        // 1 its receiver, pending timeout callback and profile proxy are released and it goes back
        // to state 1, so a later start() can set it up again.
        if (bluetoothManager.adapter != null) {
            bluetoothManager.stopScoAudio();
            if (bluetoothManager.bluetoothState != 1) {
                bluetoothManager.context.unregisterReceiver(bluetoothManager.headsetReceiver);
                ThreadUtils.checkIsOnMainThread();
                bluetoothManager.handler.removeCallbacks(bluetoothManager.timeoutRunnable);
                if (bluetoothManager.headset != null) {
                    bluetoothManager.adapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothManager.headset);
                    bluetoothManager.headset = null;
                }
                bluetoothManager.adapter = null;
                bluetoothManager.bluetoothState = 1;
            }
        }

        // Only the values that differ from the saved ones are written back, and the mode is
        // restored afterwards.
        if (audioManager.isSpeakerphoneOn() != this.savedSpeakerphoneOn) {
            audioManager.setSpeakerphoneOn(this.savedSpeakerphoneOn);
        }
        if (audioManager.isMicrophoneMute() != this.savedMicrophoneMute) {
            audioManager.setMicrophoneMute(this.savedMicrophoneMute);
        }
        audioManager.setMode(this.savedAudioMode);

        // Focus is released through the same API-level branch that start() used to request it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(this.audioFocusListener);
        } else {
            audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
        }
        audioFocusListener = null;
        eventsListener = null;
        audioFocusRequest = null;
    }

    /**
     * Only compared for equality with audioState.
     */
    private static final int AUDIO_STATE_UNINITIALIZED = 1;
    private static final int AUDIO_STATE_INITIALIZED = 3;

    public final class WiredHeadsetReceiver extends BroadcastReceiver {
        public WiredHeadsetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing "state" extra defaults to 0 and counts as unplugged; only 1 counts as
            // connected, and routing is recomputed on every broadcast.
            int state = intent.getIntExtra("state", 0);
            wiredHeadsetConnected = state == 1;
            updateAudioDevice();
        }
    }
}
