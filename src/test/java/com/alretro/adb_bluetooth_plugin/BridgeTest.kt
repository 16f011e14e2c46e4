/*
 * Calls PluginBridge.dispatch directly, with no Flutter host, on Robolectric's shadowed system
 * services. setUp declares BLE support and initialises the bridge. Each test then switches the
 * shadowed adapter or GPS provider and checks the status or error code passed back.
 */
package com.alretro.adb_bluetooth_plugin

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.alretro.adb_bluetooth_plugin.bridge.DataWrapper
import com.alretro.adb_bluetooth_plugin.bridge.PluginBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private lateinit var app: Application
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh bridge.
     */
    private val bridge = PluginBridge()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        bridge.init(app)
    }

    private fun bluetooth(on: Boolean) {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Sets only the shadow's state and sends no state-change broadcast, which is enough for
        // calls that read the adapter directly.
        shadowOf(adapter).setState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
    }

    private fun location(on: Boolean) {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    }

    private fun isBluetoothEnable(): Any? {
        var reply: Any? = null
        // One variable collects either the success status or the failure code, so a single
        // assertion covers both paths.
        bridge.dispatch("isBluetoothEnable", DataWrapper(HashMap()), { reply = it["status"] }, { code, _ -> reply = code })
        return reply
    }

    @Test
    fun isBluetoothEnableReportsAdapterAndLocation() {
        bluetooth(false)
        // With the adapter off, the status is "2".
        assertEquals("2", isBluetoothEnable())
        bluetooth(true)
        location(true)
        assertEquals("1", isBluetoothEnable())
        location(false)
        // Adapter on but location off gives "3".
        assertEquals("3", isBluetoothEnable())
    }

    @Test
    fun unknownMethodIsAnInvalidAction() {
        var reply: String? = null
        bridge.dispatch("noSuchMethod", DataWrapper(HashMap()), { reply = "success" }, { code, _ -> reply = code })
        // An unknown method name goes to the failure callback with code "6".
        assertEquals("6", reply)
    }

    @Test
    fun phoneWithoutBleFailsEveryCall() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        var code: String? = null
        // BLE support is switched off after init and the call still fails with "11", so the check
        // runs on every dispatch. dispatch returns false here.
        assertFalse(bridge.dispatch("isBluetoothEnable", DataWrapper(HashMap()), { }, { c, _ -> code = c }))
        assertEquals("11", code)
    }
}
