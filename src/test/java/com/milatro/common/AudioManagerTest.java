/*
 * Checks MilatroAudioManager against Robolectric's shadow AudioManager, Bluetooth adapter and
 * package manager. A test configures the device first (telephony feature, Bluetooth SCO, a headset
 * profile proxy, the speaker state), then starts the manager, drives routing with select calls and
 * with the broadcasts Android sends for wired and Bluetooth headsets, and reads back both the
 * manager's view and the platform's audio state. Broadcasts and start are delivered on the main
 * looper, so each is followed by idling it. stop must undo what start did: normal mode, the
 * speaker state from before start, and audio focus abandoned.
 */
package com.milatro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Issue 9 job 1: audio focus and routing with MilatroAudioManager on Android's AudioManager. */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    @Test
    public void devicesAreListedRoutedAndTheAudioStateIsRestored() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // The telephony feature is what makes an earpiece available; the second test turns it off
        // to leave only the speaker.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        AudioManager android = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(android).setIsBluetoothScoAvailableOffCall(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // A shadow headset proxy lets the manager see Bluetooth devices; no device is connected to
        // it yet.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // The speaker is on before start so the test can tell that start turns it off and stop
        // restores it.
        android.setSpeakerphoneOn(true);

        List<String> changes = new ArrayList<>();
        MilatroAudioManager manager = MilatroAudioManager.create(context);
        // The listener records "SELECTED COUNT" for each routing change; the last entry is checked
        // after Bluetooth is selected.
        manager.start((selected, available) -> changes.add(selected + " " + available.size()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(android).getLastAudioFocusRequest());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, android.getMode());
        assertEquals(EnumSet.of(MilatroAudioManager.AudioDevice.SPEAKER_PHONE, MilatroAudioManager.AudioDevice.EARPIECE), manager.getAudioDevices());
        // With speaker and earpiece available, the earpiece is the default and the speaker is
        // switched off.
        assertEquals(MilatroAudioManager.AudioDevice.EARPIECE, manager.getSelectedAudioDevice());
        assertFalse(android.isSpeakerphoneOn());

        manager.setSpeakerphoneOn(true);
        // Selecting the speaker routes audio to it on the platform as well.
        manager.selectAudioDevice(MilatroAudioManager.AudioDevice.SPEAKER_PHONE);
        assertEquals(MilatroAudioManager.AudioDevice.SPEAKER_PHONE, manager.getSelectedAudioDevice());
        assertTrue(android.isSpeakerphoneOn());

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Plugging a wired headset takes over from the speaker and switches it off.
        assertEquals(MilatroAudioManager.AudioDevice.WIRED_HEADSET, manager.getSelectedAudioDevice());
        assertFalse(android.isSpeakerphoneOn());
        // Unplugging restores the earlier device list, so the wired headset is not counted below.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getAudioDevices().contains(MilatroAudioManager.AudioDevice.BLUETOOTH));
        manager.selectAudioDevice(MilatroAudioManager.AudioDevice.BLUETOOTH);
        // Selecting Bluetooth starts SCO, but the audio-connected broadcast is what makes it the
        // selected device.
        assertTrue(android.isBluetoothScoOn());
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MilatroAudioManager.AudioDevice.BLUETOOTH, manager.getSelectedAudioDevice());
        // Three devices at this point: speaker, earpiece and Bluetooth, the wired headset having
        // been unplugged.
        assertEquals("BLUETOOTH 3", changes.get(changes.size() - 1));

        manager.stop();
        assertEquals(AudioManager.MODE_NORMAL, android.getMode());
        // The speaker was on before start, so stop turns it back on even though Bluetooth was the
        // last route.
        assertTrue(android.isSpeakerphoneOn());
        assertNotNull(shadowOf(android).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void withoutAnEarpieceTheSpeakerIsChosen() {
        Context context = RuntimeEnvironment.getApplication();
        // Without telephony there is no earpiece, so the speaker is the only device and is chosen
        // and turned on.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.telephony", false);
        AudioManager android = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MilatroAudioManager manager = MilatroAudioManager.create(context);
        manager.start((selected, available) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EnumSet.of(MilatroAudioManager.AudioDevice.SPEAKER_PHONE), manager.getAudioDevices());
        assertEquals(MilatroAudioManager.AudioDevice.SPEAKER_PHONE, manager.getSelectedAudioDevice());
        assertTrue(android.isSpeakerphoneOn());
        manager.stop();
    }
}
