package unnamed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import helper.bluetooth.BluetoothLeService
import java.util.UUID

internal var serviceBLE : BluetoothLeService? = null
internal var connected : Boolean = false
internal var scanning : Boolean = false
internal lateinit var bluetoothService: BluetoothLeService
internal lateinit var gattUpdateReceiver: BroadcastReceiver
internal var isGattReceiverRegistered = false
internal var updateOnline = false

//ble Values
internal var list_device_info :  MutableList<InfoDevice> = mutableListOf()
/**
 * Fixed identifiers. UUID.fromString throws when this file is first initialised if the text is
 * malformed.
 */
internal var serviceUUID : UUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")
internal var characteristicUUID: UUID    = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
/**
 * Both are read once at initialisation. The adapter is null on devices without Bluetooth, and the
 * scanner is null while Bluetooth is off.
 */
internal var m_bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
internal var bluetoothLeScanner: BluetoothLeScanner? =  m_bluetoothAdapter?.bluetoothLeScanner

//filter values
internal var snFiltered = ""
internal var productTypeFiltered = ""
