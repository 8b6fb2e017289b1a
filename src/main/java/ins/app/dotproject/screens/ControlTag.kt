/*
 * Drives a BLE hub: it watches the hub's advertisements for a count of found tags, runs an
 * installation sequence, and reads back the hub's device list. Each button sets the shared
 * HelperVal flags control_from_tag and connect_after_check and the local errorWatching, then
 * connects through Helper. onBLEConnected picks the first command from those flags.
 * onBLEResponseReceived matches each reply by its hex prefix and writes the next command or
 * disconnects, and onBLEDisConnected decides what follows. In the install flow the first clean
 * disconnect starts a beacon watch, and the end of that watch reconnects to read the list.
 */
package ins.app.dotproject.screens

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.example.helper.R

import ins.app.dotproject.helper.HelperVal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.takeWhile

import unnamed.Helper

/**
 * Every connectBLE call here passes this activity as the callback, so Helper reports connection,
 * reply and disconnection events to the onBLE methods below.
 */
class ControlTag : AppCompatActivity(), Helper.Companion.BleCallback {

    /* ---------------------------------------------------------
     *  UI components
     * --------------------------------------------------------- */
    private lateinit var rootView: ConstraintLayout

    /**
     * Hidden while a watch runs, with the progress layout in its place, and shown again when the
     * watch's result dialog is confirmed.
     */
    internal lateinit var beaconWatching: Button
    private lateinit var install: Button
    private lateinit var readList: Button
    private lateinit var quit: Button
    private lateinit var settings: ImageView
    private lateinit var tagListView: LinearLayout
    internal lateinit var progressBarLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    /* ---------------------------------------------------------
     *  Internal state / business data
     * --------------------------------------------------------- */
    private val readDeviceList = mutableListOf<HelperVal.Companion.TagBLE>()
    /**
     * Set once onResume has started a connection to the matched hub, so later resumes don't
     * connect again; only onCreate clears it.
     */
    private var isRunning = false
    /**
     * Set by flagDisconnect just before disconnecting and cleared on each new connection;
     * onBLEDisConnected reads it to report an error instead of continuing the flow.
     */
    private var isFlag  = false                 // install error flag
    /**
     * Set when ScanSettings is opened, so the next onResume only reloads settings and skips the
     * redraw and the reconnect.
     */
    private var noResume = false
    /**
     * Set when a beacon watch ends with more or fewer than the expected count; it makes the next
     * connection and the 8402 reply go straight to the list read with 39.
     */
    internal var errorWatching = false
    /**
     * While true it suppresses the final install-finished dialog; onCreate sets it false.
     */
    private var isResetParam = false
    /**
     * Beacon-watch length in seconds; loadValue replaces it on every resume, with 120 when no
     * preference is stored.
     */
    private var timeoutMulti  = 12
    /**
     * When true, each matching advertisement's manufacturer bytes are shown as a hex toast during
     * a watch.
     */
    internal var needToast = false

