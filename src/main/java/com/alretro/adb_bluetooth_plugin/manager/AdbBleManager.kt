/*
 * Manages one BLE link to a device chosen by MAC address, through a single shared instance. init
 * configures the BLE library and listens for adapter state. initBle then either connects straight
 * to a bonded device whose link is already up, or scans for that MAC and connects to the match.
 * After connecting, the GATT services are searched for the notify and write characteristics,
 * indication is enabled and MTU setup runs on its own thread; incoming bytes and all later
 * commands go to a device object picked by initType. Every status change passes through
 * uploadBleStatus, which sets isConnected, settles the pending initBle callbacks and forwards a
 * map to the status listener.
 */
package com.alretro.adb_bluetooth_plugin.manager

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.bridge.CallbackHelper
import com.alretro.adb_bluetooth_plugin.bridge.ErrorStatus
import com.alretro.adb_bluetooth_plugin.device.AdbBleDeviceV1
import com.alretro.adb_bluetooth_plugin.device.AdbBleDeviceV2
import com.alretro.adb_bluetooth_plugin.device.AdbBleDeviceV3Bind
import com.alretro.adb_bluetooth_plugin.device.IAdbBleDevice
import com.clj.fastble.BleManager
import com.clj.fastble.bluetooth.BleBluetooth
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleIndicateCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.example.btInteraction.AdbBle
import java.lang.reflect.InvocationTargetException

