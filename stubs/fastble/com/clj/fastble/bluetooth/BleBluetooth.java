/*
 * Stand-in for FastBle's BleBluetooth: one GATT connection, over android.bluetooth. Every outcome
 * reaches its FastBle callback on the main looper; an operation with no answer within
 * BleManager's operate time-out fails.
 */
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.UUID;

public class BleBluetooth {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleDevice bleDevice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BleGattCallback gattCallback;
    /**
     * Here a single indicate callback and a single write callback serve every characteristic, so a
     * later call replaces an earlier one; FastBle keeps these callbacks per characteristic UUID.
     */
    private BleIndicateCallback indicateCallback;
    private BleMtuChangedCallback mtuCallback;
    private BleWriteCallback writeCallback;
    private boolean autoConnect;
    private boolean connected;
    private boolean activeDisconnect;
    private int retriesLeft;
    private Runnable pending;

    private final Runnable connectTimeout = () -> {
        gatt.disconnect();
        gatt.close();
        connectFailed(new BleException("connect time out"));
    };

    public BleBluetooth(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public synchronized BluetoothGatt connect(BleDevice bleDevice, boolean autoConnect, BleGattCallback callback) {
        gattCallback = callback;
        this.autoConnect = autoConnect;
        retriesLeft = BleManager.getInstance().getReConnectCount();
        BleManager.getInstance().log("connect " + bleDevice);
        callback.onStartConnect();
        return open();
    }

    private BluetoothGatt open() {
        activeDisconnect = false;
        gatt = bleDevice.getDevice().connectGatt(BleManager.getInstance().getContext(), autoConnect, coreCallback,
                BluetoothDevice.TRANSPORT_LE);
        handler.postDelayed(connectTimeout, BleManager.getInstance().getConnectOverTime());
        return gatt;
    }

    private void connectFailed(BleException exception) {
        handler.removeCallbacks(connectTimeout);
        if (retriesLeft-- > 0) {
            handler.postDelayed(this::open, BleManager.getInstance().getReConnectInterval());
        } else {
            gattCallback.onConnectFail(bleDevice, exception);
        }
    }

    public void disconnect() {
        activeDisconnect = true;
        gatt.disconnect();
    }

    //销毁：断开并关闭，不再回调
    public void destroy() {
        // FastBle's destroy also removes every message queued on its handler; this stub leaves a
        // pending connect or operation time-out queued, so it can still fire after destroy.
        connected = false;
        disconnect();
        gatt.close();
    }

    public void indicate(String serviceUuid, String characteristicUuid, BleIndicateCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null
                : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        indicateCallback = callback;
        Runnable timeout = failLater(() -> callback.onIndicateFailure(new BleException("indicate time out")));
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)
                || gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) != BluetoothStatusCodes.SUCCESS) {
            handler.removeCallbacks(timeout);
            handler.post(() -> callback.onIndicateFailure(new BleException("this characteristic not support indicate")));
        }
    }

    public void setMtu(int mtu, BleMtuChangedCallback callback) {
        mtuCallback = callback;
        Runnable timeout = failLater(() -> callback.onSetMTUFailure(new BleException("set mtu time out")));
        if (!gatt.requestMtu(mtu)) {
            handler.removeCallbacks(timeout);
            handler.post(() -> callback.onSetMTUFailure(new BleException("gatt requestMtu fail")));
        }
    }

    public void write(String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
        writeCallback = callback;
        Runnable timeout = failLater(() -> callback.onWriteFailure(new BleException("write time out")));
        if (data == null || characteristic == null || gatt.writeCharacteristic(characteristic, data,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) {
            handler.removeCallbacks(timeout);
            handler.post(() -> callback.onWriteFailure(new BleException("this characteristic not support write")));
        }
    }

    private Runnable failLater(Runnable failure) {
        handler.postDelayed(failure, BleManager.getInstance().getOperateTimeout());
        pending = failure;
        return failure;
    }

    //操作有了结果，取消它的超时
    private void answered() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    private BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
        try {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private final BluetoothGattCallback coreCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    if (connected) {
                        connected = false;
                        BleManager.getInstance().removeBluetooth(BleBluetooth.this);
                        gattCallback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                    } else if (!activeDisconnect) {
                        connectFailed(new BleException("gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                handler.removeCallbacks(connectTimeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    BleManager.getInstance().addBluetooth(BleBluetooth.this);
                    gattCallback.onConnectSuccess(bleDevice, gatt, status);
                } else {
                    connectFailed(new BleException("discover services fail, status " + status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleIndicateCallback callback = indicateCallback;
            answered();
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onIndicateSuccess();
                } else {
                    callback.onIndicateFailure(new BleException("gatt status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleIndicateCallback callback = indicateCallback;
            handler.post(() -> callback.onCharacteristicChanged(value));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback callback = mtuCallback;
            answered();
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onMtuChanged(mtu);
                } else {
                    callback.onSetMTUFailure(new BleException("gatt status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback callback = writeCallback;
            byte[] value = characteristic.getValue();
            answered();
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onWriteSuccess(1, 1, value);
                } else {
                    callback.onWriteFailure(new BleException("gatt status " + status));
                }
            });
        }
    };
}
