/*
 * Drives the screen that links a HUB BLE device to a CELL serial number, reads the list of devices
 * stored on the hub over BLE, and persists the devices seen by the scan. The QR buttons and
 * onResume take the chosen hub name from the shared HelperVal fields and check it against
 * Helper.scannedDevices, where only entries of type "76" are accepted. The flow goes from a
 * connect request to onBLEConnected, which writes "39", and then to onBLEResponseReceived, which
 * parses the "B9" reply into HelperVal.scanned_ble_tag and disconnects. The scanned device list is
 * written to the "devicesScanned" log in onPause and read back in onResume.
 */
package ins.app.dotproject.screens

import android.app.ActivityOptions
import android.app.DownloadManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.example.helper.R

import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.scan.QrScan

import java.util.Locale

import org.json.JSONArray

import unnamed.Helper
import unnamed.InfoDevice

/**
 * Acts as its own BleCallback: every connectBLE call here passes this activity, so the connection
 * events for all three connect paths arrive in the overrides below.
 */
class Master : AppCompatActivity(), Helper.Companion.BleCallback {

    // ----------------------------------------------------------------------------------------- //
    // Helper indirection
    // ----------------------------------------------------------------------------------------- //

    private fun showEventDialog(
        title: String, message: String, isConfirmable: Boolean = false,
        isYesNo: Boolean = false, positiveMSG: String = "OK", negativeMSG: String = "Cancel",
        closeOnClick: Boolean = true, onConfirm: ((Boolean) -> Unit)? = null) {
        // Logs the call and then forwards every argument unchanged, so the defaults give a single
        // "OK" dialog that closes on click.
        Helper.logEvent(this::class.simpleName + ".kt", "showEventDialog")
        Helper.showEventDialog(title, message, isConfirmable, isYesNo,
            positiveMSG, negativeMSG, closeOnClick, onConfirm)
    }

    // ----------------------------------------------------------------------------------------- //
    // CELL LABEL dialog
    // ----------------------------------------------------------------------------------------- //
    private fun showLabelDialog() {
        Helper.logEvent(this::class.simpleName + ".kt", "showLabelDialog")
        // Inflates the shared input popup and relabels its prompt; the typed value only reaches
        // HelperVal.cell when Confirm is pressed.
        val view = layoutInflater.inflate(R.layout.popup_perso_input, null)
        view.findViewById<TextView>(R.id.displayed).text = getString(ins.app.dotproject.R.string.cell_sn_text)
        val input = view.findViewById<EditText>(R.id.inputText)
        input.filters = arrayOf(
            // Keep hexadecimal characters only, 8 Max length
            InputFilter { source, _, _, _, _, _ ->
                if (source.isEmpty()) return@InputFilter null
                // Rebuilds each inserted chunk from its hex characters only, so typing or pasting
                // "12-ab:GZ" inserts "12ab"; the length filter then caps the field at 8
                // characters.
                buildString {
                    for (char in source) {
                        if (char.isDigit() || char.lowercaseChar() in 'a'..'f') {
                            append(char)
                        }
                    }
                }
            },
            InputFilter.LengthFilter(8)
        )
        input.isSingleLine = true
        // On Confirm the value is uppercased ("12ab" becomes "12AB") before it is stored and shown
        // in the cell TextView; an empty field stores "" and so still blocks initMaster.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Label Config")
            .setView(view)
            .setPositiveButton("Confirm") { _, _ ->
                HelperVal.cell = input.text.toString().uppercase()
                // Update displayed text with SN CELL
                findViewById<TextView>(ins.app.dotproject.R.id.cell).text =
                    getString(ins.app.dotproject.R.string.cell_sn, HelperVal.cell)
            }
            .create()
        // The window exists only once create() has run, so the background is set between create()
        // and show().
        dialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
        dialog.show()
    }

