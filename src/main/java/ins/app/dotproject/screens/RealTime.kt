/*
 * Shows live advertisements from the BLE tags listed in HelperVal.scanned_ble_tag and lets the
 * user start a reference initialization on one of them. Scan results arrive through
 * Helper.scanResults and are kept only for known tag addresses. Their manufacturer data is parsed
 * into a hex string and a connected flag, stored in listDevice, and pushed to the adapter. A row
 * click asks for confirmation, then connects. The BleCallback methods then write a command, read
 * the reply and disconnect, and isFlag decides which closing dialog appears.
 */
package ins.app.dotproject.screens

import android.animation.Animator
import android.animation.AnimatorInflater
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope

import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal

import com.example.helper.R as HelperR

import kotlinx.coroutines.launch

import unnamed.Helper
import unnamed.Helper.Companion.connectBLE
import unnamed.Helper.Companion.disconnectBLE
import unnamed.Helper.Companion.initDialogManager
import unnamed.Helper.Companion.isScanning
import unnamed.Helper.Companion.logEvent
import unnamed.Helper.Companion.scanLeDevice
import unnamed.Helper.Companion.scannedDevices
import unnamed.Helper.Companion.setInsets
import unnamed.Helper.Companion.writeCMD

/**
 * Acts as the BLE callback for its own connections, so connection, disconnection and response
 * events all come back to this activity.
 */
class RealTime : AppCompatActivity(), Helper.Companion.BleCallback {
    /**
     * Set true only by flagDisconnect (the error reply path), which stops onBLEDisConnected from
     * showing the "Finished" warning; disconnect() clears it again.
     */
    private var isFlag = false
    /**
     * The same list instance is handed to the adapter below, so edits made here show once
     * updateData is called; it holds one entry per tag serial number.
     */
    internal val listDevice = mutableListOf<DeviceListInfo>()
    /**
     * The pulse running on the device list, or null when none is active.
     */
    internal var scrollListPulse: Animator? = null
    private val adapter = DeviceAdapter(this, listDevice)
    private fun showEventDialog(
        title: String,
        message: String,
        isConfirmable: Boolean = false,
        isYesNo: Boolean = false,
        positiveMSG : String = "OK",
        negativeMSG : String = "Cancel",
        closeOnClick: Boolean = true,
        onConfirm: ((Boolean) -> Unit)? = null
    ) {
        Helper.logEvent("RealTime.kt", "showEventDialog")
        Helper.showEventDialog(title, message, isConfirmable, isYesNo, positiveMSG, negativeMSG, closeOnClick, onConfirm)
    }

