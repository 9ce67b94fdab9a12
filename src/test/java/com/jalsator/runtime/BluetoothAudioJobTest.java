/*
 * Robolectric tests that drive the audio-route helper with system broadcasts and the Bluetooth
 * helper with shadowed LE scan and GATT events, then compare Host's record of native calls, in
 * order, with expected strings. Each test loads a fresh application and clears that record before
 * it starts. send broadcasts and then idles, so calls are recorded in send order. Whether
 * Bluetooth permission and a headset proxy are granted before setup decides which broadcasts the
 * audio helper hears and what its queries can report.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/** Jobs 39 (audio routes) and 40 (Bluetooth LE scan and GATT). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAudioJobTest {
    /**
     * Every audio-helper entry in Host.nativeCalls starts with this class-and-dot prefix.
     */
    private static final String HELPER = "OMBluetoothAudioManagerHelper.";
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = Host.loadApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Clearing after the load, not before, leaves each test's list holding only the calls its
        // own steps cause.
        Host.clearNativeCalls();
    }

    /** The user grants Bluetooth; the headset profile service answers getProfileProxy. */
    private BluetoothHeadset grantBluetooth() {
        // Grants both Bluetooth permissions and gives the shadow adapter a headset to return for a
        // HEADSET proxy request; tests that expect Bluetooth events call this before helper.setup.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return headset;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling after each broadcast lets its receivers run before the next step, keeping
        // recorded calls in send order.
        Host.idle();
    }

    private static Intent states(String action, String stateKey, int state, String previousKey, int previous) {
        // Each action reads its states under its own extra names, so the caller passes the keys:
        // SCO, for one, uses EXTRA_SCO_AUDIO_STATE, not BluetoothProfile.EXTRA_STATE.
        return new Intent(action).putExtra(stateKey, state).putExtra(previousKey, previous);
    }

    @Test
    public void audioRouteChangesReachNativeAndQueriesAnswer() {
        BluetoothHeadset headset = grantBluetooth();
        OMBluetoothAudioManagerHelper helper = new OMBluetoothAudioManagerHelper();
        // The pointer set here, 9, comes back as the first argument of every expected call.
        helper.setNativePtr(9);
        helper.setup();

        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        send(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
            .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1).putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8));
        send(states(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE,
            BluetoothProfile.STATE_CONNECTED, BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING));
        send(states(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothProfile.EXTRA_STATE,
            BluetoothHeadset.STATE_AUDIO_CONNECTED, BluetoothProfile.EXTRA_PREVIOUS_STATE,
            BluetoothHeadset.STATE_AUDIO_DISCONNECTED));
        send(states(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE,
            AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
            AudioManager.SCO_AUDIO_STATE_CONNECTING));
        // The expected list pins the conversion: connection states 2 and 1 pass through, headset
        // audio STATE_AUDIO_CONNECTED and STATE_AUDIO_DISCONNECTED arrive as 2 and 0, and SCO
        // CONNECTED and CONNECTING as 2 and 1, so both audio actions report through
        // nativeOnAudioStateChanged on one scale.
        assertEquals(asList(
            HELPER + "nativeOnWiredHeadsetStateChanged(9, 1, 1)",
            HELPER + "nativeOnHDMIStateChanged(9, 1, 8)",
            HELPER + "nativeOnConnectionStateChanged(9, 2, 1)",
            HELPER + "nativeOnAudioStateChanged(9, 2, 0)",
            HELPER + "nativeOnAudioStateChanged(9, 2, 1)"), Host.nativeCalls());

        assertTrue(helper.hasBluetoothPermission());
        // None is reported yet although a plug broadcast said state 1, so the later assertTrue
        // shows the queries read current device state, not the broadcasts.
        assertFalse(helper.isWiredHeadsetConnected() || helper.isBluetoothAvailable() || helper.isBluetoothConnected());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // All three turn true only after the wired flag, a connected headset device and the
        // HEADSET profile state have been set.
        assertTrue(helper.isWiredHeadsetConnected() && helper.isBluetoothAvailable() && helper.isBluetoothConnected());
        helper.shutdown();
    }

    @Test
    public void statesAreConvertedAndMissingOnesMarked() {
        grantBluetooth();
        OMBluetoothAudioManagerHelper helper = new OMBluetoothAudioManagerHelper();
        // No pointer is set here, so every expected call carries 0 as its first argument.
        helper.setup();
        // A plug with no extras: the missing state and microphone come out as the two distinct
        // negative values in the first expected call.
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        // Plug state present, channel count absent: only the last argument is marked missing.
        send(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        // Unplugged with 8 channels still reports 0 channels, as nativeOnHDMIStateChanged(0, 0, 0)
        // shows.
        send(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
            .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0).putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8));
        // STATE_DISCONNECTING (3) passes through, while the unknown previous state 99 becomes -1.
        send(states(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE,
            BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.EXTRA_PREVIOUS_STATE, 99));
        // Neither audio state present, so both arguments become -1.
        send(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        // SCO_AUDIO_STATE_ERROR reports -1 and SCO_AUDIO_STATE_DISCONNECTED reports 0.
        send(states(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE,
            AudioManager.SCO_AUDIO_STATE_ERROR, AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        send(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        helper.shutdown();
        // Sent after shutdown, this plug records nothing, which is why the list stops at seven
        // calls.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 0));
        assertEquals(asList(
            HELPER + "nativeOnWiredHeadsetStateChanged(0, -104, -105)",
            HELPER + "nativeOnHDMIStateChanged(0, 1, -107)",
            HELPER + "nativeOnHDMIStateChanged(0, 0, 0)",
            HELPER + "nativeOnConnectionStateChanged(0, 3, -1)",
            HELPER + "nativeOnAudioStateChanged(0, -1, -1)",
            HELPER + "nativeOnAudioStateChanged(0, -1, 0)",
            HELPER + "nativeOnAudioStateChanged(0, -1, -1)"), Host.nativeCalls());
    }

    @Test
    public void withoutBluetoothPermissionOnlyWiredRoutesAreHeard() {
        // No grantBluetooth here, so setup runs without Bluetooth permission or a headset proxy.
        OMBluetoothAudioManagerHelper helper = new OMBluetoothAudioManagerHelper();
        helper.setup();
        // This Bluetooth connection change records no call; only the wired plug after it reaches
        // native.
        send(states(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE,
            BluetoothProfile.STATE_CONNECTED, BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0));
        assertEquals(Collections.singletonList(HELPER + "nativeOnWiredHeadsetStateChanged(0, 1, 0)"), Host.nativeCalls());
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // Even with the adapter reporting a connected HEADSET profile, isBluetoothConnected stays
        // false without permission.
        assertFalse(helper.hasBluetoothPermission() || helper.isBluetoothConnected());
        helper.shutdown();
    }

    @Test
    public void leScanResultAndGattEventsReachNative() {
        // The LE helper is built on the adapter from its own getBluetoothManager and needs no
        // setup call.
        OMBluetoothHelper helper = new OMBluetoothHelper(OMBluetoothHelper.getBluetoothManager().getAdapter());
        helper.setNativePtr(4);
        ArrayList<UUID> services = new ArrayList<>(Collections.singletonList(UUID.randomUUID()));
        // One random service UUID is passed to the scan; the same UUID later names the service the
        // GATT shadow lets discovery find.
        helper.startLeScan(services);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // Calling the callback the scan registered delivers one result with RSSI -40, which native
        // receives with the device and record as objects.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[] { 2, 1, 6 });
        helper.stopLeScan();
        // stopLeScan must remove the callback it added, leaving the shadow adapter with none.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        BluetoothGatt gatt = helper.connectGatt(app, device, false);
        // GATT_SUCCESS (0) and STATE_CONNECTED (2) become the last two arguments of
        // nativeOnGattConnectionStateChange.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(services.get(0),
            BluetoothGattService.SERVICE_TYPE_PRIMARY));
        // Discovery succeeds once the shadow has a service to offer, and the resulting callback
        // reports status 0.
        assertTrue(gatt.discoverServices());
        assertEquals(asList(
            "OMBluetoothHelper.nativeOnLeScanCallback(4, BluetoothDevice, -40, byte[])",
            "OMBluetoothHelper.nativeOnGattConnectionStateChange(4, BluetoothGatt, 0, 2)",
            "OMBluetoothHelper.nativeOnGattServicesDiscovered(4, BluetoothGatt, 0)"), Host.nativeCalls());
    }
}