    // ----------------------------------------------------------------------------------------- //
    // Connect to the Master
    // ----------------------------------------------------------------------------------------- //
    private fun connectMaster(bleAddress: String) {
        Helper.logEvent(this::class.simpleName + ".kt", "connectMaster")
        // The lookup is by address, not by name; when nothing matches, info is null, null?.type is
        // not "76", and the warning branch runs.
        val info = Helper.scannedDevices.find {
            it.address == bleAddress
        }
        if (info?.type == "76") {
            Helper.connectBLE(this, this, bleAddress, this)
        } else {
            showEventDialog("Warning", "This device is Not a HUB BLE", true)
            // Clearing both names makes the next onResume treat the hub as unset, so it neither
            // re-checks it nor prompts again.
            HelperVal.scanned_master = ""
            HelperVal.last_scanned_master = ""
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // Init and Configure the Master
    // ----------------------------------------------------------------------------------------- //
    private fun initMaster(master: String) {
        Helper.logEvent(this::class.simpleName + ".kt", "initMaster")
        // Does nothing while a link is already up, and requires a CELL serial before any lookup,
        // so the order in which the user acts matters.
        if (!Helper.isConnected()) {
            if (HelperVal.cell == "") {
                showEventDialog("Warning", "Please enter a HUB CELL Serial Number before continuing.", true)
                return
            }
            val info = Helper.scannedDevices.find {
                it.name == master
            }
            if (info != null) {
                // The address is stored with its colons removed, for example "AA:BB:CC:DD:EE:FF"
                // becomes "AABBCCDDEEFF", before the type check in connectMaster runs.
                val bleAddress = info.address
                // Store BLE MAC Address without separators
                HelperVal.scanned_master_ble_mac = bleAddress.split(":").joinToString("")
                // connectMaster looks the device up again by this address and still rejects it if
                // its type is not "76".
                connectMaster(bleAddress)
            } else {
                showEventDialog("Warning", "Device not found !\nPlease retry later...",true)
            }
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // onCreate
    // ----------------------------------------------------------------------------------------- //
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Helper.initDialogManager(this)
        // Back simply closes this screen, with no navigation to another activity.
        onBackPressedDispatcher.addCallback(this) {
            finish()
        }
        setContentView(ins.app.dotproject.R.layout.master_layout)
        HelperVal.control_from_tag = false
        Helper.setInsets(this, findViewById(ins.app.dotproject.R.id.rootview), window, R.color.olyntech_background, R.color.olyntech_background)

        // Navigate to QR code scanner for set CELL DeviceID
        findViewById<ImageButton>(ins.app.dotproject.R.id.toQRCell).setOnClickListener { v: View? ->
            Helper.logEvent(this::class.simpleName + ".kt", "toQRCell button clicked")
            // The cell QR button sets qr_device to 3 and the hub QR button sets it to 1, so each
            // scan is tagged with its purpose before QrScan starts.
            HelperVal.qr_device = 3
            val options = ActivityOptions.makeCustomAnimation(this,  R.anim.slide_in_bottom, R.anim.slide_out_top)
            startActivity(Intent(this, QrScan::class.java), options.toBundle())
            // Finishing here means the screen is recreated, and onResume runs again, when it is
            // next opened.
            finish()
        }

        // Navigate to QR code scanner for Master DeviceID
        findViewById<ImageButton>(ins.app.dotproject.R.id.toQR).setOnClickListener { v: View? ->
            Helper.logEvent(this::class.simpleName + ".kt", "toQR button clicked")
            HelperVal.qr_device = 1
            val options = ActivityOptions.makeCustomAnimation(this,  R.anim.slide_in_bottom, R.anim.slide_out_top)
            startActivity(Intent(this, QrScan::class.java), options.toBundle())
            finish()
        }

        // Init or Config Master
        findViewById<Button>(ins.app.dotproject.R.id.InitTag).setOnClickListener { v: View? ->
            Helper.logEvent(this::class.simpleName + ".kt", "InitTag button clicked")
            // Uses the hub name last set in HelperVal.scanned_master; an empty or unknown name
            // ends in one of initMaster's warnings.
            initMaster(HelperVal.scanned_master)
        }

        // Read list of connected Tag to Master
        findViewById<Button>(ins.app.dotproject.R.id.readList).setOnClickListener { v: View? ->
            Helper.logEvent(this::class.simpleName + ".kt", "readList button clicked")
            // Because closeOnClick is false, both answers are handled in onConfirm, and the No
            // branch must dismiss the dialog itself.
            showEventDialog("Warning",
                "Do you want to read Device List in Hub BLE ?",
                isYesNo = true, positiveMSG = "Yes", negativeMSG = "No",
                closeOnClick = false, onConfirm = { isConfirmed ->
                    if (isConfirmed) {
                        Helper.logEvent(this::class.simpleName + ".kt", "readList")
                        val info = Helper.scannedDevices.find {
                            it.name == HelperVal.scanned_master
                        }
                        // If no scanned device has this name, nothing is connected and no further
                        // message is shown.
                        info?.address?.let {
                            Helper.connectBLE(this, this, it,this)
                        }
                    } else {
                        Helper.logEvent(this::class.simpleName + ".kt", "Abandon readList")
                        Helper.dismissEventDialog()
                    }
                })
        }

        // Control Scanned Tag against Tag connected to Master
        findViewById<Button>(ins.app.dotproject.R.id.verifTag).setOnClickListener { v: View? ->
            Helper.logEvent(this::class.simpleName + ".kt", "verifTag button clicked")
            showEventDialog("Warning",
                "Do you want to check installed ACS BLE on this HUB BLE ?",
                isYesNo = true, positiveMSG = "Yes", negativeMSG = "No",
                closeOnClick = false, onConfirm = { isConfirmed ->
                    if (isConfirmed) {
                        Helper.logEvent(this::class.simpleName + ".kt", "verifTag")
                        // Leaves for ControlTag only when a hub name is set; the list read into
                        // scanned_ble_tag is not checked here.
                        if (HelperVal.scanned_master.isNotEmpty()) {
                            startActivity(Intent(this, ControlTag::class.java),
                                ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_top, R.anim.slide_out_bottom).toBundle()
                            )
                            finish()
                        } else {
                            showEventDialog("Warning", "Please, scan a HUB BLE before continuing.", true)
                        }
                    } else {
                        Helper.logEvent(this::class.simpleName + ".kt", "Abandon verifTag")
                        Helper.dismissEventDialog()
                    }
                })
        }

        // Button to Add CELL LABEL
        findViewById<Button>(ins.app.dotproject.R.id.selectCell).setOnClickListener { v: View? ->
            Helper.logEvent(this::class.simpleName + ".kt", "selectCell button clicked")
            showLabelDialog()
        }

        // Here we just Navigate to the Tag Screen.
        findViewById<ImageButton>(ins.app.dotproject.R.id.next).setOnClickListener { v: View? ->
            Helper.logEvent(this::class.simpleName + ".kt", "next button clicked")
            // Change to next screen
            startActivity(Intent(this, Tag::class.java),
                ActivityOptions.makeCustomAnimation(this,  R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
            finish()
        }

        // Export logs button
        findViewById<Button>(ins.app.dotproject.R.id.exportLogs).setOnClickListener { v: View? ->
            Helper.logEvent(this::class.simpleName + ".kt", "exportLogs button clicked")
            // The boolean result selects which dialog appears: on success the positive button
            // opens the system Downloads view, and the negative one just closes the dialog.
            if(Helper.downloadEventLogsFile()) {
                showEventDialog("Information",
                    "Logs exported in Downloads Folder !",
                    isYesNo = true, positiveMSG = "Go to folder", negativeMSG = "OK",
                    closeOnClick = false, onConfirm = { isConfirmed ->
                        if (isConfirmed) {
                            startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
                        } else {
                            Helper.dismissEventDialog()
                        }
                    })
            } else {
                showEventDialog("Error", "Error during logs export", true)
            }
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // Disconnect BLE
    // ----------------------------------------------------------------------------------------- //
    private fun disconnect() {
        // Called from the "B9" branch once the device list has been stored.
        Helper.logEvent(this::class.simpleName + ".kt", "disconnect")
        // Disconnect the Temporary Connexion
        Helper.disconnectBLE()
    }

    // ----------------------------------------------------------------------------------------- //
    // BleCallback override:
    // onBLEConnected
    // onBLEDisConnected
    // onBLEResponseReceived
    // ----------------------------------------------------------------------------------------- //
    override fun onBLEConnected(isConnected: Boolean, status: Int) {
        // Fires for every connect path on this screen and always sends "39"; the reply is handled
        // by the "B9" branch of onBLEResponseReceived.
        showEventDialog("Information",
            "Connected",
            true)
        // Update the Last_scanned_master to prevent newScan during OnResume
        HelperVal.last_scanned_master = HelperVal.scanned_master
        Helper.logEvent(this::class.simpleName + ".kt", "onBLEConnected : $isConnected")
        // Read Tag List from Master
        Helper.writeCMD("39")
    }
    override fun onBLEDisConnected(isConnected: Boolean, status: Int) {
        Helper.logEvent(this::class.simpleName + ".kt", "onBLEDisConnected : $isConnected")
        // For example, (true, 0) reports success; (false, 0) and (true, -1) give the "unable to
        // connect" message; any other status, such as 133, shows the GATT status text.
        if (status == 0 || status == -1) {
            if (isConnected && status != -1) {
                showEventDialog("Information",
                    "Device List readed !",
                    true)
            } else {
                showEventDialog("Error",
                    "Unable to connect. Make sure the device is nearby.",
                    true)
            }
        } else {
            showEventDialog("Error",
                "Connection failed with GATT status : $status\n" +
                        "Try again or reactivating Bluetooth and retry",
                true)
        }
    }
    override fun onBLEResponseReceived(response: String) {
        Helper.logEvent(this::class.simpleName + ".kt", "onBLEResponseReceived : $response")
        // Only the first two characters, uppercased, choose the branch, so "b9..." is handled like
        // "B9..."; any other prefix is only logged.
        when(response.take(2).uppercase(Locale.ROOT)) {
            "B9" -> { // Device List
                // Characters 2 to 5 are a hex count: for "B900020A0B0C0D011A2B3C4D00" the count is
                // "0002", which gives 2.
                val nbDevices: Int = response.take(6).takeLast(4).toInt(16)
                val respData = response.substring(6)
                // Each record is 10 hex characters, 8 for the MAC and 2 for the status; in the
                // example this gives "0A0B0C0D01" and "1A2B3C4D00".
                val deviceChunks = respData.chunked(10) // Device BLE MAC in bytes + status
                // The list is replaced only when the record count matches the header, so a short
                // or padded reply leaves the earlier scanned_ble_tag contents untouched.
                if (deviceChunks.size == nbDevices) {
                    HelperVal.scanned_ble_tag.clear()
                    deviceChunks.forEach {
                        val bleMac = it.take(8).uppercase(Locale.ROOT)
                        // Any status byte other than "00" counts as active: "01" gives true and
                        // "00" gives false.
                        val active: Boolean = it.takeLast(2).toInt(16) != 0
                        HelperVal.scanned_ble_tag.add(
                            HelperVal.Companion.TagBLE(
                                "",
                                bleMac, "", true, active
                            )
                        )
                    }
                    // Disconnecting happens only after every record has been added, so the stored
                    // list is complete by the time the link is closed.
                    disconnect()
                } else {
                    showEventDialog("Error", "Error during device list reading : $response", true)
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------- //
    // Scanned devices log
    // ----------------------------------------------------------------------------------------- //
    private fun readLogDevices() {
        Helper.logEvent(this::class.simpleName + ".kt", "readLogDevices")
        // The file name is set before getLogs, so the read and the write in addLogDevices both use
        // the "devicesScanned" log.
        Helper.setLogsFileName("devicesScanned")
        val logs = Helper.getLogs()
        // Each line holds [address, name, type]; shorter lines are skipped
        val listDevices = logs.mapNotNull {
            // Each log line is parsed as its own JSON array, so a line must hold one complete
            // array.
            JSONArray(it).let { array ->
                if (array.length() >= 3) Triple(
                    array.getString(0),
                    array.getString(1),
                    array.getString(2))
                else null
            }
        }
        // The triple is stored as [address, name, type], but InfoDevice takes the type second and
        // the name last, so the fields are reordered here.
        listDevices.forEach { (address, name, type) ->
            Helper.addScannedDevices(
                InfoDevice(
                    address,
                    type,
                    0,
                    "",
                    name))
        }
    }
    private fun addLogDevices() {
        Helper.logEvent(this::class.simpleName + ".kt", "addLogDevices")
        Helper.setLogsFileName("devicesScanned")
        // Writes all the current scanned devices as one block, one JSON array per line, which
        // matches the per-line parsing in readLogDevices.
        Helper.log(Helper.scannedDevices.joinToString(separator = "\n") {
            JSONArray().apply {
                // Removing CR and LF keeps each device on a single line; an embedded newline would
                // split one entry into two unparsable lines.
                put(it.address.trim().replace("\n","").replace("\r",""))
                put(it.name.trim().replace("\n","").replace("\r",""))
                put(it.type.trim().replace("\n","").replace("\r",""))
            }.toString()
        }, true)
    }
    override fun onPause() {
        Helper.logEvent(this::class.simpleName + ".kt", "Master Paused")
        super.onPause()
        // Saving in onPause means the device list is written each time the screen loses focus,
        // including before the finish() calls that lead to another screen.
        addLogDevices()
    }
    override fun onResume() {
        super.onResume()
        Helper.logEvent(this::class.simpleName + ".kt", "Master Resumed")
        // Start scanning
        if (!Helper.isScanning()) {
            // Starts the BLE scan only when one is not already running, so repeated resumes do not
            // start a second scan.
            Helper.scanLeDevice(this, true)
        }
        // Check if the last returned Scan BLE MAC is a HUB BLE or not
        var toastedErr: String? = null
        // The label is first reset to an empty name and is filled in only when the stored hub
        // resolves to a type "76" device.
        findViewById<TextView>(ins.app.dotproject.R.id.snScanned).text =
            getString(ins.app.dotproject.R.string.sn_hub_ble_scanned, "")
        Helper.scannedDevices.find {
            it.name == HelperVal.scanned_master
        }.let {
            // The list-reading and verify buttons are enabled, with an orange border, only for a
            // resolved hub; otherwise they are disabled with a gray border.
            if (it != null && it.type == "76") {
                // LINK ACTIVE FOR END-USER
                findViewById<TextView>(ins.app.dotproject.R.id.snScanned).text =
                    getString(ins.app.dotproject.R.string.sn_hub_ble_scanned, HelperVal.scanned_master)
                val btn_verif = findViewById<Button>(ins.app.dotproject.R.id.verifTag)
                val btn_readList = findViewById<Button>(ins.app.dotproject.R.id.readList)
                btn_verif.isEnabled = true
                btn_readList.isEnabled = true
                val buttonColor = ContextCompat.getColor(this, R.color.olyntech_orange)
                // set button border
                val bgVerif = btn_verif.background
                // let is inline, so this return leaves onResume itself and skips the export button
                // setup, the hub check and readLogDevices for this resume.
                if (bgVerif !is RippleDrawable) return
                val innerVerif = bgVerif.getDrawable(0)
                if (innerVerif !is GradientDrawable) return
                // The 3 dp border is converted to pixels: at density 2.75 this is 8.25, which is
                // truncated to 8 px.
                val borderPxVerif = (3 * btn_verif.context.resources.displayMetrics.density).toInt()
                // mutate() gives this button its own drawable state, so changing the stroke does
                // not change other views that share the same background resource.
                innerVerif.mutate()
                innerVerif.setStroke(borderPxVerif, buttonColor)
                // set button border
                val bgReadList = btn_readList.background
                if (bgReadList !is RippleDrawable) return
                val innerReadList = bgReadList.getDrawable(0)
                if (innerReadList !is GradientDrawable) return
                val borderPxReadList = (3 * btn_readList.context.resources.displayMetrics.density).toInt()
                innerReadList.mutate()
                innerReadList.setStroke(borderPxReadList, buttonColor)
            } else {
                // LINK NOT ACTIVE IF NOT HUB BLE
                val btn_verif = findViewById<Button>(ins.app.dotproject.R.id.verifTag)
                btn_verif.isEnabled = false
                val btn_readList = findViewById<Button>(ins.app.dotproject.R.id.readList)
                btn_readList.isEnabled = false
                val buttonColor = ContextCompat.getColor(this, R.color.olyntech_gray)
                // set button border
                val bgVerif = btn_verif.background
                // As at 386, a background that is not a ripple over a GradientDrawable ends the
                // whole onResume early.
                if (bgVerif !is RippleDrawable) return
                val innerVerif = bgVerif.getDrawable(0)
                if (innerVerif !is GradientDrawable) return
                val borderPxVerif =
                    (3 * btn_verif.context.resources.displayMetrics.density).toInt()
                innerVerif.mutate()
                innerVerif.setStroke(borderPxVerif, buttonColor)
                // set button border
                val bgReadList = btn_readList.background
                if (bgReadList !is RippleDrawable) return
                val innerReadList = bgReadList.getDrawable(0)
                if (innerReadList !is GradientDrawable) return
                val borderPxReadList =
                    (3 * btn_readList.context.resources.displayMetrics.density).toInt()
                innerReadList.mutate()
                innerReadList.setStroke(borderPxReadList, buttonColor)
            }
        }
        // Export Logs button is always enabled
        findViewById<Button>(ins.app.dotproject.R.id.exportLogs).let {
            it.isEnabled = true
            val buttonColor = ContextCompat.getColor(this, R.color.olyntech_orange)
            val borderPx = (3 * it.context.resources.displayMetrics.density).toInt()
            // set button border
            val bg = it.background
            // Here too the return ends onResume, so the hub check and the log reload below depend
            // on this background's type.
            if (bg !is RippleDrawable) return
            val inner = bg.getDrawable(0)
            if (inner !is GradientDrawable) return
            inner.mutate()  // <-- VERY IMPORTANT!
            inner.setStroke(borderPx, buttonColor)
        }
        // An empty name skips the check entirely; a set name must match a scanned type "76"
        // device, or the screen warns and stops.
        if (HelperVal.scanned_master != "") {
            val master = Helper.scannedDevices.find {
                it.name == HelperVal.scanned_master
            }
            // scanned_tag is cleared both when the device is missing and when it is of the wrong
            // type, because null?.type also differs from "76".
            if (master?.type != "76") HelperVal.scanned_tag = ""
            if (master == null) toastedErr = "This device is not scanned yet"
            else if (master.type != "76") toastedErr = "This device is Not an HUB BLE"
            if (toastedErr != null) {
                // Posting to the decor view defers the dialog until the window is laid out,
                // instead of showing it in the middle of onResume.
                window.decorView.post {
                    showEventDialog("warning", toastedErr!!, true)
                    // Both names are cleared 500 ms later, after the dialog has been queued, so
                    // the next resume finds no hub set.
                    Handler(Looper.getMainLooper()).postDelayed({
                        HelperVal.scanned_master = ""
                        HelperVal.last_scanned_master = ""
                    }, 500)
                }
                // Returning here skips readLogDevices, so the devices in the log are not reloaded
                // on a resume that raised a warning.
                return
            }
        }
        // The check above uses scannedDevices as it stood before this reload, so a hub known only
        // from the log is not yet found at that point.
        readLogDevices()
        // Prompts only for a hub that differs from the one last connected; onBLEConnected and
        // connectMaster keep last_scanned_master in step.
        if (HelperVal.scanned_master != "" &&
                HelperVal.scanned_master != HelperVal.last_scanned_master) {
            // The tag state from the previous hub is dropped before the prompt, whatever the user
            // answers.
            HelperVal.scanned_ble_tag.clear()
            HelperVal.last_scanned_tag = ""
            HelperVal.scanned_tag = ""
            window.decorView.post {
                showEventDialog("Warning",
                    "Do you want to read Device List in Hub BLE ?",
                    isYesNo = true, positiveMSG = "Yes", negativeMSG = "No",
                    closeOnClick = false, onConfirm = { isConfirmed ->
                        if (isConfirmed) {
                            val info = Helper.scannedDevices.find {
                                it.name == HelperVal.scanned_master
                            }
                            info?.address?.let {
                                Helper.connectBLE(this, this, it,this)
                            }
                        } else {
                            Helper.dismissEventDialog()
                        }
                    })
            }
            // Persists the device list again right after the prompt is queued, so the log is
            // updated before the user replies.
            addLogDevices()
        }
    }
}
