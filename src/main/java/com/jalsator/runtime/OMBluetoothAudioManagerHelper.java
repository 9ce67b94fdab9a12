/*
 * Tracks audio outputs (wired headset, HDMI and Bluetooth headset) and forwards each change to
 * native code along with mNativePtr. The constructor records whether both Bluetooth permissions
 * are granted. setup() then registers broadcast receivers and, only with that permission and an
 * adapter, opens the headset profile proxy. shutdown() undoes all of it, and a second call does
 * nothing because each field is nulled. Receivers translate platform Bluetooth codes into this
 * class's STATE_ constants before the native callbacks, while the query methods read the adapter,
 * proxy and audio manager directly.
 */
package com.jalsator.runtime;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import java.util.List;

public class OMBluetoothAudioManagerHelper {

    /**
     * Returned by the convert methods for any code they do not map; the other four reuse the
     * BluetoothProfile values, so connection and audio states share one numbering.
     */
    public static final int STATE_INVALID = -1;
    public static final int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    public static final int STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    public static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;
    public static final int STATE_DISCONNECTING = BluetoothProfile.STATE_DISCONNECTING;

    /**
     * Null unless setup() found the permissions and an adapter; the proxy listener and shutdown()
     * also reset it to null, which makes both isBluetooth queries return false.
     */
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Set asynchronously by the profile proxy listener once the headset service connects, so it is
     * still null for some time after setup() returns.
     */
    public BluetoothHeadset mBluetoothHeadset;
    /**
     * Passed as the first argument of every native callback; it is 0 until setNativePtr is called.
     */
    public long mNativePtr;

    private final AudioManager mAudioManager;

    /**
     * Fixed at construction; a permission granted or revoked later is not seen.
     */
    private boolean mHasBluetoothPermission;

    private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;
    private WiredHeadsetBroadcastReceiver mWiredHeadsetBroadcastReceiver;
    private HDMIBroadcastReceiver mHDMIBroadcastReceiver;