class AdbBleManager internal constructor() :IAdbBleManager {
    companion object {
        /**
         * The single instance is built on first access, under a lock, by
         * AdbBleManagerInstanceFactory. The device objects created on connect are handed this same
         * instance.
         */
        val instance: AdbBleManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED, AdbBleManagerInstanceFactory)
    }

    override var application: Application? = null
    val TAG = "AdbBleManager"
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var remoteDevice: BluetoothDevice? = null

    /**
     * Derived from the write characteristic found by getUUID, and assignments are ignored. Before
     * that characteristic is found, the safe call yields null and toString turns it into the text
     * "null".
     */
    override var writeServiceUUid:String
        get() {
        return mBluetoothGattCharacteristic_write?.service?.uuid.toString()
    }

        set(value) {
    }

    /**
     * Same rule as writeServiceUUid, but for the characteristic's own UUID.
     */
    override var writeUUid:String
        get() {
        return mBluetoothGattCharacteristic_write?.uuid.toString()
    }
        set(value) {
    }


    /**
     * Chooses the device implementation on connect: "2" and "3" pick their own classes, and any
     * other value, null included, falls back to V1. A null value also stops the scan path from
     * connecting.
     */
    private var initType: String? = null//1:走老的   2：走新的

    /**
     * Set only by uploadBleStatus, and true exactly while the last reported status is CONNECTED.
     * initBle reads it to decide whether to tear down first and whether to scan at the end.
     */
    var isConnected: Boolean = false
    /**
     * Keeps a second scan from starting: scanConnectMode posts a scan only while this is false,
     * then sets it. It is cleared by onDestroy, by a DISCONNECT or SCAN_FAILED report, and when
     * initBle is given a different MAC.
     */
    var isBluetooth: Boolean = false

    val isBLeConnected:Boolean get() {
        return isConnected
    }

    /**
     * Set on connect success and cleared at each scan start; onDestroy and getUUID disconnect
     * through it.
     */
    internal var mbleDevice: BleDevice? = null

    private var mBluetoothGatt: BluetoothGatt? = null

    private var mBluetoothGattCharacteristic_write: BluetoothGattCharacteristic? = null
    private var mBluetoothGattCharacteristic_notify: BluetoothGattCharacteristic? = null

    internal var adbBleDevice: IAdbBleDevice? = null

    private var tBoxMac:String? = null

    private var bleName: String? = null
    private var keyBluetooth: String? = null
    private var userId: String? = null
    /**
     * Receives every status map and every indicated-data map; while it is null those updates are
     * dropped.
     */
    private var bleStatusListener:((Map<String, Any?>) -> Unit)? = null
    private var disconnectStatus = 0
    /**
     * Built on first use by AdbBleManagerAdbBleFactory and shared by every device object this
     * manager creates.
     */
    private val adbBle: AdbBle by lazy(AdbBleManagerAdbBleFactory)

    fun setBleStatusListener(listener: (Map<String, Any?>) -> Unit) {
        bleStatusListener = listener
    }

    /**
     * Created with the looper of the thread that constructs the manager, so that thread must have
     * one. The direct-connect runnable is posted here.
     */
    var handler = Handler()
    val scanRunable: Runnable = object: Runnable{
        override fun run() {
            Utils.log("initBluetooth","scanRunable mac is $tBoxMac")
            // The rule limits the scan to tBoxMac and disables auto-connect. The scan stops after
            // 10000 ms, after which onScanFinished runs.
            val scanRuleConfig = BleScanRuleConfig.Builder()
                .setDeviceMac(tBoxMac)
                .setAutoConnect(false)
                .setScanTimeOut(10000)
                .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)
            bleScan()
        }
    }

    /**
     * Connects directly through a new BleBluetooth, bypassing the BleManager scan, after closing the
     * GATT client of an earlier connection. It also records remoteDevice, which unpairing relies on.
     */
    var runnable: Runnable = Runnable {
        mBluetoothGatt?.close()
        remoteDevice = bluetoothAdapter?.getRemoteDevice(tBoxMac)
        val bleDevice = BleDevice(remoteDevice)
        val btBluetooth = BleBluetooth(bleDevice)
        // Results arrive in bleGattCallback, which, unlike the scan path's callback, also tears
        // everything down on disconnect.
        btBluetooth.connect(bleDevice, false,bleGattCallback)
    }


    var bleGattCallback: BleGattCallback = object : BleGattCallback() {

        override fun onStartConnect() {
            Utils.log(TAG, "onStartConnect: 开始连接")
            uploadBleStatus(BleStatus.CONNECTING)
        }

        override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
            Utils.log(TAG, "onConnectFail: 连接失败$exception")
            uploadBleStatus(BleStatus.CONNECT_FAILED)
        }

        override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
            Utils.log(TAG, "onConnectSuccess: 连接成功")
            mbleDevice = bleDevice
            mBluetoothGatt = gatt

            // Picks the protocol object by initType. For example, "3" builds a V3Bind that wraps a
            // V2 made from the same values, "2" builds a plain V2, and anything else builds V1. It
            // must exist before getUUID enables indication, because incoming data is forwarded to
            // it.
            adbBleDevice = when (initType) {
                "2" -> {
                    AdbBleDeviceV2(instance, adbBle, bleDevice, keyBluetooth, userId, initType)
                }

                "3" -> {
                    AdbBleDeviceV3Bind(
                        AdbBleDeviceV2(instance, adbBle, bleDevice, keyBluetooth, userId, initType),
                        instance, adbBle, bleDevice, keyBluetooth, userId, initType
                    )
                }

                else -> {
                    AdbBleDeviceV1(instance, adbBle, bleDevice, keyBluetooth, userId, initType)
                }
            }

            getUUID()

        }

        override fun onDisConnected(
            isActiveDisConnected: Boolean,
            device: BleDevice,
            gatt: BluetoothGatt,
            status: Int
        ) {
            // onDestroy closes the GATT client and clears isBluetooth, so a later initBle can scan
            // again.
            onDestroy("蓝牙已断开")
            Utils.log(TAG, "onDisConnected: 断开连接$status")

            uploadBleStatus(BleStatus.DISCONNECT)
        }

    }


    /**
     * Pending result callbacks of initBle. Each path that settles them nulls both, so later status
     * reports cannot call them again.
     */
    var initFailed: ((String, String) -> Unit)? = null
    var initSuccess: ((Any) -> Unit)? = null

    fun init(application: Application) {
        this.application = application
        // Library settings for all later connections: one reconnect attempt after 3000 ms, and
        // 5000 ms limits for connecting and for each GATT operation.
        BleManager.getInstance()
            .enableLog(false)
            .setReConnectCount(1, 3000)
            .setConnectOverTime(5000).operateTimeout = 5000

        val mFilter = IntentFilter()
        //开启关闭动作
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        mFilter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF")
        mFilter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON")
        // The receiver reads only EXTRA_STATE, so the ACL actions reach it but fall into its empty
        // branch.
        application.registerReceiver(mStatusReceive, mFilter)
    }



    /**
     * Starts a connection to mac and holds success and failed until the attempt ends. type becomes
     * initType, and key and uuid are passed on to the device object.
     */
    fun initBle(name:String,mac:String,key:String,uuid:String,type:String,success:(Any)->Unit,failed:(String,String)->Unit) {
        // A new MAC clears isBluetooth, so scanConnectMode will not skip the scan for it.
        if (mbleDevice != null){
            if (mbleDevice?.mac != mac){
                isBluetooth = false
            }
        }
        // A connection still up is ended first, so that the device asked for is connected and
        // answered.
        if (isConnected) onDestroy("重新连接")
        initSuccess = success
        initFailed = failed

        bleName = name
        initType = type
        this.tBoxMac = mac
        keyBluetooth = key
        userId = uuid

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        //获取已配对的设备
        val devices = bluetoothAdapter?.bondedDevices
        // Only a bonded device whose address equals tBoxMac is examined. For example, a bonded
        // device with its link up leads to a direct connect through runnable, and a bonded device
        // with the link down goes to scan. A device that is not bonded reaches the check at the
        // end.
        if (null == devices || (devices.isEmpty())) {
        } else {
            for (device in devices) {
                if (device.address==tBoxMac){
                    try {
                        // isConnected is a hidden BluetoothDevice method reached through
                        // reflection. If it is missing or throws, the error is printed, the loop
                        // goes on and the flow ends at the check below.
                        val isConnect = BluetoothDevice::class.java.getDeclaredMethod("isConnected")
                        isConnect.setAccessible(true)
                        val connected = isConnect.invoke(device) as Boolean
                        Utils.log("123", "isConnected：$connected")
                        if (connected){
                            Utils.log("============", device.address)
                            if (device.address==tBoxMac){
                                // Posted rather than run inline, so the connect starts on the
                                // handler's thread.
                                handler.post(runnable)
                                return
                            }
                        }else{
                            scanConnectMode()
                            return
                        }

                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    }
                }
            }
        }


        // Reached when no bonded device matched or reflection failed; an existing CONNECTED state
        // skips the scan.
        if (!isConnected){
            scanConnectMode()
        }
    }

    private fun scanConnectMode() {
        Utils.log("initBluetooth","scanConnectMode mac is $tBoxMac")
        // Posts on a fresh Handler bound to the calling thread's looper; scanRunable then sets the
        // scan rule and calls bleScan.
        if (!isBluetooth) {
            Handler().post(scanRunable)
        }
        isBluetooth = true
    }


    //当前为扫描模式
    private fun bleScan() {
        Utils.log(TAG,"bleScan start mac is $tBoxMac")
        // References from the last link are dropped, so nothing stale is used before the new link
        // is set up.
        mBluetoothGatt = null
        mbleDevice = null
        mBluetoothGattCharacteristic_notify = null
        mBluetoothGattCharacteristic_write = null


        uploadBleStatus(BleStatus.SCAN)
        var isFindDevice = false
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Utils.log("onScanStarted", "success is $success")
                if (!success) {
                    uploadBleStatus(BleStatus.SCAN_FAILED)
                }
            }

            override fun onLeScan(bleDevice: BleDevice) {
                super.onLeScan(bleDevice)
                Utils.log("bleDevice onLeScan",bleDevice.name + "   " + bleDevice.mac)
            }

            // Any result, matching or not, marks a device as found, so onScanFinished will not
            // report another failure.
            override fun onScanning(bleDevice: BleDevice) {
                Utils.log(TAG,"onScanning get the ble device $bleDevice")
                isFindDevice = true
                if (bleDevice.mac == tBoxMac) {
                    BleManager.getInstance().cancelScan()
                    // Without initType the scan still stops, but no connection is made.
                    if (initType != null) {
                        connectBle(bleDevice)
                    }

                    Utils.log("bleDevice onScanning",bleDevice.name + "   " + bleDevice.mac)
                } else {
                    Utils.log(
                        "bleDevice onScanning",
                        bleDevice.name + "   " + bleDevice.mac + " but the mac is change to $tBoxMac"
                    )
                    uploadBleStatus(BleStatus.SCAN_FAILED)
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if (!isFindDevice) {
                    uploadBleStatus(BleStatus.SCAN_FAILED)
                    Utils.log(TAG,"onScanFinished list is $scanResultList")
                }
            }

        })
    }

    /**
     * Connects through BleManager on the scan path. Its success handling matches bleGattCallback,
     * but it also records remoteDevice for unpairing. On disconnect it only reports DISCONNECT and
     * does not call onDestroy.
     */
    private fun connectBle(bleDevice: BleDevice) {
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                Utils.log(TAG, "onStartConnect: 开始连接")
                uploadBleStatus(BleStatus.CONNECTING)
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Utils.log(TAG, "onConnectFail: 连接失败$exception")
                uploadBleStatus(BleStatus.CONNECT_FAILED)
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Utils.log(TAG, "onConnectSuccess: 连接成功")
                mbleDevice = bleDevice
                remoteDevice = bleDevice.device
                mBluetoothGatt = gatt

                adbBleDevice = when (initType) {
                    "2" -> {
                        AdbBleDeviceV2(instance, adbBle, bleDevice, keyBluetooth, userId, initType)
                    }

                    "3" -> {
                        AdbBleDeviceV3Bind(
                            AdbBleDeviceV2(instance, adbBle, bleDevice, keyBluetooth, userId, initType),
                            instance, adbBle, bleDevice, keyBluetooth, userId, initType
                        )
                    }

                    else -> {
                        AdbBleDeviceV1(instance, adbBle, bleDevice, keyBluetooth, userId, initType)
                    }
                }

                getUUID()

            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Utils.log(TAG, "onDisConnected: 断开连接$status")

                uploadBleStatus(BleStatus.DISCONNECT)
            }

        })

    }

    /**
     * Collects the characteristics of every service on the connected GATT and picks the notify and
     * write ones. A link with no services or no characteristics is disconnected, and the method
     * stops there.
     */
    private fun getUUID() {
        try {
            val gattServices = mBluetoothGatt?.services
            if (gattServices == null || gattServices.isEmpty()) {
                Utils.log(TAG, "getUUID: 该蓝牙无可用的服务")
                BleManager.getInstance().disconnect(mbleDevice)
                return
            } else {
                val list = ArrayList<BluetoothGattCharacteristic>()
                for (service in gattServices) {
                    val list1 = service.characteristics
                    if (!list1.isEmpty()) {
                        list.addAll(list1)
                    }
                }
                if (list.isEmpty()) {
                    Utils.log(TAG, "getUUID: 该蓝牙无可用的特征UUID")
                    BleManager.getInstance().disconnect(mbleDevice)
                    return
                } else {
                    //初始化
                    for (characteristic in list) {
                        // The first characteristic whose UUID text contains "adb1" becomes the
                        // notify one, and the first containing "adb2" becomes the write one. If
                        // none matches, the field stays null and setIndicate passes the text
                        // "null".
                        if (characteristic.uuid.toString().contains("adb1")) {
                            mBluetoothGattCharacteristic_notify = characteristic
                            break
                        }
                    }
                    for (characteristic in list) {
                        if (characteristic.uuid.toString().contains("adb2")) {
                            mBluetoothGattCharacteristic_write = characteristic
                            break
                        }
                    }


                    //连接成功后开始打开通知
                    setIndicate()

                }
            }
        } catch (e: Exception) {
            // Failure is reported once: both callbacks are cleared, then DISCONNECT is reported
            // with nothing left to call.
            if (initFailed != null) {
                CallbackHelper.invokeFailed(initFailed!!,ErrorStatus.ERROR)
                initFailed = null
                initSuccess = null
            }
            uploadBleStatus(BleStatus.DISCONNECT)
            Utils.log(TAG, "getUUID: 获取UUID异常" + e.message)
        }

    }


    /**
     * Does nothing when no device is recorded.
     */
    private fun setIndicate() {
        if (mbleDevice != null)
            indicate_Bluetooth(
                mbleDevice!!,
                mBluetoothGattCharacteristic_notify?.service?.uuid.toString(),
                mBluetoothGattCharacteristic_notify?.uuid.toString()
            )
    }

    private fun indicate_Bluetooth(
        bleDevice: BleDevice,
        uuid_service: String,
        uuid_characteristic_indicate: String
    ) {
        try {
            BleManager.getInstance()
                .indicate(
                    bleDevice,
                    uuid_service,
                    uuid_characteristic_indicate,
                    object : BleIndicateCallback() {
                        // MTU setup starts only after indication is on, so it comes last in the
                        // chain that begins in getUUID.
                        override fun onIndicateSuccess() {
                            Utils.log(TAG, "onIndicateSuccess: 打开通知操作成功")
                            //设置线程
                            setMtu()
                        }

                        // Fails the pending initBle, then tears the link down.
                        override fun onIndicateFailure(exception: BleException) {
                            if (initFailed != null) {
                                CallbackHelper.invokeFailed(initFailed!!,ErrorStatus.ERROR)
                                initFailed = null
                                initSuccess = null
                            }
                            Utils.log(TAG, "onIndicateFailure: 打开通知操作失败$exception")
                            onDestroy("打开通知操作失败")
                        }

                        override fun onCharacteristicChanged(data: ByteArray) {
                            // Every indicated packet goes to the protocol object built on connect.
                            adbBleDevice?.onCharacteristicChanged(data)
                        }
                    })


        } catch (e: Exception) {
            if (initFailed != null) {
                CallbackHelper.invokeFailed(initFailed!!,ErrorStatus.ERROR)
                initFailed = null
                initSuccess = null
            }
            Utils.log(TAG, "打开通知异常: " + e.message)
            onDestroy("打开通知异常")
        }

    }

    /**
     * Tears the link down in this order: disconnect and close the GATT client, call BleManager's
     * disconnect and destroy, then report DISCONNECT, which also fails a pending initBle. The text
     * i is only logged unless it is "unpair". An exception stops the sequence and is only printed.
     */
    override fun onDestroy(i: String) {
        Utils.log(TAG, "onDestroy: $i  mBluetoothGatt $mBluetoothGatt")
        try {
            isBluetooth = false
            mBluetoothGatt?.disconnect()
            mBluetoothGatt?.close()
            mBluetoothGatt = null
            BleManager.getInstance().disconnect(mbleDevice)
            BleManager.getInstance().destroy()
            uploadBleStatus(BleStatus.DISCONNECT)
        } catch (e: Exception) {
            Utils.log(TAG, "蓝牙 destroy 出现问题了")
            e.printStackTrace()
        }

        // "unpair" removes the bond of remoteDevice, the device connected last, through reflection.
        // Any reflection error is logged and ignored.
        if (i == "unpair") {
            // Unpairing needs the adapter set by initBle and at least one bonded device; otherwise
            // nothing is unbonded.
            val remoteDevices = bluetoothAdapter?.bondedDevices ?: return
            if (remoteDevices.isNotEmpty()) {

                //通过反射调用反配对
                try {
                    val m = BluetoothDevice::class.java.getMethod("removeBond")
                    m.invoke(remoteDevice)
                } catch (e: Exception) {
                    Utils.log("9999999", "onViewClicked: " + e.message)
                }

            }
        }


    }

    private fun setMtu() {
        // Runs on a new thread rather than the caller's, and AdbBleManagerSetMtuRunnable is given
        // this manager.
        Thread(AdbBleManagerSetMtuRunnable(this)).start()
    }

    override fun uploadBleIndicateData(data:String) {
        Utils.log(TAG,"inquireFromTbox uploadBleIndicateData 蓝牙需要上报的数据  $data")
        // Data pushed by the device reaches the listener as type inquireFromTbox with status "0";
        // without a listener it is dropped.
        bleStatusListener?.let {
            val map = mapOf(
                "type" to "inquireFromTbox",
                "status" to "0",
                "message" to data
            )
            it.invoke(map)
        }
    }
    override fun uploadBleStatus(varStatus:BleStatus) {
        var status = varStatus
        // A disabled adapter overrides any status. For example, CONNECTING reported while
        // Bluetooth is off goes out as BLUETOOTH_OFF, and so it fails a pending initBle.
        if (!BleManager.getInstance().isBlueEnable) {
            status = BleStatus.BLUETOOTH_OFF
        }
        Utils.log(TAG, "uploadStatus status is $status")
        isConnected = status == BleStatus.CONNECTED


        // DISCONNECT, SCAN_FAILED and BLUETOOTH_OFF end a pending initBle with
        // BLUETOOTH_DISCONNECT, while CONNECT_FAILED, SCAN and CONNECTING leave it waiting.
        // isBluetooth stays set for BLUETOOTH_OFF.
        if (status == BleStatus.DISCONNECT || status == BleStatus.SCAN_FAILED || status == BleStatus.BLUETOOTH_OFF) {
            initFailed?.let{
                CallbackHelper.invokeFailed(it,ErrorStatus.BLUETOOTH_DISCONNECT)
                initFailed = null
                initSuccess = null
            }
            if (status != BleStatus.BLUETOOTH_OFF) {
                isBluetooth = false
            }
        }

        // CONNECTED is the only status that calls success, and it clears both callbacks even when
        // none was pending.
        if (status == BleStatus.CONNECTED){
            initSuccess?.let {
                CallbackHelper.invokeSuccess(it)
            }
            initFailed = null
            initSuccess = null
        }


        // Every status, after the override, reaches the listener as type BluetoothStatus with the
        // status code and the enum name.
        bleStatusListener?.let {
            val map = mapOf(
                "type" to "BluetoothStatus",
                "status" to status.status,
                "message" to status.name
            )
            it.invoke(map)
        }

    }


    /**
     * Each request below is forwarded to the protocol object. Before any connection has succeeded
     * that object is null, so neither callback runs.
     */
    fun command(commandId:Int,commandParameter:Int,success:(Map<String, Any?>)->Unit,failed:(String,String)->Unit) {
        Utils.log(TAG, "command adbBleDevice is $adbBleDevice")
        adbBleDevice?.command(commandId, commandParameter,success, failed)
    }

    fun inquireFromTbox(success:(Map<String, Any?>)->Unit,failed:(String,String)->Unit) {
        Utils.log(TAG, "inquireFromTbox adbBleDevice is $adbBleDevice")

        adbBleDevice?.inquireFromTbox(success,failed)
    }

    fun bluetoothSeetingQuery(success:(Map<String, Any?>)->Unit,failed:(String,String)->Unit) {
        Utils.log(TAG, "inquireFromTbox adbBleDevice is $adbBleDevice")
        adbBleDevice?.bluetoothSeetingQuery(success,failed)
    }


    fun autoSeeting(commandId:Int,commandParameter:Int,success:(Map<String, Any?>)->Unit,failed:(String,String)->Unit) {
        Utils.log(TAG, "autoSeeting adbBleDevice is $adbBleDevice")
        adbBleDevice?.autoSeeting(commandId, commandParameter,success, failed)
    }

    fun autosensing(commandId:Int, commandParameter:Int,success:(Map<String, Any?>)->Unit,failed:(String,String)->Unit) {
        Utils.log(TAG, "autosensing adbBleDevice is $adbBleDevice")
        adbBleDevice?.autosensing(commandId, commandParameter,success, failed)
    }

    fun usershare(uuid:String,success:(Map<String, Any?>)->Unit,failed:(String,String)->Unit) {
        Utils.log(TAG, "usershare adbBleDevice is $adbBleDevice")

        adbBleDevice?.usershare(uuid,success, failed)
    }

    fun unshare(uuid:String,success:(Map<String, Any?>)->Unit,failed:(String,String)->Unit) {
        Utils.log(TAG, "unshare adbBleDevice is $adbBleDevice")

        adbBleDevice?.unshare(uuid,success, failed)
    }

    var mStatusReceive: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // States are read from EXTRA_STATE with 0 as the default, a value that none of the
            // branches match.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                BluetoothAdapter.STATE_OFF//关闭
                -> {
                    // Bluetooth turning off ends the link as if it had disconnected, which fails
                    // any pending initBle.
                    onDestroy("蓝牙关闭")
                }
                BluetoothAdapter.STATE_TURNING_OFF -> Utils.log("蓝牙关闭中", "")
                BluetoothAdapter.STATE_ON -> {
                    Utils.log("蓝牙已开启", "")
                    // This only tells the listener that no link exists yet and sets isConnected to
                    // false; nothing reconnects here.
                    uploadBleStatus(BleStatus.CONNECT_FAILED)
                }

                BluetoothAdapter.STATE_TURNING_ON -> Utils.log("蓝牙开启中", "")
                else -> {}
            }
        }
    }

}
