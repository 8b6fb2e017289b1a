package ins.app.dotproject

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import ins.app.dotproject.screens.ControlTag
import ins.app.dotproject.screens.Master
import ins.app.dotproject.screens.RealTime
import ins.app.dotproject.screens.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import peripherals.Peripherals

/** The BLE jobs (shared/NOTES.md 4, 7, 8, 10-12, 15) on the peripherals' stand-in. */
@RunWith(RobolectricTestRunner::class)
class BleJobsTest {
    private fun Host.answer(button: Int = AlertDialog.BUTTON_POSITIVE) { dialog().getButton(button).performClick(); idle(1) }
    private fun Host.click(id: Int) { activity.findViewById<View>(id).performClick(); idle(1) }

    /** The app's start up to Master with the devices advertised; then the state earlier screens set and the screen. */
    private fun Host.open(screen: Class<out Activity>, state: () -> Unit) {
        master()
        state(); start(screen); idle(1)
    }

    /** ControlTag from Master for the hub, with the tag that Tag listed. */
    private fun Host.openControlTag() = open(ControlTag::class.java) {
        HelperVal.scanned_master = hub.serial; HelperVal.scanned_ble_tag += TagBLE("", tag.serial, "", true, false)
    }

    @Test
    fun masterReadsHubList() {
        val host = Host()
        host.hub.tags += listOf(host.tag.serial to true, "01020304" to false)
        host.open(Master::class.java) { HelperVal.scanned_master = host.hub.serial }
        host.click(R.id.readList)
        host.answer()
        assertEquals(listOf("39"), host.hub.written)
        assertEquals(listOf(TagBLE("", host.tag.serial, "", true, true), TagBLE("", "01020304", "", true, false)), HelperVal.scanned_ble_tag)
        assertEquals("Device List readed !", message())
    }

    @Test
    fun masterInitHubNeedsCell() {
        val host = Host()
        host.open(Master::class.java) { HelperVal.scanned_master = host.hub.serial; HelperVal.last_scanned_master = host.hub.serial }
        host.click(R.id.InitTag)
        assertEquals("Please enter a HUB CELL Serial Number before continuing.", message())
        HelperVal.cell = "0A0B0C0D"
        host.click(R.id.InitTag)
        assertEquals(listOf("39"), host.hub.written)
        assertEquals("Device List readed !", message())
    }

    @Test
    fun tagInstallsTag() {
        val host = Host()
        host.open(Tag::class.java) { HelperVal.scanned_master = host.hub.serial; HelperVal.scanned_tag = host.tag.serial }
        host.answer()
        assertTrue(host.tag.written.single().startsWith("11"))
        dialog().findViewById<EditText>(com.example.helper.R.id.inputText)!!.setText("Room 1")
        host.answer()
        assertEquals(listOf("0401046106524F4F4D2031".padEnd(74, '0'), "04010648C001020304050000", "17"), host.tag.written.drop(1))
        assertEquals("Initialization Finished !", message())
        assertEquals("ROOM 1", HelperVal.scanned_ble_tag.single().label)
    }

    @Test
    fun tagInstallCancelledAtLabel() {
        val host = Host()
        host.open(Tag::class.java) { HelperVal.scanned_tag = host.tag.serial }
        host.answer()
        host.answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, host.tag.written.size)
        assertEquals("Initialization Abandoned !", message())
    }

    @Test
    fun tagForcesReferences() {
        val host = Host()
        host.open(Tag::class.java) { HelperVal.scanned_tag = host.tag.serial; HelperVal.last_scanned_tag = host.tag.serial }
        host.click(R.id.forceREF)
        host.answer()
        assertEquals(listOf("340000"), host.tag.written)
        assertEquals("Force References Initialization Finished !", message())
    }

    @Test
    fun realTimeForcesReferencesOfTappedRow() {
        val host = Host()
        host.open(RealTime::class.java) { HelperVal.scanned_ble_tag += TagBLE("", host.tag.serial, "", true, false) }
        Peripherals.advertise(); host.idle(1)
        assertTrue(host.tag.serial in host.texts() && host.hub.serial !in host.texts())
        val rows = host.activity.findViewById<ListView>(R.id.deviceList)
        rows.performItemClick(rows.getChildAt(0), 0, 0); host.idle()
        host.answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(dialog().isShowing)
        host.tag.answers["340000"] = listOf("B4FF")
        rows.performItemClick(rows.getChildAt(0), 0, 0); host.idle()
        host.answer()
        assertEquals("References initialization Error : B4FF", message())
        host.tag.answers.clear()
        rows.performItemClick(rows.getChildAt(0), 0, 0); host.idle()
        host.answer()
        assertEquals(listOf("340000", "340000"), host.tag.written)
        assertEquals("Force References Initialization Finished !", message())
    }

    @Test
    fun controlTagReadsInstallsAndWatchesBeacons() {
        val host = Host()
        host.hub.tags += "01020304" to true
        host.openControlTag()
        assertEquals(listOf("39"), host.hub.written)
        assertTrue("01020304" in host.texts())
        host.click(R.id.install)
        assertEquals(listOf("17", "03011E0D", "3A0001" + host.tag.serial), host.hub.written.drop(2))
        assertEquals("Watching for device...", message())
        host.hub.tagsFound = 1
        Peripherals.advertise(); host.idle(1)
        assertEquals("All devices found", message())
        host.answer()
        assertEquals("39", host.hub.written.last())
        assertEquals("Installation and Control Finished !", message())
        assertTrue(host.tag.serial in host.texts())
    }

    @Test
    fun beaconWatchTimesOutAfterSetTimeout() {
        val host = Host()
        host.app.getSharedPreferences("savedInstance", Context.MODE_PRIVATE).edit().putInt("multiTimeout", 5).commit()
        host.openControlTag()
        host.click(R.id.beaconWatching)
        assertEquals("Watching for device...", message())
        host.idle(5)
        assertEquals("Timeout : 0/1 devices found", message())
        host.answer()
        assertEquals(listOf("39", "39"), host.hub.written)
    }

    @Test
    fun masterRejectsMiscountedListAndGattFailure() {
        val host = Host()
        host.hub.answers["39"] = listOf("B90002" + host.tag.serial + "01")
        host.open(Master::class.java) { HelperVal.scanned_master = host.hub.serial }
        host.answer()
        assertEquals("Error during device list reading : B90002${host.tag.serial}01", message())
        assertTrue(HelperVal.scanned_ble_tag.isEmpty())
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(host.hub.address))
            .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        host.idle()
        assertTrue(message().startsWith("Connection failed with GATT status : 133"))
    }

    @Test
    fun controlTagStopsOnInstallError() {
        val host = Host()
        host.hub.answers["17"] = listOf("9700FF")
        host.openControlTag()
        host.click(R.id.install)
        assertEquals("17", host.hub.written.last())
        assertEquals("Error during installation", message())
        host.hub.answers.clear()
        host.click(R.id.install)
        assertEquals("Watching for device...", message())
    }

    @Test
    fun wrongDeviceTypesAreRefused() {
        val host = Host()
        host.open(Master::class.java) { HelperVal.scanned_master = host.tag.serial }
        assertEquals("This device is Not an HUB BLE", message())
        HelperVal.scanned_tag = host.hub.serial
        host.click(R.id.next); host.follow(); host.idle(1)
        assertEquals("This device is Not an ACS BLE", message())
        assertTrue(host.hub.written.isEmpty() && host.tag.written.isEmpty())
    }
}
