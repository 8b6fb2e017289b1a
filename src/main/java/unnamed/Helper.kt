/*
 * Gathers the app's shared Bluetooth LE, permission, logging, update and dialog helpers in a
 * companion object, with connection and scan state held in file-level variables. A typical BLE
 * path runs startBLE to check the adapter and location, then scanLeDevice to fill list_device_info
 * from advertisements carrying one manufacturer ID. connectBLE then waits for the chosen address
 * in that list and binds BluetoothLeService, and writeCMD sends hex commands; results return
 * through BleCallback from local broadcasts. Most helpers catch errors and report them through
 * showEventDialog, which needs initDialogManager first, just as the log helpers need initLog.
 */
package unnamed

import android.app.Activity
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.helper.R
import helper.bluetooth.BluetoothLeService
import helper.bluetooth.bluetoothGatt
import helper.bluetooth.characteristic
import helper.bluetooth.service
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/**
 * Set to null together with bluetoothService when a GATT disconnection broadcast arrives.
 */
internal var serviceBLE : BluetoothLeService? = null
/**
 * True only between a services-discovered broadcast and the next disconnection broadcast;
 * isConnected() reads it, so a link that is up but whose services are not yet discovered still
 * reports false.
 */
internal var connected : Boolean = false
/**
 * scanLeDevice flips this flag and reads it to decide whether a call starts or stops a scan.
 */
internal var scanning : Boolean = false
/**
 * Filled when the bound service connects in connectBLE and used by disconnectBLE; it is cleared on
 * a disconnection broadcast or when the binding is lost.
 */
internal var bluetoothService: BluetoothLeService? = null
/**
 * Replaced on every connectBLE call; isGattReceiverRegistered guards the unregister step so this
 * lateinit is never read before its first assignment.
 */
internal lateinit var gattUpdateReceiver: BroadcastReceiver
internal var isGattReceiverRegistered = false
/**
 * Set to true when the user ignores an offered update in getApkFromWeb.
 */
internal var updateOnline = false

//ble Values
internal var list_device_info :  MutableList<InfoDevice> = mutableListOf()
/**
 * The service and characteristic that writeCMD looks up on the connected GATT server; both are
 * vars, so a caller can point writes at another pair.
 */
internal var serviceUUID : UUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")
internal var characteristicUUID: UUID    = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
internal var m_bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
/**
 * Read once when these file-level values are first initialised. getBluetoothLeScanner returns null
 * while the adapter is off, so the scanner can start out null, which is why scanLeDevice fetches
 * it again when it is null.
 */
internal var bluetoothLeScanner: BluetoothLeScanner? =  m_bluetoothAdapter?.bluetoothLeScanner

//filter values
internal var snFiltered = ""
/**
 * scanLeDevice sets both filters only when it is passed a non-null value, so an earlier value
 * stays until it is replaced.
 */
internal var productTypeFiltered = ""

class Helper {

    companion object {
        /**
         * Switches the window to edge-to-edge drawing, then pads rootView at the top and bottom by
         * the system-bar insets so content is not drawn under the status and navigation bars; the
         * left and right padding are kept. statusBarColor and navigationBarColor are color
         * resource ids resolved through ContextCompat.getColor, and both bars get the appearance
         * meant for dark backgrounds, with light icons.
         */
        fun setInsets(context: Context, rootView : View, window : Window, statusBarColor : Int, navigationBarColor : Int) {
            try {
                WindowCompat.setDecorFitsSystemWindows(window, false)

            ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, systemBars.bottom)
                // Returning the insets unconsumed lets child views still receive them.
                insets
            }

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
                windowInsetsController.isAppearanceLightStatusBars = false
                windowInsetsController.isAppearanceLightNavigationBars = false

                window.statusBarColor = ContextCompat.getColor(context, statusBarColor)
                window.navigationBarColor = ContextCompat.getColor(context, navigationBarColor)
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }


        /**
         * Each pair of characters becomes one byte, high nibble first: "0A1f" gives 0x0A and 0x1F.
         * An odd length fails the require with IllegalArgumentException before any byte is
         * written.
         */
        fun hexStringToByteArray(hexString: String): ByteArray {
            val hexLength = hexString.length
            require(hexLength % 2 == 0) { "Hex string must have an even length" }

            val byteArray = ByteArray(hexLength / 2)
            for (i in 0 until hexLength step 2) {
                byteArray[i / 2] = ((Character.digit(hexString[i], 16) shl 4) + Character.digit(hexString[i + 1], 16)).toByte()
            }
            return byteArray
        }


