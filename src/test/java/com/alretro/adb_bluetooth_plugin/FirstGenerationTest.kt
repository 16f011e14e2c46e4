/*
 * Connects a first-generation module before each test and checks its jobs through channel calls:
 * the status inquiry, vehicle commands, failure after a mismatched key, and refusal of
 * second-generation jobs. Replies carry JSON text in their message, which message() cuts out and
 * parses.
 */
package com.alretro.adb_bluetooth_plugin

import host.FlutterHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vehiclemodule.VehicleModule

/** The vehicle jobs of the first generation (type "1"), through AdbBleDeviceV1. */
@RunWith(RobolectricTestRunner::class)
class FirstGenerationTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created per test instance, so the plug-ins are attached anew for each test.
     */
    private val host = FlutterHost(app)

    @Before
    fun connect() {
        VehicleModule(app, MAC, "0123456789abcdef", 1).switchOn()
        // Unlike ConnectionTest, no bluetoothName is sent, and the uuid is 54 characters long.
        assertEquals("success {status=0, message=ok}", host.call("initBluetooth",
            mapOf("bluetoothMac" to MAC, "bluetoothKey" to "0123456789abcdef", "uuid" to "u".repeat(54), "type" to "1")))
    }

    @After
    fun tearDown() {
        host.call("clearBLE")
    }

    /**
     * A reply such as "success {status=0, message={...}}" loses everything up to "message=" and
     * the outer map's closing brace. This only works while message is the last entry of the reply
     * map.
     */
    private fun message(reply: String) = JSONObject(reply.substringAfter("message=").dropLast(1))

    @Test
    fun initBluetoothReportsConnected() {
        // The events from connect() are still in the list, because nothing has cleared them.
        assertEquals(listOf("SCAN", "CONNECTING", "CONNECTED"), host.events.map { it["message"] })
    }

    @Test
    fun inquireFromTboxAnswersAndSendsTheStatusAsEvent() {
        host.events.clear()
        val reply = host.call("inquireFromTbox")
        assertEquals("success", message(reply).getString("result"))
        assertEquals("inquireFromTbox", host.events.single()["type"])
        // single() needs exactly one event, and its message must equal the reply's JSON text.
        assertEquals(reply.substringAfter("message=").dropLast(1), host.events.single()["message"])
    }

    @Test
    fun bluetoothCommandReturnsTheModuleResult() {
        // the answer echoes the command byte sent: the boot lock (16) goes out as 0x16
        for ((commandId, sent) in listOf(1 to 1, 2 to 2, 3 to 3, 4 to 4, 16 to 0x16)) {
            val result = message(host.call("bluetoothCommand", mapOf("commandId" to commandId, "commandParameter" to 1)))
            // 0x16 is 22, so commandId 16 comes back as command 22. The other ids come back
            // unchanged.
            assertEquals(listOf(sent, 1), listOf(result.getInt("command"), result.getInt("commandParameter")))
        }
    }

    @Test
    fun jobsFailUntilTheModuleAgreesOnSessionKeys() {
        // with a wrong key the first packet goes out (CONNECTED) and the module never answers it
        host.call("initBluetooth", mapOf("bluetoothMac" to MAC, "bluetoothKey" to "another-key-0000", "uuid" to "u".repeat(54), "type" to "1"))
        // A later command and a later inquiry both fail with 8 ERROR.
        assertEquals("error 8 ERROR", host.call("bluetoothCommand", mapOf("commandId" to 1, "commandParameter" to 1)))
        assertEquals("error 8 ERROR", host.call("inquireFromTbox"))
    }

    @Test
    fun secondGenerationJobsAreInvalidActions() {
        for (job in listOf("bluetoothSeetingQuery", "autoSeeting", "autosensing", "usershare", "unshare")) {
            // On a type "1" connection, each of these jobs fails with 6, the same code as an
            // unknown method.
            assertEquals("error 6 INVALID_ACTION", host.call(job, mapOf("commandId" to 1, "commandParameter" to 1, "uuid" to "friend")))
        }
    }

    companion object {
        const val MAC = "C0:FF:EE:00:00:11"
    }
}
