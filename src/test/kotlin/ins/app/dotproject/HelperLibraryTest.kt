package ins.app.dotproject

import android.Manifest
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.location.LocationManager
import android.provider.Settings
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpServer
import ins.app.dotproject.screens.ScanSettings
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import unnamed.Helper
import unnamed.m_bluetoothAdapter
import unnamed.updateOnline
import peripherals.Peripherals

@RunWith(RobolectricTestRunner::class)
class HelperLibraryTest {
    private val host = Host()


    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun eventLogWritesTimedLinesTrimsPast500KbAndExports() {
        Helper.initLog("Events", host.app)
        assertFalse(Helper.downloadEventLogsFile())
        val file = File(host.app.filesDir, "Events.txt")
        file.writeText((1..10).joinToString("") { "$it ${"x".repeat(60_000)}\n" })
        Helper.logEvent("Tag.kt", "resumed")
        val lines = file.readLines()
        assertEquals(9, lines.size)
        assertTrue(lines[0].startsWith("3 "))
        assertTrue(lines[8].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[Tag.kt]: resumed")))
        Helper.logEvent("Start.kt", "again", replace = true)
        assertEquals(1, file.readLines().size)
        assertTrue(Helper.downloadEventLogsFile())
        host.app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToLast())
            assertTrue(it.getString(0).startsWith("Events_"))
        }
    }

    @Test
    fun dataLogKeepsNewestLinesSkipsEmptyOnesAndIsShared() {
        Helper.initLog("Events", host.app)
        Helper.setLogsFileName("data")
        Helper.setLogsMaxLine(4)
        Helper.log("a\n\nb", true)
        assertEquals(listOf("a", "b"), Helper.getLogs())
        Helper.log("c")
        Helper.log("d")
        assertEquals(listOf("b", "c", "d"), Helper.getLogs())
        Helper.shareLogs()
        val chooser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals(listOf("b", "c", "d"), host.app.contentResolver.openInputStream(uri)!!.reader().readLines().filter { it.isNotEmpty() })
        Helper.deleteLog()
        assertEquals(emptyList<String>(), Helper.getLogs())
    }

    @Test
    fun eventDialogConfirmsAsksAndShowsProgressInOneDialog() {
        host.start(ScanSettings::class.java)
        val answers = mutableListOf<Boolean>()
        Helper.showEventDialog("Information", "Done", true) { answers.add(it) }
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog().isShowing)
        Helper.showEventDialog("Warning", "Sure ?", isYesNo = true, positiveMSG = "Yes", negativeMSG = "No", closeOnClick = false) { answers.add(it) }
        val shown = dialog()
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(true, false, true), answers)
        assertTrue(shown.isShowing)
        Helper.showEventDialog("Information", "Please wait...")
        assertTrue(shown === dialog())
        assertEquals("Please wait...", message())
        assertEquals(View.GONE, shown.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.progress_bar)!!.visibility)
        Helper.dismissEventDialog()
        assertFalse(shown.isShowing)
        Helper.showEventDialog("Information", "Next")
        host.idle()
        Helper.dismissEventDialog()
        assertFalse(dialog().isShowing)
    }

    @Test
    fun updateCheckOffersOnlyANewerVersion() {
        val served = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/version") { exchange ->
            val body = """{"versionCode": 5, "apkUrl": "http://127.0.0.1:${server.address.port}/app.apk"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            served.incrementAndGet()
        }
        server.start()
        try {
            val activity = host.start(ScanSettings::class.java) as AppCompatActivity
            val url = URL("http://127.0.0.1:${server.address.port}/version")
            var asked = 0
            fun offer(): AlertDialog? {
                asked++
                for (i in 1..500) if (served.get() < asked) Thread.sleep(20)
                for (i in 1..50) {
                    host.idle()
                    activity.supportFragmentManager.findFragmentByTag("loading_dialog")?.let { return dialog() }
                    Thread.sleep(20)
                }
                return null
            }
            Helper.getApkFromWeb(activity, activity.supportFragmentManager, url, 5)
            assertNull(offer())
            Helper.getApkFromWeb(activity, activity.supportFragmentManager, url, 4)
            buttons(offer()!!.window!!.decorView).first { it.text == "Mettre à jour" }.performClick()
            val downloads = host.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            assertEquals(1, shadowOf(downloads).requestCount)
            host.idle()
            Helper.getApkFromWeb(activity, activity.supportFragmentManager, url, 4)
            buttons(offer()!!.window!!.decorView).first { it.text == "Ignorer" }.performClick()
            assertTrue(updateOnline)
            Helper.getApkFromWeb(activity, activity.supportFragmentManager, url, 4)
            offer()!!
            host.controller!!.recreate()
            assertNotNull((host.activity as AppCompatActivity).supportFragmentManager.findFragmentByTag("loading_dialog"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun hexHelpersConvertAndFilter() {
        assertEquals(listOf(0x0A, 0x1F, 0xFF), Helper.hexStringToByteArray("0A1fFF").map { it.toInt() and 0xFF })
        assertThrows(IllegalArgumentException::class.java) { Helper.hexStringToByteArray("0A1") }
        assertEquals("Hello", Helper.asciiStringToReadable("48656C6C6F"))
        val input = EditText(host.app).apply { filters = arrayOf(Helper.Companion.HexadecimalInputFilter(8)) }
        "12g4*Zab9876".forEach { input.text.append(it) }
        assertEquals("124*ab98", input.text.toString())
    }

    @Test
    fun permissionsNetworkAndUnpairing() {
        val activity = host.start(ScanSettings::class.java)
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN)
        assertTrue(Helper.hasPermissions(permissions, activity))
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        assertFalse(Helper.hasPermissions(permissions, activity))
        Helper.askPerm(activity, permissions)
        assertNotNull(shadowOf(activity).lastRequestedPermission)
        assertFalse(Helper.isInternetAvailable(activity))
        val network = host.app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, internet)
        assertTrue(Helper.isInternetAvailable(activity))
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(host.hub.address)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setCreatedBond(true)
        Helper.unpairDevice(host.hub.address, host.app.getSystemService(BluetoothManager::class.java))
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        assertEquals("Pairing deleted succesfully", message())
    }

    @Test
    fun startBleAsksForBluetoothThenLocation() {
        val activity = host.start(ScanSettings::class.java)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(false)
        assertFalse(Helper.startBLE(activity, activity))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        shadowOf(adapter).setEnabled(true)
        shadowOf(host.app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertFalse(Helper.startBLE(activity, activity))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(host.app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        assertTrue(Helper.startBLE(activity, activity))
        m_bluetoothAdapter = null
        try {
            assertFalse(Helper.startBLE(activity, activity))
            assertEquals("Bluetooth Not Supported", message())
        } finally {
            m_bluetoothAdapter = adapter
        }
    }

    @Test
    fun timedScanCollectsDevicesUntilItsPeriodEnds() {
        val activity = host.start(ScanSettings::class.java)
        Helper.scanLeDevice(activity, false, 5000)
        assertTrue(Helper.isScanning())
        Peripherals.advertise()
        assertEquals(listOf("76", "33"), Helper.scannedDevices.map { it.type })
        host.idle(5)
        assertFalse(Helper.isScanning())
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
    }
}
