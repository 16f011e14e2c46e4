/*
 * Stand-in for the vehicle's Bluetooth module, a device that is not rebuilt here: played through
 * Robolectric's Bluetooth shadows. It shows up in scans under its MAC, offers a service with a
 * notify characteristic ("adb1") and a write one ("adb2"), and answers each frame written to it
 * with the frame the protocol expects, computed from what was written. Bytes that no decoder of
 * the plug-in reads are left zero.
 */
package vehiclemodule

import a.a.a.a_2
import a.a.a.b_2
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.btInteraction.AESUtils
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class VehicleModule(private val app: Application, val mac: String, private val key: String, private val generation: Int) {

    private val handler = Handler(Looper.getMainLooper())
    private val tag = byteArrayOf(0x26, 0x26)
    private val hmacKey = if (generation == 3) "HMAC_KEY_PLACEHOLDER" else PHONE_HMAC_KEY

    // What commands and settings change, and queries report.
    var locked = true
    var powered = false
    private var autoPower = 0
    private var autoLock = 0
    private var autoInduction = 0
    private val shared = mutableSetOf<String>()

    /** Comes into range: scans find it, and a connection to it is answered by [attach]. */
    fun switchOn() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0))
    }

    private fun attach(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        service.addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val phone = shadow.gattCallback
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                phone.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                phone.onDescriptorWrite(gatt, descriptor, status)

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = phone.onMtuChanged(gatt, mtu, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                phone.onCharacteristicWrite(gatt, characteristic, status)
                val frame = characteristic.value.copyOf()
                handler.post { answer(frame)?.let { phone.onCharacteristicChanged(gatt, notify, it) } }
            }
        }
        handler.post { shadow.notifyConnection(mac) }
    }

    private fun answer(frame: ByteArray): ByteArray? = answerSecondGeneration(frame)

    // Second and third generation: AES-CBC with the fixed key of a 9-byte header and the body, then
    // the HMAC of its hex text; answers start 2626.
    private fun answerSecondGeneration(frame: ByteArray): ByteArray? {
        val encrypted = frame.copyOfRange(0, frame.size - 32)
        val hmac = AESUtils.sha256_HMAC_String(a_2.b(encrypted), PHONE_HMAC_KEY)
        if (!hmac.contentEquals(frame.copyOfRange(frame.size - 32, frame.size))) return null
        val plain = AESUtils.decrypt(encrypted, b_2.l, b_2.m)
        val type = plain[9]
        val body = when (type.toInt()) {
            // bind, connect: the key after the phone's id
            1, 2 -> byteArrayOf(type, result(texts(plain, 15)[1] == key))
            // share, unshare a user id
            3 -> byteArrayOf(type, result(shared.add(texts(plain, 15)[0])))
            4 -> byteArrayOf(type, result(shared.remove(texts(plain, 15)[0])))
            0x40 -> application(plain)
            else -> return null
        }
        val answer = AESUtils.encrypt(a_2.a(a_2.a(tag, 1, 0, 1, type, 0, body.size.toShort()), body), b_2.l, b_2.m)
        return a_2.a(tag, answer, AESUtils.sha256_HMAC_String(a_2.b(answer), hmacKey))
    }

    private fun result(ok: Boolean): Byte = if (ok) 1 else 0

    // The application layer: after the 0x40 header, its message type, the time at [14..19] and,
    // for commands, settings and autosensing, the counter, the command and its parameter.
    private fun application(plain: ByteArray): ByteArray {
        val type = plain[10].toInt()
        val answer = ByteArray(if (type == 5) 29 else 25)
        answer[0] = b_2.d
        answer[1] = b_2.k
        answer[2] = type.toByte()
        plain.copyInto(answer, 14, 14, 20)
        val command = if (type == 3 || type == 5) 0 else plain[22].toInt()
        val parameter = plain.copyOfRange(23.coerceAtMost(plain.size), plain.size)
        answer[20] = command.toByte()
        answer[21] = parameter.firstOrNull() ?: 0
        val ok = when (type) {
            1 -> {
                if (command == 2) locked = parameter[0].toInt() == 1
                if (command == 3) powered = parameter[0].toInt() == 1
                command in listOf(1, 2, 3, 4, 0x16)
            }
            2 -> when (command) {
                1 -> { autoPower = a_2.c(parameter); true }
                2 -> { autoLock = a_2.c(parameter); true }
                4 -> { autoInduction = parameter[0].toInt(); true }
                else -> false
            }
            3 -> {
                answer[22] = result(locked)
                answer[23] = result(powered)
                true
            }
            4 -> command in 1..5
            5 -> {
                byteArrayOf(5, (autoPower shr 8).toByte(), autoPower.toByte(), 0, autoInduction.toByte(),
                    (autoLock shr 8).toByte(), autoLock.toByte(), 0, 0).copyInto(answer, 20)
                true
            }
            else -> false
        }
        answer[3] = result(ok)
        return answer
    }

    // A type byte, then texts each led by its length.
    private fun texts(bytes: ByteArray, from: Int): List<String> {
        val texts = mutableListOf<String>()
        var i = from + 1
        while (i < bytes.size) {
            val length = bytes[i].toInt() and 0xFF
            texts += String(bytes, i + 1, length)
            i += length + 1
        }
        return texts
    }

    companion object {
        const val PHONE_HMAC_KEY = "01234567890123456789012345678912"
        val SERVICE: UUID = UUID.fromString("0000adb0-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000adb1-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000adb2-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
