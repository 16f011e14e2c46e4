/*
 * Stand-in for FastBle's BleManager (FastBle is not served by Maven Central), over android.bluetooth:
 * scans by the scan rule's MAC and time-out, connects, and indicates, sets the MTU and writes on a
 * connected device. Callbacks arrive on the main looper.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleBluetooth> connected = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean logEnabled = true;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public Context getContext() {
        return context;
    }

    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public void log(String message) {
        if (logEnabled) {
            Log.i("FastBle", message);
        }
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public int getReConnectCount() {
        return reConnectCount;
    }

    public long getReConnectInterval() {
        return reConnectInterval;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public long getConnectOverTime() {
        return connectOverTime;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    public void setOperateTimeout(int timeout) {
        operateTimeout = timeout;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        cancelScan();
        scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        if (scanRule.getDeviceMac() != null) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(scanRule.getDeviceMac()).build());
        }
        List<BleDevice> results = new ArrayList<>();
        bleScanCallback = callback;
        scanResults = results;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    BleDevice device = new BleDevice(result.getDevice());
                    for (BleDevice found : results) {
                        if (found.getMac().equals(device.getMac())) {
                            return;
                        }
                    }
                    results.add(device);
                    log("scan found " + device);
                    callback.onLeScan(device);
                    callback.onScanning(device);
                });
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        handler.removeCallbacks(scanTimeout);
        if (isBlueEnable()) {
            scanner.stopScan(scanCallback);
        }
        BleScanCallback callback = bleScanCallback;
        List<BleDevice> results = scanResults;
        scanCallback = null;
        bleScanCallback = null;
        callback.onScanFinished(results);
    }

    /**
     * This stub has no check for a null device or a device without a BluetoothDevice, unlike
     * FastBle, which reports that case through onConnectFail.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        if (!isBlueEnable()) {
            handler.post(() -> callback.onConnectFail(bleDevice, new BleException("Bluetooth not enable!")));
            return;
        }
        new BleBluetooth(bleDevice).connect(bleDevice, scanRule.isAutoConnect(), callback);
    }

    public void addBluetooth(BleBluetooth bluetooth) {
        connected.put(bluetooth.getDevice().getMac(), bluetooth);
    }

    public void removeBluetooth(BleBluetooth bluetooth) {
        connected.remove(bluetooth.getDevice().getMac(), bluetooth);
    }

    public void disconnect(BleDevice bleDevice) {
        BleBluetooth bluetooth = bleDevice == null ? null : connected.get(bleDevice.getMac());
        if (bluetooth != null) {
            bluetooth.disconnect();
        }
    }

    public void destroy() {
        cancelScan();
        for (BleBluetooth bluetooth : new ArrayList<>(connected.values())) {
            bluetooth.destroy();
        }
        connected.clear();
    }

    public void indicate(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleIndicateCallback callback) {
        BleBluetooth bluetooth = connected.get(bleDevice.getMac());
        if (bluetooth == null) {
            handler.post(() -> callback.onIndicateFailure(new BleException("This device not connect!")));
        } else {
            bluetooth.indicate(serviceUuid, characteristicUuid, callback);
        }
    }

    /**
     * FastBle rejects an MTU above 512 or below 23 through onSetMTUFailure before asking the
     * device; this stub passes any value on to requestMtu.
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        BleBluetooth bluetooth = bleDevice == null ? null : connected.get(bleDevice.getMac());
        if (bluetooth == null) {
            handler.post(() -> callback.onSetMTUFailure(new BleException("This device not connect!")));
        } else {
            bluetooth.setMtu(mtu, callback);
        }
    }

    /**
     * This stub ignores split and sends the data in one write, whereas FastBle with split true
     * cuts data longer than 20 bytes into packets and reports each one through onWriteSuccess.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      boolean split, BleWriteCallback callback) {
        BleBluetooth bluetooth = connected.get(bleDevice.getMac());
        if (bluetooth == null) {
            handler.post(() -> callback.onWriteFailure(new BleException("This device not connect!")));
        } else {
            bluetooth.write(serviceUuid, characteristicUuid, data, callback);
        }
    }
}