    /**
     * Item count at the last list pulse. The list pulses only when it overflows and the count has
     * changed, so each new list size pulses at most once.
     */
    private var lastCount  = 0
    /**
     * Cancels any earlier pulse and starts a new pulse animation with a highlight background. The
     * effect is reset after 5000 ms, or earlier on the first real scroll.
     */
    private fun pulseListView(listView: ListView) {
        scrollListPulse?.cancel()
        listView.background = AppCompatResources.getDrawable(this, R.drawable.scroll_pulse_bg)
        scrollListPulse = AnimatorInflater.loadAnimator(this, R.animator.pulse).apply {
            setTarget(listView)
            start()
        }
        Handler(Looper.getMainLooper()).postDelayed({
            scrollListPulse?.cancel()
            listView.alpha = 1f
            scrollListPulse = null
            listView.background = null
            listView.setOnScrollListener(null)
        }, 5000)
        // A negative top on the first child means the first row has moved partly above the list's
        // top edge. hasScrolled keeps the reset from running more than once.
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            private var hasScrolled = false
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val topView = listView.getChildAt(0)
                if (topView != null && topView.top < 0 && !hasScrolled) {
                    hasScrolled = true
                    scrollListPulse?.cancel()
                    listView.alpha = 1f
                    scrollListPulse = null
                    listView.background = null
                    listView.setOnScrollListener(null)
                }
            }
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })
    }
    /**
     * Builds every row through the adapter and measures it at the list's width with unbounded
     * height, then sums the heights. For example, 6 rows of 80 px give 480, which overflows a 400
     * px list and returns (true, 6); an empty or missing adapter returns (false, 0).
     */
    private fun isListViewOverflowing(listView: ListView): Pair<Boolean, Int> {
        val adapter = listView.adapter ?: return Pair(false, 0)
        if (adapter.count == 0) return Pair(false, 0)
        var totalHeight = 0
        for (i in 0 until adapter.count) {
            val listItem = adapter.getView(i, null, listView)
            listItem.measure(
                View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED
            )
            totalHeight += listItem.measuredHeight
        }
        val isOverflowing = totalHeight > listView.height
        return Pair(isOverflowing, adapter.count)
    }
    /**
     * Runs the overflow check first and then calls updateData.
     */
    internal fun updateAdapter() {
        val listView = findViewById<ListView>(R.id.deviceList)
        val(isOverflowing, count) = isListViewOverflowing(listView)
        if(isOverflowing && count != lastCount) {
            lastCount = count
            pulseListView(listView)
        }
        adapter.updateData()
    }

    @OptIn(ExperimentalStdlibApi::class)
    internal fun parseBeaconBytes(beacon: ByteArray): List<String> {
        val dataList = mutableListOf<String>()
        var offset = 0

        while (offset < beacon.size) {
            val length = beacon[offset].toInt() and 0xFF
            if (length == 0) break // Stop if length is 0 (avoid infinite loop)

            // Stops if the length byte is the last byte and no type byte follows it.
            val type = if (offset + 1 < beacon.size) beacon[offset + 1].toInt() and 0xFF else break

            // Parse type 0xFF (Manufacturer Data)
            if (type == 0xFF) {
                val start = offset + 4 // Skip 4 bytes (Length, Type, Company ID Low, Company ID High)
                val end = offset + 1 + length
                // A structure that claims to run past the end of the array is skipped, but the
                // offset still moves past it.
                if (end <= beacon.size) {
                    val hexData = beacon.copyOfRange(start, end)
                    dataList.add(hexData.toHexString())
                }
            }
            // Moves past the length byte and the length bytes it covers.
            offset += length + 1
        }
        return dataList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets up the dialog manager before any dialog can be shown.
        initDialogManager(this)
        // Back navigation opens Tag with a slide animation and finishes this activity, instead of
        // returning to the previous screen.
        onBackPressedDispatcher.addCallback(this) {
            val opt = ActivityOptions.makeCustomAnimation(this@RealTime, HelperR.anim.slide_in_left, HelperR.anim.slide_out_right)
            startActivity(Intent(this@RealTime, Tag::class.java), opt.toBundle())
            finish()
        }
        setContentView(R.layout.real_time_layout)
        setInsets(this, findViewById(R.id.rootview),window,HelperR.color.olyntech_background, HelperR.color.olyntech_background)
        val deviceListView = findViewById<ListView>(R.id.deviceList)
        deviceListView.adapter = adapter
        // Scan results are matched by address, so tags with an empty address get one from a
        // scanned device whose name equals the tag's sn. A tag stays empty when no such device
        // exists.
        for (ble in HelperVal.scanned_ble_tag) {
            if (ble.address == "") {
                ble.address = scannedDevices.find { it.name == ble.sn }?.address ?: ""
            }
        }

        // The collection runs in lifecycleScope and stops when the activity is destroyed.
        lifecycleScope.launch {
            Helper.scanResults.collect { result ->
                val scanRecord = result.scanRecord
                if (scanRecord != null) {
                    val bytes =  scanRecord.bytes
                    val adr = result.device.address
                    if (HelperVal.scanned_ble_tag.isNotEmpty()) {
                        if (HelperVal.scanned_ble_tag.any { it.address == adr }) {
                            var data = ""
                            // Takes the first manufacturer block's hex string and checks the
                            // character at index 17, the low nibble of payload byte 8, for "0". If
                            // there are no blocks or the string is too short, an
                            // IndexOutOfBoundsException gives false, and data keeps whatever was
                            // assigned.
                            val isConnected = try {
                                val parsedData = parseBeaconBytes(bytes!!)
                                data = parsedData[0]
                                val indexData = data.substring(17, 18)
                                indexData == "0"
                            } catch (_: IndexOutOfBoundsException) {
                                false
                            }
                            // Uses the serial number of the matching tag as the row's name.
                            val balise = HelperVal.scanned_ble_tag.find { it.address == adr }?.sn ?: "Unknow"
                            // Updates by name: a repeated advertisement replaces the tag's row
                            // instead of adding a new one.
                            if (listDevice.any { it.name == balise }) {
                                val index = listDevice.indexOfFirst { it.name == balise }
                                listDevice[index] = DeviceListInfo(adr, balise, data, isConnected)
                            } else {
                                listDevice.add(DeviceListInfo(adr, balise, data, isConnected))
                            }
                            updateAdapter()
                        }
                    }
                }

            }
        }
        findViewById<ImageButton>(R.id.back).setOnClickListener {
            logEvent("RealTime.kt", "back button clicked")
            startActivity(Intent(this,Tag::class.java),ActivityOptions.makeCustomAnimation(this, HelperR.anim.slide_in_left, HelperR.anim.slide_out_right).toBundle())
            finish()
        }
        // The dialog is created with closeOnClick false. A "Yes" starts a connection with this
        // activity as the callback, and a "No" has to dismiss the dialog explicitly.
        deviceListView.setOnItemClickListener { parent, view, position, id ->
            logEvent("RealTime.kt", "deviceList item clicked")
            val selectedItem = parent.getItemAtPosition(position) as DeviceListInfo
            showEventDialog("Warning","Do you want to force references initialization ?", isYesNo = true, positiveMSG = "Yes", negativeMSG = "No", closeOnClick = false){ confirm->
                if (confirm) {
                    logEvent("RealTime.kt", "Start Ref Init")
                    connectBLE(this, this, selectedItem.address, this)
                } else {
                    logEvent("RealTime.kt", "Abandon Ref Init")
                    Helper.dismissEventDialog()
                }
            }
        }
    }
    /**
     * The pulse running on the tag ScrollView, or null when none is active.
     */
    private var scrollPulse: Animator? = null

    /**
     * Also requires a height above zero, so a view that has not been laid out yet counts as not
     * scrollable.
     */
    private fun isScrollable(scrollView: ScrollView): Boolean {
        val child = scrollView.getChildAt(0)
        return child != null && child.height > scrollView.height && scrollView.height > 0
    }

    /**
     * Works like pulseListView but only when the content is taller than the view. The effect
     * clears after 5000 ms or at the first scroll with scrollY above zero.
     */
    private fun pulseScrollView(scrollView: ScrollView) {
        if (isScrollable(scrollView)) {
            scrollPulse?.cancel()
            scrollView.background = AppCompatResources.getDrawable(this, R.drawable.scroll_pulse_bg)
            scrollPulse = AnimatorInflater.loadAnimator(this, R.animator.pulse).apply {
                setTarget(scrollView)
                start()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                scrollPulse?.cancel()
                scrollView.alpha = 1f
                scrollPulse = null
                scrollView.background = null
            }, 5000)
            scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY > 0) {
                    scrollPulse?.cancel()
                    scrollView.alpha = 1f
                    scrollPulse = null
                    scrollView.background = null
                }
            }
        }
    }
    /**
     * Rebuilds the tag list from scratch and shows only tags whose started flag is set. The pulse
     * check is delayed 100 ms so the new rows have been laid out before their heights are
     * compared.
     */
    private fun updateTagList(tags: MutableList<HelperVal.Companion.TagBLE>) {
        logEvent("RealTime.kt", "updateTagList")
        val linearLayout = findViewById<LinearLayout>(R.id.tagListView)
        val scrollView = findViewById<ScrollView>(R.id.tagList)
        linearLayout.removeAllViews()
        for (tag in tags) {
            if (tag.started) {
                val textView = TextView(this).apply {
                    text = tag.sn
                    textSize = 15f
                    setPadding(0, 8, 0, 8)

                }
                linearLayout.addView(textView)
            }
        }
        Handler(Looper.getMainLooper()).postDelayed({
            pulseScrollView(scrollView)
        }, 100)
    }
    /**
     * Starts a scan only if none is running, and refreshes the tag list on every resume.
     */
    override fun onResume() {
        super.onResume()
        logEvent("RealTime.kt", "RealTime Resumed")
        if (!isScanning()) {
            scanLeDevice(this, true)
        }
        updateTagList(HelperVal.scanned_ble_tag)
    }
    /**
     * Normal end of an initialization: clears isFlag so the disconnection reports "Finished".
     */
    private fun disconnect(){
        logEvent("RealTime.kt", "disconnect")
        isFlag = false
        disconnectBLE()
    }
    /**
     * Error end: sets isFlag so the disconnection does not report "Finished".
     */
    private fun flagDisconnect() {
        logEvent("RealTime.kt", "flagDisconnect")
        isFlag = true
        disconnectBLE()
    }
    /**
     * Writes the fixed command as soon as the link is up. Its reply is handled in
     * onBLEResponseReceived.
     */
    override fun onBLEConnected(isConnected: Boolean, status: Int) {
        logEvent("RealTime.kt", "onBLEConnected : $isConnected")
        showEventDialog("Information", "Connected", isConfirmable = true)
        writeCMD("340000")
    }
    override fun onBLEDisConnected(isConnected: Boolean, status: Int) {
        logEvent("RealTime.kt", "onBLEDisConnected : $isConnected")
        // A status of 133 gets its own error dialog and returns early, so the "Finished" message
        // is not shown.
        if (status == 133) {
            showEventDialog("Error", "Connection failed with GATT 133\nTry reactivating Bluetooth and retry", isConfirmable = true)
            return
        }
        if(!isFlag){
            showEventDialog("Warning", "Force References Initialization Finished !", isConfirmable = true)
        }
    }

    /**
     * Compares the reply without regard to case. The first two characters must be "B4", and
     * characters three and four decide the outcome. For example, "b4ff12" becomes "B4FF12",
     * take(4) gives "B4FF" and takeLast(2) gives "FF", which leads to flagDisconnect. Any other
     * code is ignored and the connection stays open.
     */
    override fun onBLEResponseReceived(response: String) {
        logEvent("RealTime.kt", "onBLEResponseReceived : $response")
        if (response.uppercase().take(2) == "B4") {
            val res = response.uppercase().take(4).takeLast(2)
            if (res == "00") {
                disconnect()
                showEventDialog("Warning", "References initialization Started : $response", isConfirmable = true)
            }
            else if (res == "FF") {
                flagDisconnect()
                showEventDialog("Warning", "References initialization Error : $response", isConfirmable = true)
            }
        }
    }
}
