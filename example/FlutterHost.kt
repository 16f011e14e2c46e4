/*
 * The host example: does Flutter's part and no more. It attaches both plug-ins on a channel
 * messenger, delivers method calls, runs the app's main looper until each call is answered or its
 * time-outs have passed, and keeps what the plug-ins send to Dart. The phone's own switches
 * (Bluetooth, location, BLE support) are the host's.
 */
package host

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.alretro.adb_bluetooth_plugin.AdbBluetoothPlugin
import com.alretro.aima_apple_map_plugin.AimaAppleMapPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The messenger both plug-ins register on. One handler per channel name: registering again on the
 * same channel replaces the earlier handler.
 */
class FlutterHost(private val app: Application, private val print: (String) -> Unit = {}) : BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val plugins = listOf<FlutterPlugin>(AdbBluetoothPlugin(), AimaAppleMapPlugin())
    private val binding = FlutterPlugin.FlutterPluginBinding(app, this)

    /** What reached Dart through invokeMethod, in order, and the actions of the activities started. */
    val events = mutableListOf<Map<*, *>>()
    val activities = mutableListOf<String>()

    init {
        // The phone starts with BLE, Bluetooth and location all on, so every plug-in attaches to a
        // working phone. bluetooth(true) also runs the looper, so its broadcast has been handled
        // before attach.
        ble(true)
        bluetooth(true)
        location(true)
        plugins.forEach { it.onAttachedToEngine(binding) }
    }

    fun detach() = plugins.forEach { it.onDetachedFromEngine(binding) }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        // A null handler removes the channel. After detach, call() answers "no handler on
        // <channel>".
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeMethod(channel: String, call: MethodCall) {
        // Arguments must be a map. Anything else, including null, throws here.
        events += call.arguments as Map<*, *>
        print("event  $channel.${call.method} ${call.arguments}")
    }

    /** Delivers one call and returns its reply: "success <value>", "error <code> <message>", "notImplemented" or "no reply". */
    fun call(method: String, arguments: Map<String, Any>? = null, channel: String = "adb_bluetooth_plugin"): String {
        // Only the last answer is kept: a second answer from the handler overwrites the first.
        var reply: String? = null
        val handler = handlers[channel] ?: return "no handler on $channel"
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // The handler may answer later, from the looper or from its own thread, so the looper runs
        // until a reply is set.
        runLooper { reply != null }
        print("reply  $method: ${reply ?: "no reply"}")
        // nextStartedActivity removes the intent it returns, so each call records at most one
        // activity. The intent must carry an action.
        shadowOf(app).nextStartedActivity?.let {
            activities += it.action!!
            print("activity ${it.action}")
        }
        return reply ?: "no reply"
    }

    // Runs what is due, waits for the plug-in's own threads, and moves the clock to the next task,
    // until done, nothing is left, or 30 s of the app's time have passed.
    private fun runLooper(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // Two limits. App time may move 30 s ahead. Real time spent waiting on the plug-in's
        // threads is capped at 10 s.
        val end = SystemClock.uptimeMillis() + 30_000
        val realEnd = System.currentTimeMillis() + 10_000
        while (true) {
            looper.idle()
            if (done()) return
            // While a plug-in thread is alive, wait instead of moving the clock, so that its posts
            // land before timed tasks fire.
            if (appThreadRunning() && System.currentTimeMillis() < realEnd) {
                Thread.sleep(1)
                continue
            }
            // Work posted by those threads runs before the clock moves.
            if (!looper.isIdle) continue
            val next = looper.nextScheduledTaskTime.toMillis()
            // A time of 0 means nothing is scheduled.
            if (next == 0L || next > end) return
            // Example: uptime 1000 and next task at 1500 moves the clock 500 ms.
            looper.idleFor(Duration.ofMillis(next - SystemClock.uptimeMillis()))
        }
    }

    // This counts any live non-daemon thread except this one and "main". A pool that keeps idle
    // workers holds each wait at the full 10 s.
    private fun appThreadRunning() = Thread.getAllStackTraces().keys.any {
        it !== Thread.currentThread() && !it.isDaemon && it.name != "main" && it.isAlive
    }

    fun ble(supported: Boolean) =
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported)

    // The system switches the adapter and tells the apps.
    fun bluetooth(on: Boolean) {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
        shadowOf(adapter).setState(state)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // Runs until nothing is due, so broadcast receivers have reacted before this returns.
        runLooper { false }
    }

    fun location(on: Boolean) {
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Both providers are switched, because Utils.isOPenGps accepts either one.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }
}
