/*
 * Runs the plug-in end to end through FlutterHost against two VehicleModule instances, generations
 * 2 and 3, with different addresses and the same key. Tests act only through channel calls. They
 * then check the reply strings, the bleStatus events in host.events and the actions of started
 * activities. tearDown sends clearBLE after every test.
 */
package com.alretro.adb_bluetooth_plugin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.alretro.adb_bluetooth_plugin.manager.AdbBleManager
import host.FlutterHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vehiclemodule.VehicleModule

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    /**
     * Created per test instance, so each test works with the application of its own run.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private lateinit var host: FlutterHost

    @Before
    fun setUp() {
        host = FlutterHost(app)
        VehicleModule(app, MAC2, KEY, 2).switchOn()
        VehicleModule(app, MAC3, KEY, 3).switchOn()
    }

    @After
    fun tearDown() {
        host.call("clearBLE")
    }

    /**
     * The key defaults to KEY, the one both modules are switched on with. type is sent as a
     * string.
     */
    private fun init(mac: String, type: String, key: String = KEY) = host.call("initBluetooth",
        mapOf("bluetoothName" to "bike", "bluetoothMac" to mac, "bluetoothKey" to key, "uuid" to "user-1", "type" to type))

    /**
     * Reads the "message" of each event and then clears the list, so the next call sees only new
     * events.
     */
    private fun statuses() = host.events.map { it["message"] }.also { host.events.clear() }

    @Test
    fun initBluetoothConnectsSecondAndThirdGeneration() {
        assertEquals("success {status=0, message=ok}", init(MAC2, "2"))
        // A successful connection emits exactly these three statuses, in this order.
        assertEquals(listOf("SCAN", "CONNECTING", "CONNECTED"), statuses())
        host.call("clearBLE")
        // Clears the DISCONNECT event from clearBLE so the second connect's list starts empty.
        host.events.clear()
        assertEquals("success {status=0, message=ok}", init(MAC3, "3"))
        assertEquals(listOf("SCAN", "CONNECTING", "CONNECTED"), statuses())
    }

    @Test
    fun initBluetoothRefusesMissingFieldsUnknownModuleAndWrongKey() {
        assertEquals("error 7 JSON_EXCEPTION", host.call("initBluetooth", mapOf("type" to "2")))
        // An empty type is refused like a missing address, with 7.
        assertEquals("error 7 JSON_EXCEPTION", host.call("initBluetooth", mapOf("bluetoothMac" to MAC2, "type" to "")))
        // An address that no module uses fails with 10 after the scan fails. The events show SCAN
        // then SCAN_FAILED, with no CONNECTING.
        assertEquals("error 10 BLUETOOTH_DISCONNECT", init("C0:FF:EE:00:00:99", "2"))
        assertEquals(listOf("SCAN", "SCAN_FAILED"), statuses())
        // For both generations a mismatched key also ends in 10, the same code as an unknown
        // module.
        assertEquals("error 10 BLUETOOTH_DISCONNECT", init(MAC2, "2", key = "another-key"))
        assertEquals("error 10 BLUETOOTH_DISCONNECT", init(MAC3, "3", key = "another-key"))
    }

    @Test
    fun connectionStateReachesIsBluetoothEnableAndBluetoothstate() {
        // Before any connection, bluetoothstate still succeeds with "ok".
        assertEquals("success {status=0, message=ok}", host.call("bluetoothstate"))
        init(MAC2, "2")
        // A connected device turns the status to 0, where adapter on alone gives 1.
        assertTrue(host.call("isBluetoothEnable").startsWith("success {status=0,"))
        assertEquals("success {status=0, message=蓝牙设备连接成功}", host.call("bluetoothstate"))
        host.bluetooth(false)
        // host.bluetooth(false) broadcasts the change, and bluetoothstate then fails with 9.
        assertEquals("error 9 BLUETOOTH_DISABLE", host.call("bluetoothstate"))
    }

    @Test
    fun initBluetoothWhileConnectedConnectsTheDeviceAskedFor() {
        init(MAC2, "2")
        host.events.clear()
        assertEquals("success {status=0, message=ok}", init(MAC3, "3"))
        // Asking for another device while connected first disconnects the current one, then scans
        // and connects again.
        assertEquals(listOf("DISCONNECT", "SCAN", "CONNECTING", "CONNECTED"), statuses())
        // Repeating the request for the device already connected still succeeds.
        assertEquals("success {status=0, message=ok}", init(MAC3, "3"))
    }

    @Test
    fun bondedDeviceIsUnpairedAndOpenedDirectlyWhenConnected() {
        val device = adapter.getRemoteDevice(MAC2)
        // Makes the module appear bonded on the shadowed adapter.
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(device).setCreatedBond(true)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        init(MAC2, "2")
        host.call("clearBluetooth", mapOf("action" to "unpair"))
        // The unpair action removes the bond.
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        // connected already: each start opens a GATT client of its own and closes the one before
        shadowOf(device).setConnected(true)
        assertEquals("success {status=0, message=ok}", init(MAC2, "2"))
        // Reads the private field mBluetoothGatt of AdbBleManager.instance through reflection, so
        // renaming that field breaks this test.
        val gatt = AdbBleManager::class.java.getDeclaredField("mBluetoothGatt").apply { isAccessible = true }
        val first = gatt.get(AdbBleManager.instance) as BluetoothGatt
        assertEquals("success {status=0, message=ok}", init(MAC2, "2"))
        // The second connect closed the first GATT client.
        assertTrue(shadowOf(first).isClosed)
    }

    @Test
    fun clearingDisconnectsAndAllowsAnotherConnection() {
        // Tries three ways to clear: unpair, any other action, and clearBLE without arguments.
        // Each one must emit DISCONNECT first and leave the status at 1, adapter on but not
        // connected.
        for (clear in listOf(mapOf("action" to "unpair"), mapOf("action" to "other"), null)) {
            init(MAC2, "2")
            host.events.clear()
            val method = if (clear == null) "clearBLE" else "clearBluetooth"
            assertEquals("success {status=0, message=ok}", host.call(method, clear))
            assertEquals("DISCONNECT", statuses().first())
            assertTrue(host.call("isBluetoothEnable").startsWith("success {status=1,"))
        }
    }

    @Test
    fun bluetoothSwitchedOffAndOnWhileConnected() {
        init(MAC2, "2")
        host.events.clear()
        host.bluetooth(false)
        // Compared as a set because BLUETOOTH_OFF may be emitted more than once.
        assertEquals(setOf("BLUETOOTH_OFF"), statuses().toSet())
        host.bluetooth(true)
        // Turning the adapter back on does not reconnect and reports a single CONNECT_FAILED.
        assertEquals(listOf("CONNECT_FAILED"), statuses())
    }

    @Test
    fun openBluetoothSettingOpensLocationSettingsWhileLocationIsOff() {
        host.location(false)
        host.call("openBluetoothSetting")
        host.location(true)
        host.call("openBluetoothSetting")
        // Location off opens the location settings, and location on opens the Bluetooth settings,
        // in call order.
        assertEquals(listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS), host.activities)
    }

    @Test
    fun mapPluginAnswersPlatformVersionOnly() {
        // This channel answers getPlatformVersion with the Android release and returns
        // notImplemented for every other method.
        assertEquals("success Android ${Build.VERSION.RELEASE}", host.call("getPlatformVersion", channel = "aima_apple_map_plugin"))
        assertEquals("notImplemented", host.call("getMapType", channel = "aima_apple_map_plugin"))
    }

    companion object {
        const val MAC2 = "C0:FF:EE:00:00:02"
        const val MAC3 = "C0:FF:EE:00:00:03"
        /**
         * Sixteen characters, and every module and init call in this class uses it unless a test
         * passes another key.
         */
        const val KEY = "0123456789abcdef"
    }
}