    public OMBluetoothAudioManagerHelper() {
        mNativePtr = 0;
        mAudioManager = (AudioManager) OMApplication.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // checkSelfPermission exists only from API 23, so up to 22 the calling-or-self check is
        // used; both branches require BLUETOOTH and BLUETOOTH_ADMIN together.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean canBluetooth = OMApplication.getApplicationContext().checkCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            boolean canBluetoothAdmin = OMApplication.getApplicationContext().checkCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
            mHasBluetoothPermission = canBluetooth && canBluetoothAdmin;
        } else {
            boolean canBluetooth = OMApplication.getApplicationContext().checkSelfPermission(
                    Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            boolean canBluetoothAdmin = OMApplication.getApplicationContext().checkSelfPermission(
                    Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
            mHasBluetoothPermission = canBluetooth && canBluetoothAdmin;
        }
    }

    /**
     * Releases receivers and the proxy if the object is collected without an explicit shutdown();
     * after a prior shutdown() every field is null and this does nothing.
     */
    @Override
    public void finalize() {
        shutdown();
    }

    /**
     * Receivers are registered on the application context, so they stay active until shutdown().
     * Call at most once per shutdown(), because each call registers new receivers and overwrites
     * the fields shutdown() uses to unregister them.
     */
    public void setup() {
        mWiredHeadsetBroadcastReceiver = new WiredHeadsetBroadcastReceiver();
        IntentFilter wiredHeadsetIntentFilter = new IntentFilter();
        wiredHeadsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        OMApplication.getApplicationContext().registerReceiver(mWiredHeadsetBroadcastReceiver, wiredHeadsetIntentFilter);

        // The HDMI audio plug action exists from API 21, so on older releases no HDMI receiver is
        // registered and mHDMIBroadcastReceiver stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mHDMIBroadcastReceiver = new HDMIBroadcastReceiver();
            IntentFilter hdmiIntentFilter = new IntentFilter();
            hdmiIntentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            OMApplication.getApplicationContext().registerReceiver(mHDMIBroadcastReceiver, hdmiIntentFilter);
        }

        if (mHasBluetoothPermission) {

            // BluetoothManager is available from API 18; earlier releases use the static default
            // adapter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                mBluetoothAdapter = ((BluetoothManager) OMApplication.getApplicationContext().getSystemService(Context
                        .BLUETOOTH_SERVICE)).getAdapter();
            }
        }
        // Without permission the adapter is never looked up, so this branch is skipped and no
        // Bluetooth receiver is registered.
        if (mBluetoothAdapter != null) {
            // Until onServiceConnected runs, isBluetoothAvailable() returns false even with a
            // headset connected.
            mBluetoothAdapter.getProfileProxy(OMApplication.getApplicationContext(), new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                }

                // Clearing the adapter as well makes isBluetoothConnected() report false and keeps
                // shutdown() from calling closeProfileProxy on a service that is gone.
                public void onServiceDisconnected(int profile) {
                    mBluetoothHeadset = null;
                    mBluetoothAdapter = null;
                }
            }, BluetoothProfile.HEADSET);

            mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // One receiver covers headset connection changes, headset audio changes and SCO audio
            // updates; its onReceive branches on the action.
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            OMApplication.getApplicationContext().registerReceiver(mBluetoothBroadcastReceiver, intentFilter);
        } else {
            mBluetoothAdapter = null;
            mBluetoothBroadcastReceiver = null;
        }
    }

    /**
     * Each step checks a field and then nulls it, so a later call, including the one from
     * finalize(), skips whatever is already released.
     */
    public void shutdown() {
        if (mWiredHeadsetBroadcastReceiver != null) {
            OMApplication.getApplicationContext().unregisterReceiver(mWiredHeadsetBroadcastReceiver);
            mWiredHeadsetBroadcastReceiver = null;
        }
        if (mHDMIBroadcastReceiver != null) {
            OMApplication.getApplicationContext().unregisterReceiver(mHDMIBroadcastReceiver);
            mHDMIBroadcastReceiver = null;
        }
        if (mBluetoothBroadcastReceiver != null) {
            OMApplication.getApplicationContext().unregisterReceiver(mBluetoothBroadcastReceiver);
            mBluetoothBroadcastReceiver = null;
        }
        if (mBluetoothAdapter != null) {
            if (mBluetoothHeadset != null) {
                // The proxy is closed through the adapter, so it is released before the adapter
                // reference is dropped.
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                mBluetoothHeadset = null;
            }
            mBluetoothAdapter = null;
        }

    }

    /**
     * True only when the proxy is bound and reports at least one connected headset device.
     */
    public boolean isBluetoothAvailable() {
        if ((mBluetoothAdapter != null) && (mBluetoothHeadset != null)) {
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if (devices.size() > 0) {
                return true;
            }

        }
        return false;
    }

    /**
     * Asks the adapter for the headset profile state without the proxy, so this can be true while
     * isBluetoothAvailable() is still false.
     */
    public boolean isBluetoothConnected() {
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBluetoothPermission() {
        return mHasBluetoothPermission;
    }

    /**
     * mAudioManager comes from getSystemService in the constructor; a null result there makes this
     * return false.
     */
    public boolean isWiredHeadsetConnected() {
        if (mAudioManager != null) {
            return mAudioManager.isWiredHeadsetOn();
        }
        return false;
    }

    /**
     * The case labels come from BluetoothAdapter, BluetoothProfile and BluetoothHeadset, each
     * equal in value to its BluetoothProfile counterpart. Any other input, such as the -100
     * default used when the extra is missing, gives STATE_INVALID.
     */
    private int convertToConnectionState(int state) {
        int connectionState = STATE_INVALID;
        switch (state) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                connectionState = STATE_DISCONNECTED;
                break;
            case BluetoothAdapter.STATE_CONNECTING:
                connectionState = STATE_CONNECTING;
                break;
            case BluetoothProfile.STATE_CONNECTED:
                connectionState = STATE_CONNECTED;
                break;
            case BluetoothHeadset.STATE_DISCONNECTING:
                connectionState = STATE_DISCONNECTING;
                break;
        }
        return connectionState;
    }

    // Use same values as STATE_XXX for consistency
    private int convertToAudioState(int state) {
        // Headset audio has no disconnecting state, so only three codes map and anything else
        // gives STATE_INVALID.
        int audioState = STATE_INVALID;
        switch (state) {
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                audioState = STATE_DISCONNECTED;
                break;
            case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                audioState = STATE_CONNECTING;
                break;
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                audioState = STATE_CONNECTED;
                break;
        }
        return audioState;
    }

    // Use same values as STATE_XXX for consistency
    private int convertToAudioScoState(int state) {
        // SCO codes map onto the same STATE_ values as headset audio, so both reach
        // nativeOnAudioStateChanged in one numbering; unmatched SCO codes give STATE_INVALID.
        int audioState = STATE_INVALID;
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                audioState = STATE_CONNECTED;
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                audioState = STATE_CONNECTING;
                break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                audioState = STATE_DISCONNECTED;
                break;
        }
        return audioState;
    }

    //////////////////////
    // Native Bindings
    //////////////////////

    public void setNativePtr(long nativePtr) {
        // Receivers read mNativePtr each time they fire, so later events use the new value.
        mNativePtr = nativePtr;
    }

    /**
     * Wired and HDMI events pass their raw extras, while connection and audio events pass
     * converted STATE_ values.
     */
    public native void nativeOnWiredHeadsetStateChanged(long nativePtr, int state, int microphone);
    public native void nativeOnHDMIStateChanged(long nativePtr, int state, int maxChannelNumber);
    public native void nativeOnConnectionStateChanged(long nativePtr, int newState, int prevState);
    public native void nativeOnAudioStateChanged(long nativePtr, int newState, int prevState);

    //////////////////////
    // Broadcast Receivers
    //////////////////////

    private class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Each extra has its own negative default, so a missing value reaches native code
                // as a number different from any real state.
                int state = intent.getIntExtra("state", -104);
                int hasMicrophone = intent.getIntExtra("microphone", -105);
                nativeOnWiredHeadsetStateChanged(mNativePtr, state, hasMicrophone);
            }
        }
    }

    private class HDMIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -106);
                int maxHDMIChannelNumber = 0;
                // The channel count is read only when state is 1; on unplug or any other state
                // native code receives 0.
                if (state == 1) {  // HDMI is connected
                    maxHDMIChannelNumber = intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, -107);
                }
                nativeOnHDMIStateChanged(mNativePtr, state, maxHDMIChannelNumber);
            }
        }
    }

    private class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -100);
                int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -101);
                // Both the new and previous states are converted, so a missing extra arrives as
                // STATE_INVALID rather than its raw default.
                nativeOnConnectionStateChanged(mNativePtr, convertToConnectionState(state), convertToConnectionState(prevState));
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -102);
                int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -103);
                nativeOnAudioStateChanged(mNativePtr, convertToAudioState(state), convertToAudioState(prevState));
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -108);
                int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -109);
                // SCO updates use the same native callback as headset audio events, so they share
                // one entry point in native code.
                nativeOnAudioStateChanged(mNativePtr, convertToAudioScoState(state), convertToAudioScoState(prevState));
            }
        }
    }
}
