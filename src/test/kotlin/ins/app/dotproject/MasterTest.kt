/*
 * Drives the Master screen in Robolectric through a Host and checks what it shows and where it
 * leads, depending on the HelperVal fields scanned_master, cell and qr_device. Each test builds a
 * fresh Host and opens Master with host.master(). It then changes a HelperVal field and reopens
 * the screen with host.start so the new value is read. Dialogs are checked with message() and
 * closed with answer(), which is defined beside ScreensTest.
 */
package ins.app.dotproject

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentUris
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.scan.QrScan
import ins.app.dotproject.screens.ControlTag
import ins.app.dotproject.screens.Master
import ins.app.dotproject.screens.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Helper

@RunWith(RobolectricTestRunner::class)
class MasterTest {
    /**
     * For verifTag and readList, in that order, pairs whether the view is enabled with the stroke
     * colour of layer 0 of its RippleDrawable background, so one list compares both links at once.
     */
    private fun Activity.links() = listOf(R.id.verifTag, R.id.readList).map { id ->
        val view = findViewById<View>(id)
        view.isEnabled to shadowOf((view.background as RippleDrawable).getDrawable(0) as GradientDrawable).strokeColor
    }

    @Test
    fun scannedHubEnablesItsLinks() {
        val host = Host()
        var master = host.master()
        // Without a scanned hub, both links start disabled with a grey stroke.
        assertEquals(List(2) { false to master.getColor(R.color.olyntech_gray) }, master.links())
        HelperVal.scanned_master = host.hub.serial
        // Master is opened again so that it reads the serial just stored.
        master = host.start(Master::class.java)
        assertEquals(List(2) { true to master.getColor(R.color.olyntech_orange) }, master.links())
        assertTrue("Scanned hub: ${host.hub.serial}" in host.texts())
        // A known hub also raises the question about reading its device list.
        assertEquals("Do you want to read Device List in Hub BLE ?", message())
    }

    @Test
    fun unscannedHubIsClearedAfterItsWarning() {
        val host = Host()
        host.master()
        // A serial that the scan has not reported gets a warning instead.
        HelperVal.scanned_master = "00000000"
        host.start(Master::class.java)
        assertEquals("This device is not scanned yet", message())
        // The serial is still stored while the warning is up; only after host.idle(1) has it been
        // emptied.
        assertEquals("00000000", HelperVal.scanned_master)
        host.idle(1)
        assertEquals("", HelperVal.scanned_master)
    }

    @Test
    fun scannedDevicesComeBackFromTheLog() {
        val host = Host()
        host.master()
        // Emptying Helper.scannedDevices while Master is paused and then resuming it must bring
        // back both peripherals, each as "address name type", with type 76 for the hub and 33 for
        // the tag.
        host.controller!!.pause()
        Helper.clearScannedDevices()
        host.controller!!.resume()
        assertEquals(setOf("${host.hub.address} ${host.hub.serial} 76", "${host.tag.address} ${host.tag.serial} 33"),
            Helper.scannedDevices.map { "${it.address} ${it.name} ${it.type}" }.toSet())
    }

    @Test
    fun cellDialogKeepsEightHexCharactersUpperCased() {
        val host = Host()
        host.master()
        host.click(R.id.selectCell)
        val input = dialog().findViewById<EditText>(R.id.inputText)!!
        // Non-hex characters are dropped as they are typed, while the case is kept: "12g4ab"
        // becomes "124ab".
        input.setText("12g4ab")
        assertEquals("124ab", input.text.toString())
        // The text is now "124ab9cdef"; confirming keeps the first eight characters upper-cased,
        // giving "124AB9CD".
        input.append("9cdef")
        answer()
        assertEquals("124AB9CD", HelperVal.cell)
        assertTrue("Cell: 124AB9CD" in host.texts())
    }

    @Test
    fun initNeedsACellAndCheckNeedsAHub() {
        val host = Host()
        host.master()
        // With no cell entered, InitTag only warns.
        host.click(R.id.InitTag)
        assertEquals("Please enter a HUB CELL Serial Number before continuing.", message())
        answer()
        // The verifTag click raises a first dialog, which is confirmed before the hub warning
        // appears.
        host.click(R.id.verifTag)
        answer()
        assertEquals("Please, scan a HUB BLE before continuing.", message())
        answer()
        HelperVal.scanned_master = host.hub.serial
        host.start(Master::class.java)
        // Declines the device-list question that a known hub raises when Master opens, so that
        // verifTag can then be clicked.
        answer(false)
        host.click(R.id.verifTag)
        answer()
        assertEquals(ControlTag::class.java, host.asked())
    }

    @Test
    fun exportLogsLandInDownloads() {
        val host = Host()
        host.master()
        host.click(R.id.exportLogs)
        assertEquals("Logs exported in Downloads Folder !", message())
        // The export must have written a file into MediaStore Downloads; the first row is read by
        // _ID and DISPLAY_NAME, and its content through that id appended to the collection URI.
        val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        host.app.contentResolver.query(uri, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(1).startsWith("DotProject_"))
            val text = host.app.contentResolver.openInputStream(ContentUris.withAppendedId(uri, it.getLong(0)))!!.use { s -> s.reader().readText() }
            assertTrue(text.contains("[Master.kt]: exportLogs button clicked"))
        }
        // Confirming the export message opens the system Downloads view.
        answer()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(host.app).nextStartedActivity.action)
    }

    @Test
    fun masterLeadsToTagAndTheScanner() {
        val host = Host()
        host.master()
        host.click(R.id.next)
        assertEquals(Tag::class.java, host.asked())
        // toQR and toQRCell both open QrScan but set qr_device to 1 and 3; QrAndStartTest shows
        // that this value picks where the scanned serial is stored.
        for ((id, device) in listOf(R.id.toQR to 1, R.id.toQRCell to 3)) {
            host.start(Master::class.java)
            host.click(id)
            assertEquals(QrScan::class.java, host.asked())
            assertEquals(device, HelperVal.qr_device)
        }
    }
}