    /* ---------------------------------------------------------
     *  Dialog helpers
     * --------------------------------------------------------- */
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
        Helper.logEvent("ControlTag.kt", "showEventDialog")
        // Forwards every argument unchanged to Helper after logging.
        Helper.showEventDialog(title, message, isConfirmable, isYesNo, positiveMSG, negativeMSG, closeOnClick, onConfirm)
    }

    /* ---------------------------------------------------------
     *  Lifecycle
     * --------------------------------------------------------- */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Helper.initDialogManager(this)
        // Back navigation does the same as the quit button: it returns to Tag or Master, depending
        // on control_from_tag, with a slide animation, and then finishes this screen.
        onBackPressedDispatcher.addCallback(this) {
            val options = ActivityOptions.makeCustomAnimation(
                this@ControlTag,
                R.anim.slide_in_bottom,
                R.anim.slide_out_top
            )
            if(HelperVal.control_from_tag){
                startActivity(Intent(this@ControlTag, Tag::class.java),options.toBundle())
            } else {
                startActivity(Intent(this@ControlTag, Master::class.java),options.toBundle())
            }
            finish()
        }
        setContentView(ins.app.dotproject.R.layout.control_tag_layout)

        // Only the local flags are reset for a new instance; the HelperVal flags are shared and
        // keep their values across screens.
        isRunning = false
        isFlag = false
        errorWatching = false
        isResetParam = false

        rootView = findViewById(ins.app.dotproject.R.id.rootview)
        Helper.setInsets(this, rootView, window, R.color.olyntech_background, R.color.olyntech_background)

        tagListView       = findViewById(ins.app.dotproject.R.id.tagListView)
        beaconWatching    = findViewById(ins.app.dotproject.R.id.beaconWatching)
        progressBarLayout = findViewById(ins.app.dotproject.R.id.progressBarLayout)
        progressBar       = findViewById(ins.app.dotproject.R.id.progressBar)
        progressText      = findViewById(ins.app.dotproject.R.id.progressText)
        install           = findViewById(ins.app.dotproject.R.id.install)
        readList          = findViewById(ins.app.dotproject.R.id.readList)
        quit              = findViewById(ins.app.dotproject.R.id.quit)

        /* ── Flow Beacon Watching button ────────────────────────────── */
        beaconWatching.setOnClickListener {
            // A plain watch on the hub's MAC that expects one count per tag in
            // HelperVal.scanned_ble_tag; with control_from_tag false, its confirmed result leads
            // to a list read rather than an install.
            Helper.logEvent("ControlTag.kt", "beaconWatching button clicked")
            errorWatching = false
            HelperVal.control_from_tag = false
            updateProgress(0, HelperVal.scanned_ble_tag.size)
            startBeaconWatch(
                targetDeviceAddress = HelperVal.scanned_master_ble_mac,
                totalExpected    = HelperVal.scanned_ble_tag.size
            )
        }
        /* ── Flow Installation button ────────────────────────────── */
        install.setOnClickListener {
            // control_from_tag true with connect_after_check false makes onBLEConnected send the
            // RTC command first, and makes the later clean disconnect start the post-install
            // beacon watch.
            Helper.logEvent("ControlTag.kt", "install button clicked")
            errorWatching = false
            HelperVal.control_from_tag = true
            HelperVal.connect_after_check = false
            updateProgress(0, HelperVal.scanned_ble_tag.size)
            Helper.connectBLE(this,this,HelperVal.scanned_master_ble_mac,this)
        }
        /* ── Flow View Device List button ───────────────────────────── */
        readList.setOnClickListener {
            // With control_from_tag false, onBLEConnected writes 39, and the B9 reply fills the
            // list.
            Helper.logEvent("ControlTag.kt", "readList button clicked")
            errorWatching = false
            HelperVal.control_from_tag = false
            updateProgress(0, HelperVal.scanned_ble_tag.size)
            Helper.connectBLE(this,this,HelperVal.scanned_master_ble_mac,this)
        }
        /* ── Leave this activity ────────────────────────────────────── */
        quit.setOnClickListener {
            Helper.logEvent("ControlTag.kt", "quit button clicked")
            val options = ActivityOptions.makeCustomAnimation(
                this@ControlTag,
                R.anim.slide_in_bottom,
                R.anim.slide_out_top
            )
            if(HelperVal.control_from_tag){
                startActivity(Intent(this@ControlTag, Tag::class.java),options.toBundle())
            } else {
                startActivity(Intent(this@ControlTag, Master::class.java),options.toBundle())
            }
            finish()
        }
        /* ── Open scan settings ────────────────────────────── */
        settings = findViewById(ins.app.dotproject.R.id.settings)
        settings.setOnClickListener {
            Helper.logEvent("ControlTag.kt", "settings button clicked")
            noResume = true
            val intent = Intent(this, ScanSettings::class.java)
            startActivity(intent)
        }

    }

    override fun onResume() {
        super.onResume()
        Helper.logEvent("ControlTag.kt", "ControlTag Resumed")
        // Coming back from ScanSettings, the dialogs are handed back to this screen.
        Helper.initDialogManager(this)
        // Settings are reloaded before the early return, so a timeout or toast option changed in
        // ScanSettings applies at once.
        loadValue()
        if(noResume) {
            noResume = false
            return
        }
        // Shows "Not Scanned" when no hub name is stored.
        findViewById<TextView>(ins.app.dotproject.R.id.masterBLE).text =
            if(HelperVal.scanned_master == "") getString(ins.app.dotproject.R.string.hub_ble_info,"Not Scanned") else  getString(ins.app.dotproject.R.string.hub_ble_info,HelperVal.scanned_master)
        updateTagList(HelperVal.scanned_ble_tag)

        var selected = false
        // Looks for the stored hub name among Helper's scanned devices. The first match gives the
        // MAC that every later connect and watch on this screen uses.
        for (device in Helper.scannedDevices) {
            if (device.name == HelperVal.scanned_master) {
                if (!isRunning) {
                    isRunning = true
                    val foundDevice = Helper.scannedDevices.find { it.name == HelperVal.scanned_master }
                    HelperVal.scanned_master_ble_mac = foundDevice?.address ?: "unknown"
                    // This connect runs with whatever control_from_tag and connect_after_check
                    // already hold, so onBLEConnected chooses the first command from the flow that
                    // led to this screen.
                    Helper.connectBLE(this,this,HelperVal.scanned_master_ble_mac,this)
                }
                selected = true
                break
            }
        }

        if (!selected) {
            // Posted to the decor view's queue, so the dialog appears after onResume has returned.
            window.decorView.post {
                showEventDialog("Warning", "This Hub BLE is not scanned yet.",true)
            }
        }
    }

    private fun loadValue() {
        Helper.logEvent("ControlTag.kt", "loadValue")
        val pref = getSharedPreferences("savedInstance", Context.MODE_PRIVATE)
        timeoutMulti = pref.getInt("multiTimeout",120)
        needToast = pref.getBoolean("toastValue",false)
    }

    /* ---------------------------------------------------------
     *  Device-list UI helpers
     * --------------------------------------------------------- */
    private fun updateTagList(devices: List<HelperVal.Companion.TagBLE>) {
        Helper.logEvent("ControlTag.kt", "updateTagList")
        // Rows are rebuilt from scratch on each call, so the list shows exactly the given devices,
        // in their order.
        tagListView.removeAllViews()

        devices.forEach { device ->
            val itemLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 8, 0, 8)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER_VERTICAL
            }

            val nameText = TextView(this).apply {
                text = device.sn
                textSize = 20f
            }

            // Example at density 2.0: circles of 70 px, the started circle 60 px after the SN
            // text, and the installed circle 150 px after that; the row padding of 8 is in raw
            // pixels and is not scaled.
            val density = resources.displayMetrics.density
            val circleSizePx = (35 * density).toInt()
            val spacingPx    = (75 * density).toInt()

            val startedIndicator = View(this).apply {
                val background = GradientDrawable()
                background.shape = GradientDrawable.OVAL
                // Green means true and red means false; the installed circle below follows the
                // same rule.
                if(device.started) { background.setColor(ContextCompat.getColor(this@ControlTag, R.color.olyntech_green)) }
                else { background.setColor(ContextCompat.getColor(this@ControlTag, R.color.red)) }
                this.background = background
                layoutParams = LinearLayout.LayoutParams(circleSizePx, circleSizePx).apply {
                    marginStart = (30 * density).toInt()
                }
            }

            val installedIndicator = View(this).apply {
                val background = GradientDrawable()
                background.shape = GradientDrawable.OVAL
                if(device.installed) { background.setColor(ContextCompat.getColor(this@ControlTag, R.color.olyntech_green)) }
                else { background.setColor(ContextCompat.getColor(this@ControlTag, R.color.red)) }
                this.background = background
                layoutParams = LinearLayout.LayoutParams(circleSizePx, circleSizePx).apply {
                    marginStart = spacingPx
                }
            }

            itemLayout.addView(nameText)
            itemLayout.addView(startedIndicator)
            itemLayout.addView(installedIndicator)
            tagListView.addView(itemLayout)
        }
    }

    private fun updateDeviceList(data: List<HelperVal.Companion.TagBLE>) {
        Helper.logEvent("ControlTag.kt", "updateDeviceList")
        // Redraws with the list read from the hub, not with HelperVal.scanned_ble_tag; the next
        // full onResume redraws from HelperVal again.
        showEventDialog("Information", "Device List Updated",true)
        updateTagList(data)
    }

    /* ---------------------------------------------------------
     *  Progress-bar helper
     * --------------------------------------------------------- */
    internal fun updateProgress(found: Int, total: Int) {
        Helper.logEvent("ControlTag.kt", "updateProgress")
        progressBar.max = total
        // The bar is clamped to its maximum while the text gets the raw values. Example: found 7
        // of 5 fills the bar and passes 7 and 5 to the text.
        progressBar.progress = found.coerceAtMost(total)
        progressText.text = getString(ins.app.dotproject.R.string.watch_beacon, found, total)
    }

    /**
     * Changes only a button whose background is a RippleDrawable with a GradientDrawable as layer
     * 0; any other background is left untouched. Example: 3 dp at density 2.75 gives 8.25, which
     * is truncated to 8 px.
     */
    private fun setBorderColor(button: Button, colorInt: Int, strokeWidthDp: Int = 3) {
        (button.background as? RippleDrawable)
            ?.getDrawable(0)
            ?.let { it as? GradientDrawable }
            ?.let { gradient ->
                val strokePx = (strokeWidthDp * button.context.resources.displayMetrics.density).toInt()
                // mutate gives this button its own drawable state, so the new stroke isn't shared
                // with other views built from the same resource.
                gradient.mutate()
                gradient.setStroke(strokePx, colorInt)
            }
    }

    /**
     * Locks or unlocks every control except beaconWatching, which is hidden during a watch
     * instead. Enabled controls get an orange border and tint; disabled ones get gray.
     */
    internal fun stateOfButton(enabled: Boolean){
        val color = if(enabled) ContextCompat.getColor(this, R.color.olyntech_orange) else ContextCompat.getColor(this, R.color.olyntech_gray)
        setBorderColor(install, color)
        setBorderColor(readList, color)
        setBorderColor(quit, color)
        settings.imageTintList = ColorStateList.valueOf(color)

        install.isEnabled = enabled
        readList.isEnabled = enabled
        quit.isEnabled = enabled
        settings.isEnabled = enabled
    }

    /* ---------------------------------------------------------
     *  "Beacon Watch" part
     * --------------------------------------------------------- */
    @OptIn(ExperimentalStdlibApi::class)
    private fun startBeaconWatch(
        targetDeviceAddress: String,
        totalExpected       : Int,
        timeoutMs           : Long = timeoutMulti * 1_000L,
    ) {
        // The default timeoutMs is read from timeoutMulti when the call is made, so 120 gives a
        // 120000 ms watch. The coroutine runs in lifecycleScope and is cancelled when the activity
        // is destroyed.
        Helper.logEvent("ControlTag.kt", "startBeaconWatch")
        stateOfButton(false)

        // Init UI
        if (progressBarLayout.visibility != View.VISIBLE) {
            // The start state is set only if no watch is already showing.
            progressBarLayout.visibility = View.VISIBLE
            progressText.text = getString(ins.app.dotproject.R.string.watch_beacon, 0, totalExpected)
            beaconWatching.visibility = View.GONE
        }

        fun formatTime(ms: Long): String {
            // Negative remainders clamp to zero: 125000 ms gives 02:05, and -400 ms gives 00:00.
            val totalSec = (ms / 1_000).coerceAtLeast(0)
            val minutes = totalSec / 60
            val seconds = totalSec % 60
            return String.format("%02d:%02d", minutes, seconds)
        }

        val timerTextView = findViewById<TextView>(ins.app.dotproject.R.id.timeText)

        lifecycleScope.launch {
            var lastCount = 0

            // Runs beside the scan collection in the same scope and is cancelled once the
            // collection ends, however it ended.
            val timerJob = launch(Dispatchers.Main) {
                // Count down the remaining watch time
                val endTime = System.currentTimeMillis() + timeoutMs
                while (isActive) {
                    // The remaining time is recomputed from the clock on each tick, so slow ticks
                    // don't add up; the loop stops after it has shown 00:00.
                    val remaining = endTime - System.currentTimeMillis()
                    timerTextView.text = formatTime(remaining)
                    if (remaining <= 0) break
                    delay(1_000)
                }
            }

            // Returns null on timeout. lastCount holds the last count either way, and only
            // lastCount decides the result below.
            withTimeoutOrNull(timeoutMs) {
                showEventDialog("Warning", "Watching for device...",true)
                // takeWhile tests each new scan result before collect sees it. Once the count
                // reaches totalExpected, the flow completes on the next result to arrive, not at
                // once; with totalExpected 0 it completes on the first result.
                Helper.scanResults
                    .takeWhile { lastCount < totalExpected }
                    .collect { result ->
                        val devAddr = result.device.address ?: return@collect
                        // Only the hub's own advertisements count.
                        if (devAddr != targetDeviceAddress) return@collect
                        val scanRecord = result.scanRecord ?: return@collect
                        // Only advertisements that carry manufacturer data under ID 0x1409 are
                        // read.
                        val manu = scanRecord.getManufacturerSpecificData(0x1409) ?: return@collect
                        if (needToast) Toast.makeText(this@ControlTag,"data : " + manu.toHexString(), Toast.LENGTH_LONG).show()
                        // Payloads of any other length are dropped after the optional toast.
                        if (manu.size != 14) return@collect

                        // Bytes 12 and 13 form a big-endian count, and masking with 0xFF undoes
                        // Kotlin's signed bytes. Example: 0x01, 0x02 gives 258, and 0x00, 0xFF
                        // gives 255 rather than -1.
                        val foundCount = ((manu[12].toInt() and 0xFF) shl 8) or (manu[13].toInt() and 0xFF)
                        // The UI is updated only when the count changes; a lower count replaces
                        // the old one too.
                        if (foundCount != lastCount) {
                            lastCount = foundCount
                            updateProgress(lastCount, totalExpected)
                        }
                    }
            }

            // Reached after completion or timeout; the buttons come back before the result dialog
            // is shown.
            timerJob.cancel()
            stateOfButton(true)
            // Each outcome waits for the dialog to be confirmed, then restores the watch button
            // and reconnects. An exact match leaves errorWatching unchanged, while an over-count
            // or a timeout sets it. Example: 4 of 5 at timeout shows "4/5 devices found".
            if (lastCount == totalExpected) {
                showEventDialog("Warning", "All devices found",true,onConfirm = fun(_: Boolean) {
                    if (progressBarLayout.visibility == View.VISIBLE) {
                        progressBarLayout.visibility = View.GONE
                        beaconWatching.visibility = View.VISIBLE
                    }
                    Helper.connectBLE(this@ControlTag, this@ControlTag, HelperVal.scanned_master_ble_mac, this@ControlTag)
                })
            } else if(lastCount > totalExpected){
                showEventDialog("Warning", "All devices found",true,onConfirm = fun(_: Boolean) {
                    if (progressBarLayout.visibility == View.VISIBLE) {
                        progressBarLayout.visibility = View.GONE
                        beaconWatching.visibility = View.VISIBLE
                    }
                    errorWatching = true
                    Helper.connectBLE(this@ControlTag, this@ControlTag, HelperVal.scanned_master_ble_mac, this@ControlTag)
                })
            } else {
                showEventDialog("Warning", "Timeout : $lastCount/$totalExpected devices found",true,onConfirm = fun(_: Boolean) {
                    if (progressBarLayout.visibility == View.VISIBLE) {
                        progressBarLayout.visibility = View.GONE
                        beaconWatching.visibility = View.VISIBLE
                    }
                    errorWatching = true
                    Helper.connectBLE(this@ControlTag, this@ControlTag, HelperVal.scanned_master_ble_mac, this@ControlTag)
                })
            }
        }
    }

    /* ---------------------------------------------------------
     *  "Flow Installation" part
     * --------------------------------------------------------- */
    /* ── Gatt Part ────────────────────────────── */
    private fun disconnect(){
        Helper.logEvent("ControlTag.kt", "disconnect")
        // Ends the exchange without the error flag, so onBLEDisConnected can move the flow on.
        Helper.disconnectBLE()
    }

    private fun flagDisconnect(){
        Helper.logEvent("ControlTag.kt", "flagDisconnect")
        // The flag is set before disconnecting, so it is already in place when the disconnect
        // callback reads it.
        isFlag = true
        Helper.disconnectBLE()
    }

    override fun onBLEConnected(isConnected: Boolean, status: Int) {
        Helper.logEvent("ControlTag.kt", "onBLEConnected : $isConnected")
        // An error flag belongs to one connection: a retry starts without it.
        isFlag = false
        showEventDialog("Information", "Connected",true)
        // errorWatching is checked first and overrides the flow flags, so a watch with a wrong
        // count always leads to the list read.
        if(errorWatching) { Helper.writeCMD("39"); return }
        // Returns for every non-install flow, so the two checks after it only see control_from_tag
        // true. The first install connection writes the RTC command; a connection after the watch
        // writes 39.
        if(!HelperVal.control_from_tag) { Helper.writeCMD("39"); return }
        if(HelperVal.control_from_tag && !HelperVal.connect_after_check) { Helper.writeCMD(HelperVal.rtcHex()); return }
        if(HelperVal.control_from_tag && HelperVal.connect_after_check) { Helper.writeCMD("39"); return }
    }

    override fun onBLEResponseReceived(response: String) {
        Helper.logEvent("ControlTag.kt", "onBLEResponseReceived : $response")
        // Replies are matched by upper-cased prefix in this order, with the 2-char B9 and BA
        // before the 4-char codes. A reply that matches none of them ends the exchange with the
        // error flag.
        when {
            /* 👀  View Device List ---------------------------------------------------- */
            response.take(2).uppercase() == "B9" -> {
                // Chars 3 to 6 give the hex count, and the rest splits into 10-char entries.
                // Example: B90002AABBCCDD011122334400 gives count 2, with AABBCCDD01 installed and
                // 1122334400 not installed.
                val deviceCount = response.take(6).takeLast(4).toInt(16)
                val deviceDataString = response.substring(6, response.length)
                val deviceChunk = deviceDataString.chunked(10)       // 8-char SN + 2-char install flag
                // On a mismatch the previous list is kept and the connection stays open.
                if (deviceChunk.size != deviceCount) {
                    showEventDialog("Warning", "Error during device list reading : $response",true)
                    return
                }
                // Each entry gets the upper-cased SN and whether its flag is nonzero; the other
                // text fields stay empty, and the fourth argument is true.
                readDeviceList.clear()
                deviceChunk.forEach { chunk ->
                    val sn = chunk.take(8).uppercase()
                    val installBool = chunk.takeLast(2).toInt(16) != 0
                    readDeviceList.add(HelperVal.Companion.TagBLE("", sn,"", true, installBool))
                }
                updateDeviceList(readDeviceList)
                disconnect()
            }
            /* ✅  Destination Master answer -------------------------------------------- */
            response.take(2).uppercase() == "BA" -> {
                // Only the second byte is checked. 00 ends the exchange cleanly, FF and FE end it
                // with the error flag, and any other value leaves the connection open with nothing
                // written.
                when (response.uppercase().take(4).takeLast(2)) {
                    "00" -> {disconnect()}
                    "FF" -> { flagDisconnect(); showEventDialog("Warning", "Error wrong request format : $response",true) }
                    "FE" -> { flagDisconnect(); showEventDialog("Warning", "Error, too much devices : $response",true) }
                }
            }
            /* ✅  Destination Master read answer --------------------------------------- */
            response.take(4).uppercase() == "8301" -> {
                // Chars 5 to 8 select the case; only 1E0D and 1EFF are acted on.
                when (response.uppercase().take(8).takeLast(4)) {
                    "1E0D" -> {
                        // A 4-digit hex count followed by every tag SN in order. Example: three
                        // tags AAAAAAAA, BBBBBBBB and CCCCCCCC give
                        // 3A0003AAAAAAAABBBBBBBBCCCCCCCC; 12 tags give the count 000c, because
                        // toString(16) yields lowercase.
                        val masterToSet = HelperVal.scanned_ble_tag.size.toString(16).padStart(4, '0') + HelperVal.scanned_ble_tag.joinToString("") { it.sn }
                        Helper.writeCMD("3A$masterToSet")
                    }
                    "1EFF" -> { flagDisconnect(); showEventDialog("Warning", "Error during destination Master reading : $response",true) }
                }
            }
            /* ✅  Param[2] write answer ------------------------------------------------ */
            response.take(4).uppercase() == "8402" -> {
                // Chars 5 to 12 hold two 4-char answers, one per parameter. Both are checked
                // before the follow-up below runs.
                val paramAnswers = response.uppercase().take(12).takeLast(8)
                val paramAnswer1 = paramAnswers.take(4)
                val paramAnswer2 = paramAnswers.takeLast(4)
                when (paramAnswer1) {
                    "8200" -> {}
                    "82FF" -> { flagDisconnect(); showEventDialog("Warning", "Error during SFN_EN Param writing : $response",true) }
                }
                when (paramAnswer2) {
                    "2300" -> {}
                    "23FF" -> { flagDisconnect(); showEventDialog("Warning", "Error during BLE_SCAN_SEQ Param writing : $response",true) }
                }
                // Goes on to the list read when the watch had an error or the install has already
                // passed its check; otherwise it ends the exchange.
                if(errorWatching || HelperVal.connect_after_check) Helper.writeCMD("39") else disconnect()
            }
            /* 🚀 RTC update OK, start installation ------------------------------------- */
            response.take(4).uppercase() == "9100" -> {
                showEventDialog("Warning", "Installation started...")
                // The RTC reply was accepted, so 17 is written to start the installation.
                Helper.writeCMD("17")
            }
            /* 🚀 RTC Fail --------------------------------------------------------------- */
            response.take(4).uppercase() == "91FF" -> { flagDisconnect(); showEventDialog("Warning", "RTC update failed : $response",true) }
            /* ❌  Installation status --------------------------------------------------- */
            response.take(4).uppercase() == "9700" -> {
                // The third byte carries the status. 00 keeps the connection open, each listed
                // error code ends it with the flag, and unlisted codes are ignored.
                when (response.uppercase().take(6).takeLast(2)) {
                    "00" -> showEventDialog("Warning", "Installation in progress...")
                    "01" -> { flagDisconnect(); showEventDialog("Warning", "Installation stopped : $response",true) }
                    "FF" -> { flagDisconnect(); showEventDialog("Warning", "Error in request format : $response",true) }
                    "FE" -> { flagDisconnect(); showEventDialog("Warning", "Installation already running or stopped : $response",true) }
                    "FD" -> { flagDisconnect(); showEventDialog("Warning", "Installation request rejected : $response",true) }
                    "FC" -> { flagDisconnect(); showEventDialog("Warning", "Device already install : $response",true) }
                }
            }
            /* ❌  Installation result --------------------------------------------------- */
            response.take(4).uppercase() == "9701" -> {
                // On 00, 03011E0D is written, and a reply to it that starts 8301 with 1E0D is what
                // triggers the hub-list write above. FF ends the exchange with the flag.
                when (response.uppercase().take(6).takeLast(2)) {
                    "00" -> { showEventDialog("Warning", "Installation finished"); Helper.writeCMD("03011E0D") }
                    "FF" -> { flagDisconnect(); showEventDialog("Warning", "Installation finished, at least one required network not connected...",true) }
                }
            }
            /* ❌  Unsupported answer ----------------------------------------------------- */
            else -> { flagDisconnect(); showEventDialog("Warning", "Unexpected answer received : $response",true) }
        }
    }

    /**
     * Called when the connection to the device ends.
     *
     * @param isConnected False if the device could not be reached.
     * @param status GATT status code.
     */
    override fun onBLEDisConnected(isConnected: Boolean, status: Int) {
        // The checks run in priority order and each one returns: status 133, unreachable device,
        // error flag, then the install steps. A read-list or watch flow with none of these ends
        // here without a message.
        Helper.logEvent("ControlTag.kt", "onBLEDisConnected : $isConnected")
        // Handle GATT 133 error with a dialog
        if (status == 133) {
            showEventDialog("Error", "Connection failed with GATT 133\nTry reactivating Bluetooth and retry",true)
            return
        }

        // General disconnection check
        if (!isConnected) {
            showEventDialog("Warning", "Device not reachable !" ,true)
            return
        }

        // Detect major FLAG error
        if (isFlag) {
            showEventDialog("Warning", "Error during installation",true)
            return
        }

        // Detect need for post-connection check
        if (HelperVal.control_from_tag && !HelperVal.connect_after_check) {
            // The first clean disconnect of an install marks the check phase and starts the watch.
            // Its confirmed result reconnects, and with connect_after_check now true that
            // connection writes 39.
            HelperVal.connect_after_check = true
            startBeaconWatch(
                targetDeviceAddress = HelperVal.scanned_master_ble_mac,
                totalExpected       = HelperVal.scanned_ble_tag.size
            )
            return
        }

        // Normal flow completion
        if (HelperVal.control_from_tag && HelperVal.connect_after_check && !isResetParam) {
            // The clean disconnect after the list read completes the install flow.
            showEventDialog("Warning", "Installation and Control Finished !",true)
            return
        }
    }
}
