/*
 * Runs the tag installation screen. It lists the tags gathered from QR scans, connects over BLE to
 * the chosen tag, and steps through a command/response exchange that writes rtcHex(), a
 * user-entered label and the hub's MAC address before reporting the result when the link drops.
 * Shared state lives in companion fields imported from HelperVal (scanned_tag, last_scanned_tag,
 * scanned_ble_tag, scanned_master), and Helper supplies scanning, connection, command writes,
 * dialogs and logging. onResume checks the scanned tag, enables or greys out the buttons and
 * offers to install a new tag. onBLEConnected picks the first command from initInProgress, each
 * response in onBLEResponseReceived picks the next write or a disconnect, and the private flags
 * decide which message onBLEDisConnected shows.
 */
package ins.app.dotproject.screens

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import ins.app.dotproject.helper.HelperVal.Companion.connect_after_check
import ins.app.dotproject.helper.HelperVal.Companion.control_from_tag
import ins.app.dotproject.helper.HelperVal.Companion.last_scanned_tag
import ins.app.dotproject.helper.HelperVal.Companion.qr_device
import ins.app.dotproject.helper.HelperVal.Companion.rtcHex
import ins.app.dotproject.helper.HelperVal.Companion.scanned_ble_tag
import ins.app.dotproject.helper.HelperVal.Companion.scanned_master
import ins.app.dotproject.helper.HelperVal.Companion.scanned_master_ble_mac
import ins.app.dotproject.helper.HelperVal.Companion.scanned_tag
import ins.app.dotproject.scan.QrScan

import org.json.JSONArray

import unnamed.Helper
import unnamed.Helper.Companion.BleCallback
import unnamed.Helper.Companion.addScannedDevices
import unnamed.Helper.Companion.connectBLE
import unnamed.Helper.Companion.disconnectBLE
import unnamed.Helper.Companion.isConnected
import unnamed.Helper.Companion.isScanning
import unnamed.Helper.Companion.log
import unnamed.Helper.Companion.logEvent
import unnamed.Helper.Companion.getLogs
import unnamed.Helper.Companion.scanLeDevice
import unnamed.Helper.Companion.setLogsFileName
import unnamed.Helper.Companion.scannedDevices
import unnamed.Helper.Companion.writeCMD
import unnamed.InfoDevice

/**
 * Activity that also receives the BLE callbacks; it passes itself as the callback to connectBLE,
 * so connection events and device responses for this screen arrive in the three override methods
 * below.
 */
class Tag : AppCompatActivity(), BleCallback {

    /**
     * Animator for the current scroll hint pulse; kept so that a later pulse, the timeout, a
     * scroll or a list deletion can cancel it.
     */
    private var scrollPulse: android.animation.Animator? = null
    /**
     * Set by the delete-list action so that the next pulseScrollView call clears any running pulse
     * and background instead of starting a new one; pulseScrollView resets it to false.
     */
    private var fromDeleted = false
    /**
     * Index into scanned_ble_tag, saved when rtcHex() is written and read back when the response
     * starting "9100" opens the label dialog.
     */
    private var index: Int = 0
    /**
     * Serial number saved alongside index for the same label dialog.
     */
    private var tag: String = ""

    /**
     * True while a full install is running, set by initTag and cleared by forceREF or on
     * disconnect; it makes checkConnectionAfterDelay write rtcHex() instead of "340000" and makes
     * onBLEDisConnected report a finished install.
     */
    private var initInProgress = false
    /**
     * Set when the user cancels the label dialog; the next onBLEDisConnected reports the abandon,
     * clears both init flags and shows nothing else.
     */
    private var initAbandon = false
    /**
     * True when the last disconnect came from an error response (flagDisconnect), so
     * onBLEDisConnected leaves out its "finished" messages; disconnect() sets it back to false.
     */
    private var isFlag = false

    private fun showEventDialog(
        title: String,
        message: String,
        isConfirmable: Boolean = false,
        isYesNo: Boolean = false,
        positiveMSG: String = "OK",
        negativeMSG: String = "Cancel",
        closeOnClick: Boolean = true,
        onConfirm: ((Boolean) -> Unit)? = null
    ) {
        // Logs the call, then forwards every argument unchanged to the shared Helper dialog.
        // onConfirm receives the user's choice when isYesNo is set.
        logEvent("Tag.kt", "showEventDialog")
        Helper.showEventDialog(
            title,
            message,
            isConfirmable,
            isYesNo,
            positiveMSG,
            negativeMSG,
            closeOnClick,
            onConfirm
        )
    }

