/*
 * Checks the plug-in's vehicle jobs through a FlutterHost against a simulated VehicleModule, once
 * for generation 2 and once for generation 3. onEachGeneration switches a module on, connects to
 * it with initBluetooth using the same MAC and key, runs the job and ends with clearBLE. Success
 * replies are unwrapped into JSON by message, while failures are compared as whole error strings.
 */
package com.alretro.adb_bluetooth_plugin

import host.FlutterHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vehiclemodule.VehicleModule

/** The vehicle jobs of the second and third generation (type "2" and "3"), each run on both. */
@RunWith(RobolectricTestRunner::class)
class VehicleJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val host = FlutterHost(app)

    @After
    fun tearDown() {
        // Also clears the session when a job throws before onEachGeneration reaches its own
        // clearBLE.
        host.call("clearBLE")
    }

    private fun onEachGeneration(job: () -> Unit) {
        for (type in listOf("2", "3")) {
            val mac = "C0:FF:EE:00:00:0$type"
            // The module is switched on first, so its scan result and connection interceptor are
            // in place when initBluetooth runs.
            VehicleModule(app, mac, "0123456789abcdef", type.toInt()).switchOn()
            host.call("initBluetooth", mapOf("bluetoothMac" to mac, "bluetoothKey" to "0123456789abcdef", "uuid" to "user-1", "type" to type))
            job()
            host.call("clearBLE")
        }
    }

    private fun call(method: String, commandId: Int, commandParameter: Int) =
        host.call(method, mapOf("commandId" to commandId, "commandParameter" to commandParameter))

    // The message of a success reply, as JSON.
    private fun message(reply: String): JSONObject {
        assertTrue(reply, reply.startsWith("success {status=0, message={"))
        // For example, "success {status=0, message={"a":1}}" gives {"a":1}, because dropLast
        // removes the outer closing brace.
        return JSONObject(reply.substringAfter("message=").dropLast(1))
    }

    @Test
    fun bluetoothCommandReturnsModuleResultAndChangesVehicle() = onEachGeneration {
        for ((commandId, hex) in listOf(1 to "01", 2 to "02", 3 to "03", 4 to "04", 16 to "16")) {
            assertEquals(hex, message(call("bluetoothCommand", commandId, 1)).getString("commandId"))
        }
        // The loop left the vehicle locked and powered, since commands 2 and 3 were sent with
        // parameter 1; unlocking now gives lock 0 while power stays 1.
        call("bluetoothCommand", 2, 0)
        val status = message(host.call("inquireFromTbox"))
        assertEquals(0, status.getInt("carLockStatus"))
        assertEquals(1, status.getInt("carPowerStatus"))
    }

    @Test
    fun inquireFromTboxAnswersAndSendsTheStatusAsEvent() = onEachGeneration {
        host.events.clear()
        val reply = host.call("inquireFromTbox")
        assertEquals(1, message(reply).getInt("carLockStatus"))
        // There is exactly one event, and its message text equals the reply's.
        assertEquals(mapOf("type" to "inquireFromTbox", "status" to "0", "message" to reply.substringAfter("message=").dropLast(1)),
            host.events.single())
    }

    @Test
    fun autoSeetingIsReportedBySettingsQuery() = onEachGeneration {
        assertEquals("success", message(call("autoSeeting", 1, 30)).getString("result"))
        message(call("autoSeeting", 2, 600))
        message(call("autoSeeting", 4, 3))
        val settings = message(host.call("bluetoothSeetingQuery"))
        // The three settings above are expected back as autoinduction 3, autopower 30 and autolock
        // 600.
        assertEquals(listOf(3, 30, 600), listOf("autoinduction", "autopower", "autolock").map { settings.getInt(it) })
        // The module accepts no setting 3, so the call fails with error 8.
        assertEquals("error 8 ERROR", call("autoSeeting", 3, 1))
    }

    @Test
    fun autosensingEchoesEachDirection() = onEachGeneration {
        for (commandId in 1..5) {
            assertEquals(commandId, message(call("autosensing", commandId, 1)).getInt("commandId"))
        }
    }

    @Test
    fun unshareOfUnsharedUserFails() = onEachGeneration {
        assertEquals("success {status=0, message=ok}", host.call("usershare", mapOf("uuid" to "friend")))
        assertEquals("success {status=0, message=ok}", host.call("unshare", mapOf("uuid" to "friend")))
        // Friend was already removed, so this second unshare fails.
        assertEquals("error 8 ERROR", host.call("unshare", mapOf("uuid" to "friend")))
    }

    @Test
    fun vehicleJobsNeedBluetoothOnAndConnected() {
        val jobs = listOf("bluetoothCommand", "inquireFromTbox", "bluetoothSeetingQuery", "autoSeeting", "autosensing")
        // Without initBluetooth there is no connection, so each job gives error 10; once the
        // adapter is switched off, error 9 comes instead.
        for (job in jobs) assertEquals("error 10 BLUETOOTH_DISCONNECT", call(job, 1, 1))
        host.bluetooth(false)
        for (job in jobs) assertEquals("error 9 BLUETOOTH_DISABLE", call(job, 1, 1))
    }
}
