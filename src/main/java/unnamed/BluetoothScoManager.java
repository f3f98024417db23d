package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.milatro.common.MilatroAudioManager;

import java.util.List;

/**
 * Follows a Bluetooth headset for MilatroAudioManager and starts or stops its SCO audio link.
 * bluetoothState: 1 stopped, 3 no headset, 4 headset available, 5 SCO stopping, 6 SCO starting,
 * 7 SCO connected. MilatroAudioManager.start and stop move it between 1 and 3.
 */
public final class BluetoothScoManager {
    /**
     * startScoAudio refuses a third attempt; a headset connect or a connected SCO link resets the
     * count.
     */
    public static final int MAX_SCO_ATTEMPTS = 2;
    public static final long SCO_TIMEOUT_MS = 4000;

    public final Context context;
    public final MilatroAudioManager owner;
    public final AudioManager audioManager;
    /**
     * All posted work and the SCO timeout run on the main thread, the thread MilatroAudioManager
     * uses, so the state fields need no locking.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 1 means stopped; every callback returns early in 1, so events after stop are ignored.
     */
    public int bluetoothState = 1;
    public int scoAttempts;
    public BluetoothAdapter adapter;
    public BluetoothHeadset headset;
    public BluetoothDevice device;

    /**
     * Takes the headset profile proxy when it connects, and forgets it when it goes. The work is
     * posted to the main thread, where MilatroAudioManager runs, after start() has left state 1.
     */
    public final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
            handler.post(() -> {
                // Checked on the main thread when the posted work runs, so a proxy that arrives
                // after stop is ignored.
                if (profile == BluetoothProfile.HEADSET && bluetoothState != 1) {
                    headset = (BluetoothHeadset) proxy;
                    owner.updateAudioDevice();
                }
            });
        }

        @Override
        public void onServiceDisconnected(final int profile) {
            handler.post(() -> {
                if (profile == BluetoothProfile.HEADSET && bluetoothState != 1) {
                    // SCO is stopped before the headset is dropped, while the state is still 6 or
                    // 7, so the stop takes effect.
                    stopScoAudio();
                    headset = null;
                    device = null;
                    // Set last, because stopScoAudio leaves the state at 5.
                    bluetoothState = 3;
                    owner.updateAudioDevice();
                }
            });
        }
    };

    /** Headset connection and SCO audio changes. */
    public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bluetoothState == 1) {
                return;
            }
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    // A newly connected headset gets fresh SCO attempts.
                    scoAttempts = 0;
                    owner.updateAudioDevice();
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    // device is kept here; the next updateDevice sets it from the headset's
                    // connected list.
                    stopScoAudio();
                    owner.updateAudioDevice();
                }
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    // The timeout is cancelled on any SCO connect, even one that did not come from
                    // startScoAudio.
                    handler.removeCallbacks(timeoutRunnable);
                    // Only an SCO start this class began (state 6) moves to 7.
                    if (bluetoothState == 6) {
                        bluetoothState = 7;
                        scoAttempts = 0;
                        owner.updateAudioDevice();
                    }
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && !isInitialStickyBroadcast()) {
                    owner.updateAudioDevice();
                }
            }
        }
    };

    /** SCO did not connect in time: it counts as connected only if the headset says so. */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // With no headset proxy nothing can be checked, and the owner is not told.
            if (bluetoothState != 6 || headset == null) {
                return;
            }
            // A late SCO link counts as success; otherwise SCO is stopped and the state becomes 5.
            if (device != null && headset.isAudioConnected(device)) {
                bluetoothState = 7;
                scoAttempts = 0;
            } else {
                stopScoAudio();
            }
            owner.updateAudioDevice();
        }
    };

    private BluetoothScoManager(Context context, MilatroAudioManager owner) {
        this.context = context;
        this.owner = owner;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static BluetoothScoManager create(Context context, MilatroAudioManager owner) {
        return new BluetoothScoManager(context, owner);
    }

    /** Whether the app may use Bluetooth at all. */
    public boolean isAvailable() {
        // Only the BLUETOOTH permission is checked, not whether Bluetooth is on or a headset is
        // present.
        return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Starts SCO audio to the available headset; false when there is none or the attempts ran out. */
    public boolean startScoAudio() {
        // SCO starts only from state 4, so an attempt already running (6) or connected (7) is
        // never started twice.
        if (scoAttempts >= MAX_SCO_ATTEMPTS || bluetoothState != 4) {
            return false;
        }
        // The state becomes 6 first, since the SCO-connected broadcast and the timeout only act in
        // state 6.
        bluetoothState = 6;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        scoAttempts++;
        // After SCO_TIMEOUT_MS (4000 ms) without a connect broadcast, timeoutRunnable decides the
        // outcome.
        handler.postDelayed(timeoutRunnable, SCO_TIMEOUT_MS);
        return true;
    }

    public void stopScoAudio() {
        // Does nothing unless SCO was starting or connected, so repeated calls are harmless.
        if (bluetoothState != 6 && bluetoothState != 7) {
            return;
        }
        // The pending timeout is removed so it cannot act on a later start.
        handler.removeCallbacks(timeoutRunnable);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // State 5 lasts until the next updateDevice, which sets 4 or 3.
        bluetoothState = 5;
    }

    /** Takes the first connected headset as the device: state 4 with one, 3 without. */
    public void updateDevice() {
        // Without a proxy the device and state stay as they are.
        if (bluetoothState == 1 || headset == null) {
            return;
        }
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        if (devices.isEmpty()) {
            device = null;
            bluetoothState = 3;
        } else {
            device = devices.get(0);
            // A running or connected SCO link keeps its state; any other state, including 5,
            // becomes 4.
            if (bluetoothState != 6 && bluetoothState != 7) {
                bluetoothState = 4;
            }
        }
    }
}
