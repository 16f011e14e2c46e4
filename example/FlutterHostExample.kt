/*
 * The start: runs a calls file through the host, as Flutter would.
 *
 *   mvn -q test -Dtest=FlutterHostExample -Dcalls=example/connect.txt
 *
 * One call a line: the method name, then its arguments as a JSON object, or nothing; a method of
 * the other plug-in is written "aima_apple_map_plugin/getPlatformVersion". "bluetooth on|off" and
 * "location on|off" lines switch the phone. Options: -Dmac, -Dkey, -Dgeneration (1, 2 or 3) for
 * the vehicle-module stand-in, -Dble=false for a phone without BLE.
 */
package host

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vehiclemodule.VehicleModule
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val host = FlutterHost(app) { println(it) }
        // The host has already turned BLE on, so -Dble=false has to switch it off after
        // construction.
        host.ble(System.getProperty("ble") != "false")
        VehicleModule(app, System.getProperty("mac", "C0:FF:EE:00:00:01"), System.getProperty("key", "0123456789abcdef"),
            System.getProperty("generation", "2").toInt()).switchOn()
        File(System.getProperty("calls", "example/connect.txt")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"), limit = 2)
            when {
                // Blank lines and lines starting with # are skipped.
                words[0].isEmpty() || words[0].startsWith("#") -> {}
                // Any second word other than "on" switches off.
                words[0] == "bluetooth" -> host.bluetooth(words[1] == "on")
                words[0] == "location" -> host.location(words[1] == "on")
                else -> {
                    // Only top-level keys become map entries. Nested objects stay JSONObject
                    // values.
                    val arguments = words.getOrNull(1)?.let { json -> JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it) } } }
                    val method = words[0].substringAfter('/')
                    println("call   $line")
                    // The text before '/' names the channel. Without a '/', the call goes to the
                    // Bluetooth plug-in's channel.
                    if ('/' in words[0]) host.call(method, arguments, words[0].substringBefore('/')) else host.call(method, arguments)
                }
            }
        }
    }
}