    //region SCROLL ANIM

    private fun isScrollable(scrollView: ScrollView): Boolean {
        // A ScrollView holds a single child, so the first child's height is compared with the
        // viewport.
        val child = scrollView.getChildAt(0) ?: return false
        // A height of zero means the view has not been laid out yet, and that counts as not
        // scrollable.
        return child.height > scrollView.height && scrollView.height > 0
    }
    private fun pulseScrollView(scrollView: ScrollView) {
        // After the list is deleted the hint is removed rather than restarted, even if the view
        // could still scroll.
        if (fromDeleted) {
            scrollPulse?.cancel()
            scrollView.alpha = 1f
            scrollPulse = null

            scrollView.background = null

            fromDeleted = false
            return
        }
        // Nothing to hint at when the content fits; no pulse, timeout or scroll listener is set up
        // then.
        if (!isScrollable(scrollView)) return

        // Cancels a pulse from an earlier call so that only one animator targets the view.
        scrollPulse?.cancel()

        scrollView.background =   androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.scroll_pulse_bg)
        val animator = android.animation.AnimatorInflater.loadAnimator(this, R.animator.pulse)
        animator.setTarget(scrollView)
        animator.start()
        scrollPulse = animator

        // Stops the pulse and restores full alpha and no background 5000 ms after it starts,
        // whether or not the user scrolled.
        Handler(Looper.getMainLooper()).postDelayed({
            scrollPulse?.cancel()
            scrollView.alpha = 1f
            scrollPulse = null

            scrollView.background = null
        }, 5000)

        // The first scroll away from the top ends the hint early, since the user has found that
        // the list scrolls.
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                scrollPulse?.cancel()
                scrollView.alpha = 1f
                scrollPulse = null

