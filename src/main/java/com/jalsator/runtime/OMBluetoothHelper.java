/*
 * Wraps a BluetoothAdapter for Bluetooth Low Energy scanning and GATT connections, relaying each
 * scan result and the handled GATT events to native code. One scan callback and one GATT callback
 * are held in final fields, so stopLeScan stops the scan started by startLeScan, and every
 * connection made through connectGatt reports through the same listener. Each callback reads
 * mNativePtr at event time, so events before setNativePtr carry 0.
 */
package com.jalsator.runtime;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

public class OMBluetoothHelper {
    private long mNativePtr = 0;
    private final BluetoothAdapter mAdapter;

    /**
     * The adapter is used only for LE scans; GATT connections go through the BluetoothDevice
     * passed to connectGatt.
     */
    public OMBluetoothHelper(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Every connection shares mGattCallback, and each native call receives the BluetoothGatt, so
     * events from different connections carry their own handle.
     */
    public BluetoothGatt connectGatt(Context context, BluetoothDevice device, boolean autoConnect) {
        return device.connectGatt(context, autoConnect, mGattCallback);
    }

    public void startLeScan(ArrayList<UUID> uuids) {

        // A null list scans for all devices; a non-null list, even an empty one, becomes an array
        // for the service-UUID filtered overload.
        if(uuids == null){
            mAdapter.startLeScan(mLeScanCallback);
        } else {
            UUID[] array = uuids.toArray(new UUID[uuids.size()]);
            mAdapter.startLeScan(array, mLeScanCallback);
        }
    }

    public void stopLeScan() {
        // Stopping needs the same callback instance that started the scan, which the final field
        // provides.
        mAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Static, so it can be used without an instance; it looks up the service from the application
     * context rather than a caller's context.
     */
    public static BluetoothManager getBluetoothManager() {
        return (BluetoothManager) OMApplication.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Forwards each advertisement with its raw scan record bytes, unparsed, to native code.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) { 
            nativeOnLeScanCallback(mNativePtr, device, rssi, scanRecord);
        }
    };

    /**
     * Five events reach native code; descriptor read, characteristic write, RSSI and
     * reliable-write callbacks are overridden empty and dropped.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            nativeOnGattConnectionStateChange(mNativePtr, gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            nativeOnGattServicesDiscovered(mNativePtr, gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            nativeOnGattDescriptorWrite(mNativePtr, gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            nativeOnGattCharacteristicRead(mNativePtr, gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            nativeOnGattCharacteristicChanged(mNativePtr, gatt, characteristic); 
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }
    };

    // Native API
    private native void nativeOnGattConnectionStateChange(long nativePtr, BluetoothGatt gatt, int status, int newState);
    private native void nativeOnGattServicesDiscovered(long nativePtr, BluetoothGatt gatt, int status);
    private native void nativeOnLeScanCallback(long nativePtr, BluetoothDevice device, int rssi, byte[] scanRecord);
    private native void nativeOnGattCharacteristicChanged(long ptr, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);    
    private native void nativeOnGattCharacteristicRead(long ptr, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    private native void nativeOnGattDescriptorWrite(long ptr, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