        /**
         * Reads the input as two hex digits per character code: "4869" gives "Hi". An odd-length
         * input makes the last substring throw, and a pair that is not hex makes toInt throw
         * NumberFormatException.
         */
        fun asciiStringToReadable(input: String): String {
            val sb = StringBuilder()
            for (i in 0 until input.length step 2) {
                val hex = input.substring(i, i + 2)
                sb.append(hex.toInt(16).toChar())
            }
            return sb.toString()
        }


        private lateinit var logsManager : LogsManager // Gestionnaire des logs d'event dans l'application
        private lateinit var logManager : LogManager  // Gestionnaire des logs BLE

        /**
         * Must run before the log helpers. log and the logManager helpers reach logManager without
         * a check, so before this call they throw and the error appears in a dialog. logEvent and
         * downloadEventLogsFile test logsManager first and return quietly. Both managers get the
         * application context rather than the activity.
         */
        fun initLog(appName : String, context: Context) {
            logsManager = LogsManager(appName,context.applicationContext)
            logManager = LogManager(context.applicationContext)
        }

        fun log(message: String, replace: Boolean = false) {
            try {
                if (!replace) {
                    logManager.addLog(message)
                } else {
                    logManager.deleteLog()
                    logManager.addLog(message)
                }
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }

        fun logEvent(tag : String, message: String, replace: Boolean = false) {
            if (!(::logsManager.isInitialized)) return // Sécurité pour s’assurer qu’il est initialisé

            try {
                if (!replace) {
                    logsManager.addLog(tag, message)
                } else {
                    // clearLogs deletes the file, so the new message starts a fresh file as its
                    // only line.
                    logsManager.clearLogs() // supprime tous les logs avant d’ajouter
                    logsManager.addLog(tag, message)
                }
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }

        fun downloadLogs() {
            try {
                logManager.saveLogFileToDownloads()
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }

        /**
         * Returns false when initLog has not run, when the export reports failure, or when it
         * throws.
         */
        fun downloadEventLogsFile() : Boolean {
            if (!(::logsManager.isInitialized)) return false
            try {
                return logsManager.exportLogsToDownloads()
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
                return false
            }
        }

        fun shareLogs() {
            try {
                logManager.shareLogFile()
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }

        fun setLogsFileName(name : String) {
            try {
                logManager.setFileName(name)
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }

        /**
         * When the call throws, the error dialog is shown and the literal "Error" is returned in
         * place of a name.
         */
        fun getLogsFileName() : String {
            try {
                return logManager.getFileName()
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
                return "Error"
            }
        }

        fun getLogs() : List<String> {
            try {
                return logManager.getLogs()
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
                return emptyList<String>()
            }
        }

        fun deleteLog() {
            try {
                logManager.deleteLog()
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }

        fun setLogsMaxLine(max : Int) {
            try {
                logManager.setMaxLine(max)
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }

        /**
         * Returns 0 when the call throws, including when initLog has not run.
         */
        fun getLogsMaxLine(): Int {
            try {
                return logManager.getMaxLine()
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
                return 0
            }
        }



        /**
         * Set on a GATT-connected broadcast and read on disconnection to tell BleCallback whether
         * a link had been made before it dropped.
         */
        var isConnect = false // Variable d'indication de connexion du smartphone du périphérique.


        /**
         * Looks up serviceUUID and then characteristicUUID on the current bluetoothGatt, stores
         * both in the shared service and characteristic variables, and writes the bytes of the hex
         * string value. If the GATT, the service or the characteristic is missing, nothing is
         * written and nothing is reported. An odd-length value throws in hexStringToByteArray and
         * ends in the error dialog.
         */
        fun writeCMD(value : String){
            try {
                service = bluetoothGatt?.getService(serviceUUID)
                if (service != null) {
                    val cmdCharacteristic : BluetoothGattCharacteristic? = service!!.getCharacteristic(characteristicUUID)
                    if (cmdCharacteristic != null) {
                        characteristic = cmdCharacteristic
                        cmdCharacteristic.value = hexStringToByteArray(value)
                        bluetoothGatt?.writeCharacteristic(cmdCharacteristic)
                    }
                }
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }


        /**
         * Returns true only when an adapter exists, its LE scanner was obtained, and initBluetooth
         * finds both Bluetooth and location on. When initBluetooth returns false after showing a
         * prompt, the user has been asked to act, so the caller has to call again afterwards.
         */
        fun startBLE(activity: Activity, context: Context): Boolean {
            try {
                if (m_bluetoothAdapter == null) {
                    showEventDialog("Warning", "Bluetooth Not Supported", true)
                    return false
                } else {
                    if (bluetoothLeScanner == null) {
                        showEventDialog("Error", "Bluetooth Scanner Error", true)
                    } else {
                        if (initBluetooth(activity, context, m_bluetoothAdapter!!)) return true
                    }
                }
                return false
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
                return false
            }
        }


        /**
         * Checks Bluetooth first and location second, shows at most one prompt per call and
         * returns false right after it; the result does not wait for the user's answer.
         */
        private fun initBluetooth(activity: Activity, context: Context, mBluetoothAdapter : BluetoothAdapter): Boolean {
            try {
                if (!mBluetoothAdapter.isEnabled) {
                    val builder = AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.plz_bluetooth))
                        .setMessage(context.getString(R.string.need_bluetooth))
                        .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            // Without the BLUETOOTH permission, the OK button only requests
                            // permissions under REQUEST_PERMISSION_BLE and does not start the
                            // enable request, so the user must answer a later prompt after
                            // granting. On S and later, the scan and connect permissions are
                            // requested as well.
                            if (ActivityCompat.checkSelfPermission(
                                    context,
                                    android.Manifest.permission.BLUETOOTH
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                val permissions = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                    arrayOf(
                                        android.Manifest.permission.BLUETOOTH,
                                        android.Manifest.permission.BLUETOOTH_ADMIN,
                                        android.Manifest.permission.BLUETOOTH_SCAN,
                                        android.Manifest.permission.BLUETOOTH_CONNECT,
                                    )
                                } else {
                                    arrayOf(
                                        android.Manifest.permission.BLUETOOTH,
                                        android.Manifest.permission.BLUETOOTH_ADMIN,
                                    )
                                }
                                ActivityCompat.requestPermissions(
                                    context as Activity,
                                    permissions,
                                    REQUEST_PERMISSION_BLE
                                )
                                return@setPositiveButton
                            }
                            // The outcome arrives in the activity's onActivityResult with
                            // REQUEST_ENABLE_BLUETOOTH.
                            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH)
                        }
                        .setNegativeButton(context.getString(R.string.back)) { _, _ ->
                        }
                    val dialog = builder.create()
                    dialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
                    dialog.show()
                    return false
                }

                // Either the GPS or the network provider counts as enabled; the OK button opens
                // the system location settings.
                if (!isLocationEnabled(context)) {
                    val builder = AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.plz_gps))
                        .setMessage(context.getString(R.string.need_gps))
                        .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                        .setNegativeButton(context.getString(R.string.back)) { _, _ ->
                        }
                    val dialog = builder.create()
                    dialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
                    dialog.show()
                    return false
                }
                return true
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
                return false
            }
        }


        private fun isLocationEnabled(context: Context): Boolean {
            try {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
                return false
            }
        }


        /**
         * Walks the advertising payload as a chain of records, each one a length byte followed by
         * that many bytes, the first of which is the type. A type 0xFF record holds manufacturer
         * data whose first two bytes form a little-endian ID; when that ID equals 0x1409, the
         * bytes after it are added as lowercase hex. For the bytes 05 FF 09 14 AB CD: length 5,
         * companyId 0x09 or (0x14 shl 8) = 0x1409, dataStart 4, dataEnd 6, result ["abcd"]. A zero
         * length, or a type byte beyond the array, ends the walk.
         */
        @OptIn(ExperimentalStdlibApi::class)
        private fun parseBeaconBytes(beacon: ByteArray): List<String> {
            val result = mutableListOf<String>()
            var i = 0

            while (i < beacon.size) {
                val length = beacon[i].toInt() and 0xFF
                if (length == 0) break

                if (i + 1 >= beacon.size) break
                val type = beacon[i + 1].toInt() and 0xFF

                if (type == 0xFF && length >= 3) {
                    val companyId = (beacon[i + 2].toInt() and 0xFF) or ((beacon[i + 3].toInt() and 0xFF) shl 8)

                    if (companyId == 0x1409) {
                        val dataStart = i + 4
                        // dataEnd is the index just past the record's last byte, i + 1 + length,
                        // because the length counts the type byte but not itself; a record that
                        // runs past the array is skipped.
                        val dataEnd = i + 1 + length

                        if (dataEnd <= beacon.size) {
                            val manufacturerData = beacon.copyOfRange(dataStart, dataEnd)
                            result.add(manufacturerData.toHexString())
                        }
                    }
                }

                // Skips the length byte and the record it announces to land on the next length
                // byte.
                i += length + 1
            }

            return result
        }


        /**
         * extraBufferCapacity lets tryEmit in the scan callback succeed without suspending while
         * collectors lag by up to 64 results. Beyond that, tryEmit returns false and the result is
         * lost for them. With no collector at all, each result is simply discarded.
         */
        private val _scanResults = MutableSharedFlow<ScanResult>(extraBufferCapacity = 64) // flux pour le scan

        val scanResults: SharedFlow<ScanResult> =
            _scanResults  // Permet d'avoir un flux pour le scan au niveau de l'application

        fun isScanning(): Boolean = scanning


        fun isConnected(): Boolean = connected


        /**
         * Returns whatever list list_device_info holds right now; each new scan replaces that
         * list, so a reference taken earlier keeps the old devices.
         */
        val scannedDevices: List<InfoDevice>
            get() = list_device_info

        /**
         * Matches on name and address together, so the same address under another name is added
         * again; the scan callback matches on address only.
         */
        fun addScannedDevices(elem: InfoDevice) {
            // Vérifier s’il existe déjà un périphérique avec le même nom ET la même adresse
            val exists = list_device_info.any {
                it.name == elem.name && it.address == elem.address
            }
            if (!exists) {
                list_device_info.add(elem)
            }
        }


        fun clearScannedDevices() {
            list_device_info.clear()
        }



        /**
         * For each advertisement, the callback emits it on scanResults, takes the first matching
         * manufacturer record, and keeps one entry per address in list_device_info. An existing
         * entry is replaced so that its RSSI and label stay current. Devices without a name are
         * emitted but not listed.
         */
        private val leScanCallback: ScanCallback = object : ScanCallback() {  // Callback de scan BLE
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                var rssi : Int
                var address: String

                _scanResults.tryEmit(result) // Pour avoir accès au scan en flux continu

                result.scanRecord?.let { record ->
                    val data = record.bytes
                    val name = result.device.name
                    rssi = result.rssi
                    address = result.device.address

                    try {
                        // With no matching manufacturer record, parsedData is empty and
                        // parsedData[0] throws. A record shorter than four hex digits makes
                        // substring throw StringIndexOutOfBoundsException. Both are
                        // IndexOutOfBoundsException, so the catch below drops the advertisement
                        // without listing it.
                        val parsedData = parseBeaconBytes(data)

                        // Extraire le type de produit à partir des données constructeur

                        val mfd : String = parsedData[0].substring(0, 4)
                        // The product type is the second payload byte in hex: for "abcd12", mfd is
                        // "abcd" and productType is "cd".
                        val productType : String = mfd.substring(2, 4)

                        if (name != null) {
                            var isInList = false
                            // i ends as the index of the matching entry; it is used only when
                            // isInList is true, so its -1 start never serves as an index.
                            var i = -1

                            for (elem in list_device_info) {
                                i++
                                if (elem.address == address) {
                                    isInList = true
                                    break
                                }
                            }

                            if (!isInList) {
                                list_device_info.add(InfoDevice(result.device.address, productType, rssi, "$name / ${parsedData[0]} / dBm : $rssi", name))
                            }else{
                                // The label joins the name, the full manufacturer hex and the
                                // RSSI, for example "Name / abcd12 / dBm : -60".
                                list_device_info[i] = InfoDevice(result.device.address, productType, rssi, "$name / ${parsedData[0]} / dBm : $rssi", name)
                            }
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        return
                    }
                }
            }


            // errorCode is one of the ScanCallback SCAN_FAILED_ constants and is shown as a raw
            // number.
            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                showEventDialog("Error", "SCAN FAILED: $errorCode", true)
            }
        }


        /**
         * Each call toggles the scan: when none runs, it starts one on a fresh, empty device list,
         * and when one runs, it stops it. In sniffing mode the scan runs at low latency until the
         * next call. Otherwise it starts with the scanner's default settings, and a main-thread
         * timer stops it after scanPeriod milliseconds, 10000 by default.
         */
        fun scanLeDevice(context: Context, sniffingMode : Boolean , scanPeriod: Long = 10000, snFilter : String? = null, productType : String? = null) {// Scanne les appareils BLE.
            try {
                if (snFilter != null) snFiltered = snFilter
                if (productType != null) productTypeFiltered = productType

                if (sniffingMode) {
                    if(!scanning) {
                        scanning = true
                        list_device_info = mutableListOf()
                        // The scanner is fetched again when it is null, since it may have been
                        // unavailable when the file-level value was first read.
                        if (bluetoothLeScanner == null) bluetoothLeScanner = m_bluetoothAdapter!!.bluetoothLeScanner

                        val scanSettings: ScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                        bluetoothLeScanner?.startScan(null, scanSettings, leScanCallback)

                    }else{
                        scanning = false
                        if (bluetoothLeScanner == null) bluetoothLeScanner = m_bluetoothAdapter!!.bluetoothLeScanner
                        bluetoothLeScanner?.stopScan(leScanCallback)
                    }
                } else {
                    if (!scanning) {  // Vérifie si une opération de scan n'est pas déjà en cours.
                        // The posted stop runs on the main thread scanPeriod milliseconds after
                        // this call, clears scanning and stops the callback.
                        Handler(Looper.getMainLooper()).postDelayed(  // Utilise un Handler pour arrêter le scan après un certain temps.
                            {
                                scanning = false
                                if (bluetoothLeScanner == null) bluetoothLeScanner = m_bluetoothAdapter!!.bluetoothLeScanner
                                bluetoothLeScanner?.stopScan(leScanCallback)
                            },
                            scanPeriod  // Le temps après lequel l'arrêt du scan doit se produire.
                        )

                        scanning = true
                        list_device_info = mutableListOf()
                        bluetoothLeScanner?.startScan(leScanCallback)  // Appelle la méthode `startScan()` du scanner Bluetooth avec le callback de scan.
                    } else {
                        scanning = false
                        if (bluetoothLeScanner == null) bluetoothLeScanner = m_bluetoothAdapter!!.bluetoothLeScanner  // Initialise le scanner Bluetooth si ce n'est pas déjà fait.
                        bluetoothLeScanner?.stopScan(leScanCallback)
                    }
                }

            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }

        /**
         * The caller of connectBLE implements this interface. onBLEConnected arrives once services
         * are discovered. onBLEDisConnected arrives on a dropped link or a search timeout, with
         * isConnected telling whether a connection had been reported first. onBLEResponseReceived
         * arrives with the data string of each data broadcast. status comes from the broadcast's
         * "status" extra, and is -1 when the extra is absent or on timeout.
         */
        interface BleCallback {
            fun onBLEConnected(isConnected: Boolean, status: Int)
            fun onBLEDisConnected(isConnected: Boolean, status: Int)
            fun onBLEResponseReceived(response: String)
        }


        /**
         * Replaces any earlier receiver with one tied to this callback and activity. It then polls
         * scannedDevices once a second until deviceAddress appears and binds BluetoothLeService;
         * onServiceConnected then asks the service to connect to that address. A scan, running or
         * finished, must therefore list the device within timeout milliseconds (10000 by default),
         * or an error dialog and onBLEDisConnected(false, -1) follow. Later progress arrives
         * through the broadcasts handled below.
         */
        fun connectBLE(context: Context, activity: Activity, deviceAddress: String, callback: BleCallback, timeout : Long = 10000) {
            try {
                val gattServiceConnection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        bluetoothService = (service as BluetoothLeService.LocalBinder).getService()
                        bluetoothService?.connect(deviceAddress)
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {
                        bluetoothService = null
                    }
                }

                // The earlier receiver still holds the earlier callback, so it is removed before a
                // new one is made; an IllegalArgumentException for a receiver that is already gone
                // is ignored.
                if (isGattReceiverRegistered) {
                    try {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(gattUpdateReceiver)
                    } catch (_: IllegalArgumentException) {}
                    isGattReceiverRegistered = false
                }

                gattUpdateReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // A broadcast reaches this receiver only if its action string is listed in
                        // makeGattUpdateIntentFilter.
                        when (intent.action) {

                            "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                                isConnect = true
                            }


                            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                                // connected drops at once, and the stored service and binding are
                                // released below so that a later connectBLE binds afresh.
                                connected = false
                                val connectionLossReason =
                                    intent.getIntExtra("status", -1)
                                if (isConnect) {
                                    callback.onBLEDisConnected(true,connectionLossReason)
                                } else {
                                    callback.onBLEDisConnected(false,connectionLossReason)
                                }

                                bluetoothService = null
                                serviceBLE = null
                                try {
                                    // Unbinding throws when the connection is not bound, for
                                    // instance after an earlier disconnection; that exception is
                                    // ignored.
                                    activity.unbindService(gattServiceConnection)
                                } catch (_: Exception) {}
                            }


                            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                                // Only here does connected become true, once the services that
                                // writeCMD needs have been discovered.
                                connected = true
                                val connectionStatus =
                                    intent.getIntExtra("status", -1)
                                callback.onBLEConnected(true, connectionStatus)
                            }


                            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                                intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")?.let {
                                    callback.onBLEResponseReceived(it)
                                }
                            }

                            BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                                Log.i("DEBUG", "ACTION_PAIRING_REQUEST reçu")

                            }

                            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                                    BluetoothDevice.BOND_NONE -> {
                                        Log.i("DEBUG", "Échec de l’appairage ou appareil déjumelé")
                                    }
                                    BluetoothDevice.BOND_BONDING -> {
                                        Log.i("DEBUG", "Appairage en cours...")
                                    }
                                    BluetoothDevice.BOND_BONDED -> {
                                        Log.i("DEBUG", "Appairage réussi !")
                                        // After bonding, the service is bound again after a 500 ms
                                        // pause, which leads to a new connect to deviceAddress
                                        // through onServiceConnected.
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
                                            activity.bindService(gattServiceIntent, gattServiceConnection, Context.BIND_AUTO_CREATE)
                                        }, 500) // 500ms de pause avant de binder
                                    }
                                }
                            }

                        }
                    }
                }

                // Enregistrer le receiver si ce n’est pas déjà fait
                if (!isGattReceiverRegistered) {
                    LocalBroadcastManager.getInstance(context).registerReceiver(
                        gattUpdateReceiver,
                        makeGattUpdateIntentFilter()
                    )
                    isGattReceiverRegistered = true
                }


                // Polling runs on the main looper, the same thread as the delayed scan stop and
                // the broadcast deliveries.
                val handler = Handler(Looper.getMainLooper())
                val startTime = System.currentTimeMillis()

                // Fonction récursive pour tenter de binder en boucle
                fun tryConnect() {
                    // The first match binds the service and ends polling; the timeout test runs
                    // only while the address is absent.
                    for (deviceInList in scannedDevices) {
                        if (deviceInList.address == deviceAddress) {
                            activity.bindService(
                                Intent(activity.applicationContext, BluetoothLeService::class.java),
                                gattServiceConnection,
                                Context.BIND_AUTO_CREATE
                            )
                            return
                        }
                    }

                    // Elapsed time is measured from the first attempt; once it exceeds timeout,
                    // polling stops for good and no bind happens.
                    if (System.currentTimeMillis() - startTime > timeout) {
                        showEventDialog("Error", "Device not found within timeout", true)
                        callback.onBLEDisConnected(false, -1)
                        return
                    }

                    handler.postDelayed({ tryConnect() }, 1000)
                }
                tryConnect()

            } catch (e: Exception) {
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }


        /**
         * Does nothing when no service is bound; connected, the binding and the receiver change
         * only through the broadcasts handled in connectBLE.
         */
        fun disconnectBLE(){
            try {
                if (bluetoothService != null) {
                    bluetoothService?.close()
                }
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }


        /**
         * Lists the action strings registered for the receiver built in connectBLE.
         */
        private fun makeGattUpdateIntentFilter(): IntentFilter {
            return IntentFilter().apply {
                addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
                addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
                addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
                addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                addAction("com.example.bluetooth.le.EXTRA_DATA")
            }
        }

        /**
         * Request codes the activity matches in its result callbacks: REQUEST_PERMISSION_BLE comes
         * from initBluetooth, REQUEST_ENABLE_BLUETOOTH from the enable intent, and
         * REQUEST_PERMISSIONS from askPerm.
         */
        const val REQUEST_PERMISSION_BLE : Int = 1
        const val REQUEST_ENABLE_BLUETOOTH : Int = 2
        const val REQUEST_PERMISSIONS : Int = 123



        /**
         * removeBond is reached through reflection because BluetoothDevice does not expose it in
         * its public API. The success message appears whenever invoke returns without throwing;
         * the method's Boolean result is not read.
         */
        fun unpairDevice(deviceAddress: String, bluetoothManager: BluetoothManager) {
            try {
                val bluetoothAdapter = bluetoothManager.adapter
                val device = bluetoothAdapter.getRemoteDevice(deviceAddress)
                // Utilisation de la réflexion pour appeler removeBond()
                val removeBondMethod = device.javaClass.getMethod("removeBond")
                removeBondMethod.invoke(device)
                showEventDialog("Warning","Pairing deleted succesfully", true)
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }


        /**
         * Requests permissions only when at least one is missing, and then asks for the whole
         * array under REQUEST_PERMISSIONS. The context must be an Activity, or the cast throws and
         * the error dialog is shown.
         */
        fun askPerm(context: Context, permissions: Array<String>){
            try {
                        if (!hasPermissions(permissions, context)) {
                            ActivityCompat.requestPermissions(
                                (context as Activity),
                                permissions,
                                REQUEST_PERMISSIONS
                            )
                        }

            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
            }
        }


        /**
         * True only when every permission is granted; an empty array gives true.
         */
        fun hasPermissions(permissions : Array<String>, context: Context) : Boolean{
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false
            }
            return true
        }

        /**
         * Above API level O, the active network's INTERNET capability is checked, which means the
         * network claims internet access, not that the access was verified. API level O and below
         * use the deprecated NetworkInfo.
         */
        fun isInternetAvailable(context: Context): Boolean {
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    val network = connectivityManager.activeNetwork ?: return false
                    val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
                    activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                } else {
                    @Suppress("DEPRECATION")
                    val networkInfo = connectivityManager.activeNetworkInfo
                    networkInfo != null && networkInfo.isConnected
                }
            }catch (e : Exception){
                showEventDialog("Error", "Unexpected error : $e", true)
                return false
            }
        }

        /**
         * On a background thread, fetches from url a JSON object with an Int versionCode and a
         * String apkUrl, and offers the update only when that versionCode is greater than the
         * given one. Confirming queues a download of apkUrl to update.apk in the app's external
         * Downloads folder and installs it once the matching download-complete broadcast arrives.
         * Network, JSON and other failures are only printed, and the user sees nothing.
         */
        fun getApkFromWeb(context: Context, fragmentManager: FragmentManager, url : URL, versionCode : Int) {
            Thread {
                try {
                    val connection = url.openConnection() as HttpURLConnection
                    val result = connection.inputStream.bufferedReader().readText()
                    val json = JSONObject(result)
                    val latestVersionCode = json.getInt("versionCode")
                    val apkUrl = json.getString("apkUrl")

                    if (latestVersionCode > versionCode) {
                        Log.i("DEBUG", "Mise à jour disponible")
                                val updateDialog = UpdateAvailable(object : UpdateAvailable.UpdateDialogListener {
                                    override fun onUpdateConfirmed() {
                                        // Lancer le téléchargement ici
                                        Log.i("DEBUG", "Téléchargement...")
                                        val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
                                            setTitle("Mise à jour disponible")
                                            setDescription("Téléchargement de la nouvelle version...")
                                            setDestinationInExternalFilesDir(
                                                context,
                                                Environment.DIRECTORY_DOWNLOADS,
                                                "update.apk"
                                            )
                                            setNotificationVisibility(
                                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                                            )
                                        }

                                        val downloadManager =
                                            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                        val downloadId = downloadManager.enqueue(request)

                                        // The receiver sees the completion of every download, so
                                        // it compares the ID with this request's ID. It
                                        // unregisters itself only after its own download finishes,
                                        // whether or not a file URI came back.
                                        val onComplete = object : BroadcastReceiver() {
                                            override fun onReceive(receiverContext: Context, intent: Intent) {
                                                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                                                if (id == downloadId) {
                                                    val apkUri = downloadManager.getUriForDownloadedFile(downloadId)
                                                    if (apkUri != null) {
                                                        installApk(context, apkUri)
                                                    }
                                                    context.unregisterReceiver(this)
                                                }
                                            }
                                        }
                                        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                                        // From Tiramisu on, a receiver registered at runtime has
                                        // to declare whether it is exported.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                            context.registerReceiver(
                                                onComplete,
                                                filter,
                                                Context.RECEIVER_NOT_EXPORTED
                                            )
                                        } else {
                                            context.registerReceiver(onComplete, filter, null, null)
                                        }
                                    }

                                    // Only records the choice in updateOnline.
                                    override fun onUpdateIgnored() {
                                        updateOnline = true
                                    }
                                })
                                if (!updateDialog.isAdded) {
                                    updateDialog.show(fragmentManager, "loading_dialog")
                                }
                            }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }


        /**
         * When the app may not yet install packages, it opens this app's unknown-sources setting
         * and returns without installing, so the install has to be started again once the user
         * allows it. Otherwise it opens the system installer on uri and grants read access.
         * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an activity.
         */
        fun installApk(context: Context, uri: Uri) {
            if (!context.packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                return
            }

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(installIntent)
        }

        //Gestion d'une boite de dialogue
        private var currentActivityRef: WeakReference<Activity>? = null
        /**
         * Both references are weak, so the helper does not keep a finished activity alive; once
         * either is cleared, dialogs go nowhere or are rebuilt.
         */
        private var eventDialogManager : WeakReference<EventDialog?> ? = null

        /**
         * Must be called with the current activity, for example each time one comes to the front,
         * before any error can be shown.
         */
        fun initDialogManager(activity: Activity) {
            currentActivityRef = WeakReference(activity)
            eventDialogManager = WeakReference(EventDialog(activity))
        }

        /**
         * Does nothing when no activity was stored or when it has been collected. If the weakly
         * held EventDialog has been collected, a new one is made for the stored activity, shown
         * and kept. Every error path in these helpers therefore appears in whichever activity was
         * last passed to initDialogManager.
         */
        fun showEventDialog(
            title: String,
            message: String,
            isConfirmable: Boolean = false,
            isYesNo : Boolean = false,
            positiveMSG : String = "OK",
            negativeMSG : String = "Cancel",
            closeOnClick: Boolean = true,
            onConfirm: ((Boolean) -> Unit)? = null) {

            val activity = currentActivityRef?.get()
            if (activity != null) {
                eventDialogManager?.get()?.show(
                    title,
                    message,
                    isConfirmable,
                    isYesNo,
                    positiveMSG,
                    negativeMSG,
                    closeOnClick,
                    onConfirm
                ) ?: run {
                    val dialogManager = EventDialog(activity)
                    dialogManager.show(title, message, isConfirmable, isYesNo, positiveMSG, negativeMSG, closeOnClick, onConfirm)
                    eventDialogManager = WeakReference(dialogManager)
                }
            }
        }

        /**
         * Does nothing when no EventDialog is held.
         */
        fun dismissEventDialog() {
            eventDialogManager?.get()?.dismiss()
        }


        /**
         * Limits typed or pasted text to hex digits plus '*', and keeps the whole field at most
         * maxLength characters long.
         */
        class HexadecimalInputFilter(private val maxLength: Int = 8) : InputFilter {
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                if (source == null || source.isEmpty()) {
                    return null
                }

                val destLen = dest?.length ?: 0

                val filtered = StringBuilder()
                // The room left is maxLength minus the current length plus the span being
                // replaced, and only that many source characters are examined. For maxLength 8, a
                // 6-character field and "ABCD" typed at the end, room is 8 - 6 + 0 = 2, subEnd is
                // 2, and the result is "AB". Non-hex characters inside that window are dropped, so
                // fewer characters than room may be kept.
                val subEnd = minOf(end, start + maxOf(0, maxLength - destLen + dend - dstart))

                for (i in start until subEnd) {
                    val char = source[i]
                    if (isHexadecimalChar(char)) {
                        filtered.append(char)
                    }
                }

                // Returning "" rejects the whole change, while the null above keeps an empty
                // source as it is.
                return if (filtered.isEmpty()) "" else filtered.toString()
            }

            private fun isHexadecimalChar(char: Char): Boolean {
                return (char in '0'..'9' || char in 'A'..'F' || char in 'a'..'f' || char == '*')
            }
        }
    }
}
