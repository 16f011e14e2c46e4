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
import com.alretro.adb_bluetooth_plugin.adbUtils.EncryptUtils
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.example.btInteraction.AESUtils
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class VehicleModule(private val app: Application, val mac: String, private val key: String, private val generation: Int) {

    private val handler = Handler(Looper.getMainLooper())
    private val tag = byteArrayOf(0x26, 0x26)
    private val hmacKey = if (generation == 3) "HMAC_KEY_PLACEHOLDER" else PHONE_HMAC_KEY

    // What commands and settings change, and queries report.
    private var locked = true
    private var powered = false
    private var autoPower = 0
    private var autoLock = 0
    private var autoInduction = 0
    private val shared = mutableSetOf<String>()

    // First generation: the session of the last handshake, whether the phone proved it, and the
    // counter that is the IV of each 0x03 frame sent.
    private var sessionKeys: Map<String, ByteArray> = emptyMap()
    private var rndBike = ByteArray(0)
    private var checked = false
    private var counter = 0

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

    private fun answer(frame: ByteArray): ByteArray? =
        if (generation == 1) answerFirstGeneration(frame) else answerSecondGeneration(frame)

    // First generation: 2525 headers; [4] is 0x01 for the handshake (first packet, then the
    // phone's check) and 0x03 for application data.
    private fun answerFirstGeneration(frame: ByteArray): ByteArray? = when {
        frame[4].toInt() == 1 && frame[5].toInt() == 1 -> handshake(frame.copyOfRange(12, frame.size))
        frame[4].toInt() == 1 -> {
            val proof = AESUtils.decrypt(frame.copyOfRange(12, frame.size), sessionKeys["WriteKeyPhone"], sessionKeys["IVPhone"])
            checked = proof.contentEquals(rndBike.copyOf(16))
            null
        }
        checked && frame[4].toInt() == 3 -> applicationFirstGeneration(frame)
        else -> null
    }

    // The first packet: the phone's id, then its random, encrypted with the Bluetooth key and
    // followed by its SHA-256. With the wrong key the hash does not match and nothing is answered.
    private fun handshake(business: ByteArray): ByteArray? {
        val at = 3 + a_2.c(business.copyOfRange(1, 3))
        val iv = business.copyOfRange(at + 1, at + 1 + business[at])
        val keyWithHash = runCatching { AESUtils.decrypt(business.copyOfRange(at + 1 + iv.size, business.size), key16(), iv) }
            .getOrNull() ?: return null
        val rndPhone = keyWithHash.copyOf(keyWithHash.size - 32)
        if (!AESUtils.getSHA256(rndPhone).contentEquals(keyWithHash.copyOfRange(rndPhone.size, keyWithHash.size))) return null
        rndBike = a_2.a(32)
        sessionKeys = EncryptUtils.prf(key.toByteArray(), rndPhone, rndBike)!!
        checked = false
        counter = 0
        val random = a_2.a(16)
        val first = a_2.a(byteArrayOf(16), random, AESUtils.encrypt(rndBike, key16(), random))
        val second = AESUtils.encrypt(rndBike.copyOf(16), sessionKeys["WriteKeyBike"], sessionKeys["IVBike"])
        val body = a_2.a(ByteArray(10).also { it[0] = 1 }, Utils.short2byte(first.size.toShort()), first, ByteArray(2),
            Utils.short2byte((second.size + 32).toShort()), second, AESUtils.sha256_HMAC(second, sessionKeys["HMACKeyPhone"]))
        return a_2.a(a_2.a(tag, 1, 0, 1, 1, 1, body.size.toShort()), body)
    }

    private fun key16() = Utils.subByteArray(key.toByteArray(), 0, 16)

    // A command or a status query: the sequence block (the IV), the encrypted data, then the HMAC
    // of all before it with the phone's HMAC key. The answer is a 0x03 frame of the same shape.
    private fun applicationFirstGeneration(frame: ByteArray): ByteArray? {
        val signed = frame.copyOfRange(0, frame.size - 32)
        if (!AESUtils.sha256_HMAC(signed, sessionKeys["HMACKeyPhone"]).contentEquals(frame.copyOfRange(signed.size, frame.size))) return null
        val plain = AESUtils.decrypt(signed.copyOfRange(25, signed.size), sessionKeys["WriteKeyPhone"], signed.copyOfRange(9, 25))
        val query = frame[5] == b_2.b
        val at = if (query) 0 else 5
        val data = ByteArray(if (query) 27 else 23)
        data[0] = b_2.d
        data[1] = b_2.k
        data[2] = if (query) 3 else 1
        plain.copyInto(data, 14, at, at + 6)
        data[20] = plain[at + 8]
        if (query) {
            byteArrayOf(2, 1, result(locked), 2, result(powered)).copyInto(data, 22)
            data[3] = 1
        } else {
            data[22] = plain[at + 9]
            data[3] = result(command(data[20].toInt(), data[22].toInt()))
        }
        val iv = a_2.b(counter++)
        val body = a_2.a(iv, AESUtils.encrypt(data, sessionKeys["WriteKeyBike"], iv))
        val header = a_2.a(tag, 1, 0, 3, data[2], 1, (body.size + 32).toShort())
        return a_2.a(header, body, AESUtils.sha256_HMAC(a_2.a(header, body), sessionKeys["HMACKeyPhone"]))
    }

    // A control command: lock (2) and power (3) take their parameter, find, seat and boot just happen.
    private fun command(command: Int, parameter: Int): Boolean {
        if (command == 2) locked = parameter == 1
        if (command == 3) powered = parameter == 1
        return command in listOf(1, 2, 3, 4, 0x16)
    }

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
            1 -> command(command, parameter[0].toInt())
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
