/*
 * Stand-in for the BLE peripherals, which are devices: one HUB BLE (product type 76) and ACS BLE
 * tags (type 33). They advertise to the app's scan callbacks and answer the commands written to
 * its characteristic, through Robolectric's Bluetooth shadows. For the tests and the start example.
 */
package peripherals

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class Peripheral(val address: String, val serial: String, val type: Int) {
    var tagsFound = 0                                  // hub: tags found, advertised in bytes 12-13
    var hubConnected = true                            // tag: advertised as connected to its hub
    val tags = mutableListOf<Pair<String, Boolean>>()  // hub: its device list (serial, installed)
    val written = mutableListOf<String>()              // commands received
    val answers = mutableMapOf<String, List<String>>() // replies a test sets for a command prefix

    fun advertisement(): ByteArray {
        val data = ByteArray(if (type == Peripherals.HUB) 14 else 10)
        data[1] = type.toByte()
        if (type == Peripherals.HUB) { data[12] = (tagsFound shr 8).toByte(); data[13] = tagsFound.toByte() }
        else data[8] = if (hubConnected) 0 else 1
        return byteArrayOf(2, 1, 6, (data.size + 3).toByte(), 0xFF.toByte(), 0x09, 0x14) + data
    }

    fun reply(command: String): List<String> {
        written.add(command)
        answers.entries.firstOrNull { command.startsWith(it.key) }?.let { return it.value }
        return when {
            command == "39" -> listOf("B9%04X".format(tags.size) + tags.joinToString("") { it.first + if (it.second) "01" else "00" })
            command.startsWith("11") -> listOf("9100")
            command == "17" -> listOf("970000", "970100")
            command == "03011E0D" -> listOf("83011E0D")
            command.startsWith("3A") -> {
                tags.clear()
                command.substring(6).chunked(8).take(command.substring(2, 6).toInt(16)).forEach { tags.add(it to true) }
                listOf("BA00")
            }
            command == "340000" -> listOf("B400")
            command.startsWith("04010461") -> listOf("84010400")
            command.startsWith("04010648") -> listOf("84010600")
            else -> emptyList()
        }
    }
}

object Peripherals {
    const val HUB = 0x76
    const val TAG = 0x33
    private val serviceUUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")
    private val characteristicUUID = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
    private val configUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val main = Handler(Looper.getMainLooper())
    val devices = mutableListOf<Peripheral>()

    fun switchOn(vararg peripherals: Peripheral) {
        devices.clear()
        devices.addAll(peripherals)
        for (p in peripherals) {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(p.address)
            shadowOf(device).setName(p.serial)
            shadowOf(device).setGattConnectionInterceptor { gatt -> main.post { open(p, gatt) } }
        }
    }

    /** Each device advertises once to every scan callback the app has registered. */
    fun advertise() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()) for (p in devices) {
            val record = ScanRecord.parseFromBytes(p.advertisement())
            // Every result carries a fixed signal strength of -50, whereas a real scan reports the
            // strength it measures.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                ScanResult(adapter.getRemoteDevice(p.address), record, -50, SystemClock.elapsedRealtimeNanos()))
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun open(p: Peripheral, gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val c = BluetoothGattCharacteristic(characteristicUUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        c.addDescriptor(BluetoothGattDescriptor(configUUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        shadow.addDiscoverableService(BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(c) })
        shadow.allowCharacteristicNotification(c)
        val app = shadow.gattCallback
        // Only connection, service-discovery and write callbacks reach the app's callback here;
        // any other callback the shadow makes falls to BluetoothGattCallback's empty defaults,
        // whereas on a phone the app's own callback receives them all.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, ch, status)
                for (r in p.reply(ch.value.toHexString(HexFormat.UpperCase)))
                    main.post { app.onCharacteristicChanged(g, ch, r.hexToByteArray()) }
            }
        })
        shadow.notifyConnection(p.address)
    }
}