                scrollView.background = null
            }
        }
    }

    //endregion

    //region BLE Related
    private fun updateTagList(list: MutableList<TagBLE>) {
        // Rebuilds the whole list on every call, adding one row per tag whose started flag is
        // true.
        logEvent("Tag.kt", "updateTagList")
        val tagListContainer = findViewById<LinearLayout>(R.id.tagListView)
        val tagScrollView = findViewById<ScrollView>(R.id.tagList)

        // Clears the old rows first so that repeated calls do not duplicate entries.
        tagListContainer.removeAllViews()

        for (tag in list) {
            if (tag.started) {
                val tagLayout = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 8, 0, 8)
                    // Row height is 25 dp turned into pixels; at a density of 2.0 that is (25 *
                    // 2.0).toInt() = 50 px.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                         (25 * resources.displayMetrics.density).toInt()
                    )
                    gravity = Gravity.CENTER_VERTICAL
                }

                val tagSerialView = TextView(this).apply {
                    text = tag.sn
                    textSize = 16f
                }
                tagLayout.addView(tagSerialView)
                tagListContainer.addView(tagLayout)
            }
        }

        // The 100 ms delay gives layout time to measure the new rows, since isScrollable treats an
        // unmeasured height of 0 as not scrollable.
        Handler(Looper.getMainLooper()).postDelayed({
            pulseScrollView(tagScrollView)
        }, 100L)
    }

    /**
     * Connects only when the address belongs to a scanned device whose type is "33"; an unknown
     * address gives null, which fails that check.
     */
    private fun connectTag(bleAddress: String) {
        logEvent("Tag.kt", "connectTag")
        if(scannedDevices.find { it.address == bleAddress }?.type == "33"){
            // connectBLE runs 500 ms later on the main looper, with this activity as both context
            // and callback, and the result arrives in onBLEConnected or onBLEDisConnected.
            Handler(Looper.getMainLooper()).postDelayed({
                connectBLE(this, this, bleAddress, this )
            },500)
        }
        else{
            // Clearing both shared tag fields stops onResume from offering this device again.
            showEventDialog("warning", "This device is Not an ACS BLE", true)
            scanned_tag = ""
            last_scanned_tag = ""
        }
    }
    /**
     * Picks the first command from the mode. An install writes rtcHex() and stores the serial and
     * index that the "9100" response needs later; a forced references run writes "340000".
     */
    private fun checkConnectionAfterDelay(tagSN: String, tagIndex: Int) {
        logEvent("Tag.kt", "checkConnectionAfterDelay")
        if (isConnected()) {
            if(initInProgress){
                writeCMD(rtcHex())
                tag = tagSN
                index = tagIndex
            }
            else {
                writeCMD("340000")
            }
        } else {
            // Reached when the link dropped between the connect callback and this check;
            // disconnect() clears isFlag, so the status given to onBLEDisConnected picks its
            // message.
            showEventDialog("warning", "Not connected !\nPlease retry later...", true)
            disconnect()
        }
    }
    private fun initTag(sn: String){
        logEvent("Tag.kt", "initTag")
        // Does nothing while a link is already open, so a second tap cannot start a parallel
        // install.
        if(isConnected()) return
        initInProgress = true
        // The QR serial is matched against the advertised device name to find the BLE address.
        val bleAddress = scannedDevices.find { it.name == sn }?.address
        if(bleAddress == null){
            showEventDialog( "warning", "Tag not found !\nPlease retry later...", true)
        }
        else{
            // Stores the address on the scanned_ble_tag entry with the same serial; onResume adds
            // that entry when the tag is first seen.
            scanned_ble_tag[scanned_ble_tag.indexOfFirst{ it.sn == sn }].address = bleAddress
            connectTag(bleAddress)
        }
    }
    private fun initialization(sn: String,label: String) {
        logEvent("Tag.kt", "initialization")
        // The dialog stays open while the label command is written; later response dialogs replace
        // it.
        showEventDialog("Information", "ACS BLE : $sn - $label\n Initialization in prrogress\nPlease wait...")
        // Each character becomes two hex digits of its char code; for example "AB" becomes "4142".
        val hexLabel = label.map { char ->
            (char.code.toString(16)).padStart(2, '0')
        }.joinToString("")
        // Byte count in hex: "4142" is 4 digits, so 2 bytes, giving "2"; a 16-character label
        // gives 16, which is "10".
        val length = (hexLabel.length / 2).toString(16)
        // With "AB" the command is "04010461" + "02" + "4142" = "04010461024142", then padded with
        // '0' to 74 characters.
        val labelCMD = (("04010461" + length.padStart(2, '0') + hexLabel).padEnd(74, '0'))
        writeCMD(labelCMD)
    }
    /**
     * Called when the device answers the rtcHex() write with a response starting "9100"; it asks
     * for the label and writes it only after the user confirms.
     */
    private fun showLabelDialog(sn: String, tagIndex: Int){
        logEvent("Tag.kt", "showLabelDialog")
        val popupView: View = layoutInflater.inflate(com.example.helper.R.layout.popup_perso_input, null)
        val displayTextView: TextView = popupView.findViewById(com.example.helper.R.id.displayed)
        displayTextView.text = getString(R.string.tag_label_text, sn)

        val inputEditText: EditText = popupView.findViewById(com.example.helper.R.id.inputText)
        // At most 16 characters on one line, so the label stays 16 bytes or fewer when every char
        // code fits in two hex digits.
        inputEditText.filters = arrayOf(InputFilter.LengthFilter(16))
        inputEditText.setSingleLine(true)
        // Closes the "Connected" event dialog so the two dialogs do not overlap.
        Helper.dismissEventDialog()
        val dialog = AlertDialog.Builder(this)
            .setTitle("Label Config")
            .setView(popupView)
            .setPositiveButton("Confirm") { _, _ ->
                val label = inputEditText.text.toString().trim().uppercase()
                // The label is trimmed and upper-cased, and the device gets the same text as the
                // stored label.
                scanned_ble_tag[tagIndex].label = label
                // Sends the label command; the reply is handled in the "8401" branch of
                // onBLEResponseReceived.
                initialization(sn,label)
            }
            .setNegativeButton("Cancel") { _, _ ->
                initAbandon = true
                // Cancel and back-dismiss both mark the install as abandoned before disconnecting,
                // so onBLEDisConnected shows "Initialization Abandoned !" instead of an error or
                // success message.
                disconnectBLE()
            }
            .setOnCancelListener {
                initAbandon = true
                disconnectBLE()
            }
            .create()
        // The window is null until the dialog is attached, hence the safe call.
        dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
        dialog.show()
    }
    /**
     * Moves on to ControlTag only when at least one tag is marked started and a hub serial has
     * been scanned; otherwise it warns and stays.
     */
    private fun finishInit(){
        logEvent("Tag.kt", "finishInit")
        // scanned_master is compared with the empty string, so an empty hub serial counts as no
        // hub selected.
        if (!scanned_ble_tag.any { it.started} || scanned_master == "") {
            showEventDialog( "warning", "Please, scan & install at least one tag before continuing.\nAnd please, make sure to select a HUB BLE before continuing.", true)
            return
        }
        startActivity(Intent(this, ControlTag::class.java),
            ActivityOptions.makeCustomAnimation(
                this, com.example.helper.R.anim.slide_in_top, com.example.helper.R.anim.slide_out_bottom
            ).toBundle()
        )
        // finish() removes this screen from the back stack, so the next screen does not return
        // here through it.
        finish()
    }
    //endregion

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // Helper.initDialogManager is called before any button can call showEventDialog, which
        // suggests the shared dialogs need it first.
        super.onCreate(savedInstanceState)

        Helper.initDialogManager(this)

        // Hardware back goes to the Master screen with a left slide and closes this one, the same
        // as the on-screen back button.
        onBackPressedDispatcher.addCallback(this) {
            startActivity(
                Intent(this@Tag, Master::class.java),
                ActivityOptions.makeCustomAnimation(
                    this@Tag, com.example.helper.R.anim.slide_in_left, com.example.helper.R.anim.slide_out_right
                ).toBundle()
            )
            finish()
        }

        setContentView(R.layout.tag_layout)
        // Sets the shared navigation flags each time this screen is created.
        control_from_tag = true
        connect_after_check = false

        val mainView = findViewById<View>(R.id.rootview)
        Helper.setInsets(this, mainView, window, com.example.helper.R.color.olyntech_background, com.example.helper.R.color.olyntech_background)

        val toQR = findViewById<ImageButton>(R.id.toQR)
        toQR.setOnClickListener {
            logEvent("Tag.kt", "toQR button clicked")

            // Sets the shared qr_device value before opening QrScan; the scan result comes back
            // through scanned_tag when this screen resumes.
            qr_device = 2
            startActivity(Intent(this, QrScan::class.java),
                ActivityOptions.makeCustomAnimation(
                    this, com.example.helper.R.anim.slide_in_bottom, com.example.helper.R.anim.slide_out_top
                ).toBundle()
            )
            finish()
        }

        val snView = findViewById<TextView>(R.id.snScanned)

        // Button Functions
        val initTagButton = findViewById<Button>(R.id.InitTag)
        // Asks first, then runs the full install (rtcHex, label, hub address) on the current
        // scanned_tag.
        initTagButton.setOnClickListener {
            logEvent("Tag.kt", "InitTag button clicked")

            showEventDialog(
                "Information", "Do you want to install this tag : $scanned_tag ?",
                isYesNo = true, positiveMSG = "Yes", negativeMSG = "No", closeOnClick = false
            ) { confirmed ->
                if (confirmed) {
                    // initTag leaves the dialog open (closeOnClick is false); later BLE dialogs
                    // take its place.
                    initTag(scanned_tag)
                } else {
                    logEvent("Tag.kt", "Abandon Install + Ref")
                    Helper.dismissEventDialog()
                }
            }
        }

        val forceREF = findViewById<Button>(R.id.forceREF)
        forceREF.setOnClickListener {
            logEvent("Tag.kt", "forceREF button clicked")

            showEventDialog(
                "Information", "Do you want to force the initialisation of references ?",
                isYesNo = true, positiveMSG = "Yes", negativeMSG = "No", closeOnClick = false
            ) { confirmed ->
                if (confirmed) {
                    logEvent("Tag.kt", "forceREF")
                    // Clearing initInProgress makes the connect callback write "340000" instead of
                    // starting an install, and makes the disconnect report the forced references
                    // run.
                    initInProgress = false
                    val sn = scanned_tag
                    // The same name-to-address lookup as initTag, but it does not check for an
                    // existing link and does not write the address into scanned_ble_tag.
                    val bleAddress = scannedDevices.find { it.name == sn }?.address
                    if (bleAddress == null) {
                        showEventDialog( "warning", "Tag not found !\nPlease retry later...", true)
                    } else {
                        connectTag(bleAddress)
                    }
                } else {
                    logEvent("Tag.kt", "Abandon forceREF")
                    Helper.dismissEventDialog()
                }
            }
        }

        val endInit = findViewById<Button>(R.id.endInit)
        endInit.setOnClickListener {
            logEvent("Tag.kt", "endInit button clicked")

            showEventDialog(
                "Information", "Have you finished scanning all the ACS BLE ?",
                isYesNo = true, positiveMSG = "Yes", negativeMSG = "No", closeOnClick = false
            ) { confirmed ->
                if (confirmed) {
                    logEvent("Tag.kt", "endInit")
                    // finishInit still checks for a started tag and a hub and may refuse to leave.
                    finishInit()
                } else {
                    logEvent("Tag.kt", "Abandon endInit")
                    Helper.dismissEventDialog()
                }
            }
        }

        val deleteList = findViewById<ImageButton>(R.id.deleteList)
        deleteList.setOnClickListener {
            logEvent("Tag.kt", "deleteList button clicked")

            showEventDialog("Warning", "Are you sure you want to delete the list ?",
                isYesNo = true, positiveMSG = "Yes", negativeMSG = "No"
            ) { confirmed ->
                if (confirmed) {
                    // fromDeleted makes the refresh below clear the scroll hint instead of pulsing
                    // an empty list.
                    fromDeleted = true
                    scanned_ble_tag.clear()
                    last_scanned_tag = ""
                    scanned_tag = ""
                    // Shows the serial label with an empty value now that the shared scanned tag
                    // has been cleared.
                    snView.text = getString(R.string.sn_tag_scanned, scanned_tag)
                    // Redraws from the now empty list.
                    updateTagList(scanned_ble_tag)
                }
            }
        }

        // Navigation Functions
        val backButton = findViewById<ImageButton>(R.id.back)
        backButton.setOnClickListener {
            logEvent("Tag.kt", "back button clicked")

            // Same destination and animation as the hardware back callback.
            startActivity(Intent(this, Master::class.java),
                ActivityOptions.makeCustomAnimation(
                    this, com.example.helper.R.anim.slide_in_left, com.example.helper.R.anim.slide_out_right
                ).toBundle()
            )
            finish()
        }

        val nextButton = findViewById<ImageButton>(R.id.next)
        nextButton.setOnClickListener {
            logEvent("Tag.kt", "next button clicked")

            // Goes to RealTime with no check on install state, unlike endInit.
            startActivity(Intent(this, RealTime::class.java),
                ActivityOptions.makeCustomAnimation(
                    this, com.example.helper.R.anim.slide_in_right, com.example.helper.R.anim.slide_out_left
                ).toBundle()
            )
            finish()
        }
    }
    private fun disconnect() {
        logEvent("Tag.kt", "disconnect")
        // Normal disconnect: clearing isFlag lets onBLEDisConnected show its success messages.
        isFlag = false
        disconnectBLE()
    }
    private fun flagDisconnect() {
        logEvent("Tag.kt", "flagDisconnect")
        // Error disconnect: setting isFlag stops onBLEDisConnected from reporting a finished run
        // after an error response.
        isFlag = true
        disconnectBLE()
    }
    /**
     * Called by Helper once the link is up; it looks up the tag by the current scanned_tag rather
     * than by the connected address.
     */
    override fun onBLEConnected(isConnected: Boolean, status: Int) {
        logEvent("Tag.kt", "onBLEConnected : $isConnected")
        showEventDialog("Information", "Connected", true)
        val sn = scanned_tag
        // indexOfFirst gives -1 when no entry has this serial, and that value is stored for the
        // label dialog.
        val index = scanned_ble_tag.indexOfFirst { it.sn == sn }
        checkConnectionAfterDelay(sn, index)
    }

    override fun onBLEDisConnected(isConnected: Boolean, status: Int) {
        logEvent("Tag.kt", "onBLEDisConnected : $isConnected")

        // Checked first so a user cancel wins over any status code.
        if (initAbandon) {
            initAbandon = false; initInProgress = false
            showEventDialog("Information", "Initialization Abandoned !", true)
            return
        }

        // Any status other than 0 or -1 is reported as a GATT failure and ends the handling.
        if (status != 0 && status != -1) {
            showEventDialog("Error", "Connection failed with GATT status : $status\nTry again or reactivating Bluetooth and retry", true)
            return
        }

        // Status 0 with isConnected true counts as a normal end of a run; isFlag stops a
        // "finished" message after an error response.
        if (isConnected && status != -1) {
            if (initInProgress && !isFlag) {
                // Records the tag as handled so onResume does not ask to install it again.
                last_scanned_tag = scanned_tag
                initInProgress = false
                showEventDialog("Information", "Initialization Finished !", true)
            } else if (!isFlag) {
                showEventDialog("Information", "Force References Initialization Finished !", true)
            }
            return
        }

        // The remaining cases are isConnected false, or status -1, which both give this error.
        showEventDialog("Error", "Unable to connect. Make sure the device is nearby.", true)
    }

    override fun onBLEResponseReceived(response: String) {
        logEvent("Tag.kt", "onBLEResponseReceived : $response")
        // Dispatches on the first four characters, uppercased; some branches also read characters
        // 5-6 or 5-8. Every error branch calls flagDisconnect before showing its warning.
        when (response.uppercase().take(4)){
            "9700" -> {
                // Characters 5-6 of the reply; for "9700FE" this gives "FE", the "already running
                // or stopped" case. "00" is accepted with no action.
                when (response.uppercase().take(6).takeLast(2)){
                    "00" -> {}
                    "FF" -> {
                        flagDisconnect()
                        showEventDialog("Warning", "Error in request format : $response", true)
                    }
                    "FE" -> {
                        flagDisconnect()
                        showEventDialog("Warning", "Installation already running or stopped : $response", true)
                    }
                    "FD" -> {
                        flagDisconnect()
                        showEventDialog("Warning", "Installation request rejected : $response", true)
                    }
                    "FC" -> {
                        flagDisconnect()
                        showEventDialog("Warning", "Device already installed : $response", true)
                    }
                    "01" -> {
                        flagDisconnect()
                        showEventDialog("Warning", "Installation stopped : $response", true)
                    }
                }
            }
            "9701" -> {
                // "970100" ends the run through disconnect(); any other code shows a warning and
                // keeps the link.
                if (response.uppercase().take(6).takeLast(2) == "00"){
                    disconnect()
                }
                else {
                    showEventDialog("warning", "Installation finished, at least one required network not connected...", true)
                }
            }
            "9100" -> {
                // Reply to the rtcHex() write; uses the serial and index stored by
                // checkConnectionAfterDelay.
                showLabelDialog(tag,index)
            }
            "91FF" -> {
                flagDisconnect()
                showEventDialog("Warning", "RTC update failed : $response", true)
            }
            "8401" -> {
                // A code of "FF" in characters 5-6 disconnects and warns; the when below still
                // runs on the same response.
                if (response.uppercase().take(6).takeLast(2) == "FF") {
                    flagDisconnect()
                    showEventDialog("Warning", "Error during param writing : $response", true)
                }
                // Characters 5-8; for "84010400" this is "0400", the label write case. That reply
                // leads to the hub address write, or to "17" when no hub is set.
                when (response.uppercase().take(8).takeLast(4)) {
                    "0400" -> {
                        if (scanned_master != ""){
                            // When the hub name is not among the scanned devices, the text
                            // "unknown" is used as its address.
                            val addressMaster = scannedDevices.find { it.name == scanned_master }?.address ?: "unknown"
                            scanned_master_ble_mac = addressMaster
                            // The MAC colons are removed, so "AA:BB:CC:DD:EE:FF" becomes
                            // "AABBCCDDEEFF" between the "04010648" prefix and the "0000" suffix.
                            writeCMD("04010648" + scanned_master_ble_mac.replace(":", "") + "0000")
                        }
                        else{
                            writeCMD("17")
                        }
                    }
                    "06FF" -> {
                        flagDisconnect()
                        showEventDialog("Warning", "Error during destination Master writing : $response", true)
                    }
                    "0600" -> {
                        // After the hub address is written, the next command is "17", the same one
                        // sent when no hub is set.
                        writeCMD("17")
                    }
                    "04FF" -> {
                        flagDisconnect()
                        showEventDialog("Warning", "Error during label writing : $response", true)
                    }
                }
            }
            else -> {
                // Replies to the forced references command start with "B4"; anything else reaching
                // this branch is treated as unexpected.
                if (response.uppercase().take(2) != "B4") {
                    flagDisconnect()
                    showEventDialog("Warning", "Unexpected answer received : $response", true)
                }
                else if (response.uppercase().take(4).takeLast(2) == "00"){
                    disconnect()
                    showEventDialog("warning", "References initialization Started : $response", true)
                }
                else if (response.uppercase().take(4).takeLast(2) == "FF"){
                    flagDisconnect()
                    showEventDialog("warning", "References initialisation Error : $response", true)
                }
            }
        }
    }

    /**
     * Saves the scanned devices on every pause so they can be read back into scannedDevices on the
     * next resume.
     */
    override fun onPause() {
        logEvent("Tag.kt", "Tag Paused")
        super.onPause()
        addLogDevices()
    }
    override fun onResume() {
        super.onResume()
        logEvent("Tag.kt", "Tag Resumed")
        // Restarts the BLE scan when it is not running, so scannedDevices keeps being filled while
        // this screen is shown.
        if (!isScanning()) {
            scanLeDevice(this,  true)
        }
        val tagDevice = scannedDevices.find { it.name == scanned_tag }
        // Buttons are enabled only when the scanned serial matches an advertised device of type
        // "33"; otherwise all three are disabled and drawn grey.
        if (tagDevice != null && tagDevice.type == "33") {
            findViewById<TextView>(R.id.snScanned).apply { text = getString(R.string.sn_tag_scanned, scanned_tag) }
            val endInit = findViewById<Button>(R.id.endInit).apply { isEnabled = true }
            val initTagButton = findViewById<Button>(R.id.InitTag).apply { isEnabled = true }
            val forceREF = findViewById<Button>(R.id.forceREF).apply { isEnabled = true }

            // The orange stroke marks the enabled state; the grey stroke in the else branch marks
            // the disabled state.
            val normalColor = ContextCompat.getColor(this, com.example.helper.R.color.olyntech_orange)

            (endInit.background as? RippleDrawable)?.getDrawable(0)?.let { drawable ->
                if (drawable is GradientDrawable) {
                    // The stroke is 3 dp in pixels; at a density of 2.75 that is (3 *
                    // 2.75).toInt() = 8 px.
                    val strokeWidth = (3 * endInit.context.resources.displayMetrics.density).toInt()
                    // mutate() gives this button its own drawable state, so changing the stroke
                    // does not recolour other views that share the resource.
                    drawable.mutate()
                    drawable.setStroke(strokeWidth, normalColor)
                } else return
            } ?: return
            (initTagButton.background as? RippleDrawable)?.getDrawable(0)?.let { drawable ->
                if (drawable is GradientDrawable) {
                    val strokeWidth = (3 * initTagButton.context.resources.displayMetrics.density).toInt()
                    drawable.mutate()
                    drawable.setStroke(strokeWidth, normalColor)
                } else return
            } ?: return
            (forceREF.background as? RippleDrawable)?.getDrawable(0)?.let { drawable ->
                if (drawable is GradientDrawable) {
                    val strokeWidth = (3 * forceREF.context.resources.displayMetrics.density).toInt()
                    drawable.mutate()
                    drawable.setStroke(strokeWidth, normalColor)
                } else return
            } ?: return
            // Adds the tag to the shared list only once per serial, marked started, with CR and LF
            // removed from the serial.
            if (!scanned_ble_tag.any { it.sn == scanned_tag }) {
                if (scanned_tag != ""){
                    scanned_ble_tag.add(
                        TagBLE(
                            address = "",
                            sn = scanned_tag.trim().replace("\n", "").replace("\r", ""),
                            label = "",
                            started = true,
                            installed = false
                        )
                    )
                    // Saves the devices right away so the new entry does not depend on a later
                    // pause.
                    addLogDevices()
                }
            }
        }
        else{
            // If a background is not a RippleDrawable with a GradientDrawable first layer, the
            // `return` below leaves onResume here, skipping the list refresh and the prompts that
            // follow.
            val endInit = findViewById<Button>(R.id.endInit).apply { isEnabled = false }
            val initTagButton = findViewById<Button>(R.id.InitTag).apply { isEnabled = false }
            val forceREF = findViewById<Button>(R.id.forceREF).apply { isEnabled = false }
            val grayColor = ContextCompat.getColor(this, com.example.helper.R.color.olyntech_gray)
            (endInit.background as? RippleDrawable)?.getDrawable(0)?.let { drawable ->
                if (drawable is GradientDrawable) {
                    val strokeWidth = (3 * endInit.context.resources.displayMetrics.density).toInt()
                    drawable.mutate()
                    drawable.setStroke(strokeWidth, grayColor)
                } else return
            } ?: return
            (initTagButton.background as? RippleDrawable)?.getDrawable(0)?.let { drawable ->
                if (drawable is GradientDrawable) {
                    val strokeWidth = (3 * initTagButton.context.resources.displayMetrics.density).toInt()
                    drawable.mutate()
                    drawable.setStroke(strokeWidth, grayColor)
                } else return
            } ?: return
            (forceREF.background as? RippleDrawable)?.getDrawable(0)?.let { drawable ->
                if (drawable is GradientDrawable) {
                    val strokeWidth = (3 * forceREF.context.resources.displayMetrics.density).toInt()
                    drawable.mutate()
                    drawable.setStroke(strokeWidth, grayColor)
                } else return
            } ?: return
        }

        // Redraws the list on every resume, since the shared list may have changed while another
        // screen was open.
        updateTagList(scanned_ble_tag)
        // The serial label starts empty here; the post further down fills it in only when the user
        // is asked about a new tag.
        findViewById<TextView>(R.id.snScanned).apply { text = getString(R.string.sn_tag_scanned, "") }
        findViewById<TextView>(R.id.masterBLE).apply {
            text = if (scanned_master == "") { getString(R.string.hub_ble_info, "Not Scanned")
            } else { getString(R.string.hub_ble_info, scanned_master) }
        }
        if (scanned_tag != ""){
            val bleDevice = scannedDevices.find { it.name == scanned_tag }
            // Any tag that is not an advertised type "33" device is cleared at once, including one
            // not found at all.
            if (bleDevice?.type != "33") {
                scanned_tag = ""
            }
            // Gives "Not an ACS BLE" for a device of another type, "not scanned yet" when no
            // device has that name, and null when the device is valid.
            val message = bleDevice?.takeIf { it.type != "33" }?.let { "This device is Not an ACS BLE" }?: if (bleDevice == null) "This device is not scanned yet" else null
            if (message != null) {
                // Posting to the decor view delays the dialog until the window is attached.
                window.decorView.post {
                    showEventDialog("warning", message, true)
                    // Both shared tag fields are cleared 500 ms later, after the dialog is shown.
                    Handler(Looper.getMainLooper()).postDelayed({
                    scanned_tag = ""
                    last_scanned_tag = ""
                    }, 500)
                }
                // Leaving early also skips readLogDevices on this resume.
                return
            }
        }
        // Merges the devices saved in earlier sessions into scannedDevices before the install
        // prompt.
        readLogDevices()
        if (scanned_tag != "") {
            // Only a tag not yet handled gets the prompt, so returning to this screen with the
            // same scan does not ask twice.
            if (scanned_tag != last_scanned_tag) {
                window.decorView.post {
                    findViewById<TextView>(R.id.snScanned).apply { text = getString(R.string.sn_tag_scanned, scanned_tag) }
                    showEventDialog("Initialisation", getString(R.string.tag_init_text, scanned_tag), true, true, "Yes", "No",false)
                    { confirmed ->
                        last_scanned_tag = scanned_tag
                        // last_scanned_tag is set before the branch, so either answer counts as
                        // handled and the prompt will not repeat.
                        if (confirmed) {
                            initTag(scanned_tag)
                        } else {
                            Helper.dismissEventDialog()
                            updateTagList(scanned_ble_tag)
                        }
                    }
                }
            }
        }
    }

    private fun addLogDevices() {
        logEvent("Tag.kt", "addLogDevices")
        // setLogsFileName runs before log(), which directs the entries to the device file that
        // readLogDevices reads.
        setLogsFileName("devicesScanned")
        // One line per device, each a three-item JSON array [address, name, type] with whitespace,
        // CR and LF stripped, so no field can break a line.
        val logEntry = scannedDevices.joinToString("\n") { device ->
            val address = device.address.trim().replace("\n", "").replace("\r", "")
            val name = device.name.trim().replace("\n", "").replace("\r", "")
            val type = device.type.trim().replace("\n", "").replace("\r", "")

            JSONArray().apply {
                put(address)
                put(name)
                put(type)
            }.toString()
        }
        // log() receives all lines as one entry; readLogDevices splits them again through
        // getLogs().
        log(logEntry, true)
    }

    private fun readLogDevices() {
        logEvent("Tag.kt", "readLogDevices")
        // Points logging at the same file addLogDevices writes to before reading it.
        setLogsFileName("devicesScanned")
        getLogs().mapNotNull { logJSON ->
            val logArray = JSONArray(logJSON)
            // Arrays with fewer than three items are skipped; extra items are ignored.
            if (logArray.length() >= 3) {
                Triple(logArray.getString(0), logArray.getString(1), logArray.getString(2))
            } else null
        }.forEach { (address, name, type) ->
            addScannedDevices(InfoDevice(address, type, 0, "", name))
        }
    }
    //endregion
}
