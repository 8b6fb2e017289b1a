/*
 * Runs the startup checks as a fixed chain before opening the Master screen: runtime permissions,
 * then Bluetooth being on, then location settings, then Helper's BLE start and scan. Each step
 * passes control to the next through a callback, either directly or through an activity result:
 * the permission launcher, the Bluetooth-enable launcher, and request code 101 for the location
 * resolution in onActivityResult. A failure stops the chain with a popup whose Ok button either
 * retries a step or finishes the activity. The shared scan results in HelperVal are cleared on
 * each creation, so the flow starts with nothing scanned.
 */
package ins.app.dotproject.screens

import android.Manifest
import android.app.ActivityOptions
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import unnamed.Helper

class Start : AppCompatActivity() {
    /**
     * Registered in onCreate before askAllPermissions launches it; using this lateinit before that
     * assignment would throw.
     */
    private lateinit var permissionsLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Holds the continuation for the system enable-Bluetooth request, so enableBleLauncher can
     * resume the chain after RESULT_OK; each activateBLE call that has to ask overwrites it.
     */
    private var bleEnabledCallback: (() -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_screen)
        HelperVal.scanned_master = ""
        HelperVal.scanned_master_ble_mac = ""
        HelperVal.scanned_tag = ""
        HelperVal.scanned_ble_tag.clear()
        val layout = findViewById<View>(R.id.rootview)
        Helper.setInsets(this,layout,this.window, com.example.helper.R.color.olyntech_background, com.example.helper.R.color.olyntech_background)
        Helper.initLog(getString(R.string.app_name),this)
        permissionsLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            if (result.isNotEmpty()) {
                if (result.any { !it.value }) {
                    showPermissionsDialog()
                    return@registerForActivityResult
                }
            }
            startBLEFlow()
        }
        askAllPermissions()
    }
    private fun askAllPermissions() {
        // Android 12 (S) and later use the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT
        // permissions; older releases request the legacy BLUETOOTH and BLUETOOTH_ADMIN ones.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA
            )
        }else{
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.CAMERA
            )
        }
        permissionsLauncher.launch(permissions)
    }
    /**
     * Initialised as a property, so registration happens while the activity is constructed, before
     * it starts, as the result API requires.
     */
    private val enableBleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            bleEnabledCallback?.invoke()
        } else {
            // On refusal the Ok button asks again with startBLEFlow as the new continuation, so
            // the prompt repeats until Bluetooth is enabled.
            showPopup(message = "Bluetooth is required to continue") {
                activateBLE {
                    startBLEFlow()
                }
            }
        }
    }
    /**
     * Three outcomes: with no adapter the activity ends after a popup, an enabled adapter runs
     * onEnabled at once, and otherwise the system prompt is shown while onEnabled waits in
     * bleEnabledCallback.
     */
    private fun activateBLE(onEnabled: () -> Unit){
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter==null){
            showPopup(message = "Your smartphone doesn't support Bluetooth"){
                finish()
            }
            return
        }
        if (bluetoothAdapter.isEnabled){
            onEnabled()
            return
        }
        bleEnabledCallback = onEnabled
        val bleIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        enableBleLauncher.launch(bleIntent)
    }
    private fun startBLEFlow(){
        activateBLE{
            checkAndEnableGPS {
                // If Helper.startBLE returns false, the activity ends after showing the BLE
                // permission message.
                val ret = Helper.startBLE(this, this)
                if (!ret) {
                    showPopup(message = getString(R.string.perm_ble)) {
                        finish()
                    }
                    return@checkAndEnableGPS
                }else{
                    // A scan starts only when one is not already running, so running the flow
                    // again does not start a second scan.
                    if (!Helper.isScanning()) {
                        Helper.scanLeDevice(this, true)
                    }
                    val options =  ActivityOptions.makeCustomAnimation(this, com.example.helper.R.anim.slide_in_right, com.example.helper.R.anim.slide_out_left)
                    // Master opens after a 1000 ms delay on the main thread, and Start finishes so
                    // that back does not return here.
                    Handler(Looper.getMainLooper()).postDelayed({
                    startActivity(Intent(this, Master::class.java), options.toBundle())
                        finish()}, 1000)
                }
            }
        }
    }
    private fun checkAndEnableGPS(onSuccess: () -> Unit) {
        // The high-accuracy request, with a 1000 ms interval and a 500 ms minimum, is only used to
        // ask the settings client whether location is adequate; no location updates are requested.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
            .setMinUpdateIntervalMillis(500)
            .build()
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        val client = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener {
            onSuccess()
        }
        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                try {
                    // Shows the system dialog for turning location on; the answer comes back in
                    // onActivityResult with request code 101.
                    exception.startResolutionForResult(this, 101)
                } catch (sendEx: Exception) {
                    showPopup(message = "GPS Activation is impossible") {
                        finish()
                    }
                }
            } else {
                showPopup(message = "GPS required to continuing") {
                    finish()
                }
            }
        }
    }
    private fun showPermissionsDialog() {
        showPopup(message = getString(R.string.allow_permissions)){
            // Opens this app's system details page in a new task so the user can grant the denied
            // permissions, then closes this screen.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            startActivity(intent)
            finish()
        }
    }
    private fun showPopup(title: String = "Initialisation",message: String, onOk: () -> Unit) {
        // Inflates the shared popup layout with no parent, since the dialog supplies it; Ok is the
        // only button and runs onOk.
        val view = layoutInflater.inflate(com.example.helper.R.layout.popup_perso, null)
        val displayed = view.findViewById<TextView>(com.example.helper.R.id.displayed)
        displayed.text = message
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(view)
            .setPositiveButton("Ok") { _, _ -> onOk() }
            .create()
        alertDialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
        alertDialog.show()
    }
    override fun onResume() {
        super.onResume()
        Helper.logEvent("Start.kt","Start Resumed")
    }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                startBLEFlow()
            } else {
                showPopup(message = "GPS is required") {
                    checkAndEnableGPS{
                        startBLEFlow()
                    }
                }
            }
        }
    }
}
