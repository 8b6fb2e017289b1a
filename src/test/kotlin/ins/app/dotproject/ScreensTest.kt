/*
 * Covers ControlTag, ScanSettings and RealTime, and defines the click, asked and answer helpers
 * that the other test files use. Settings tests read the "savedInstance" preferences directly, so
 * a key that was never written shows as -1. A ControlTag test drives the activity lifecycle by
 * hand to check that returning from ScanSettings writes nothing more to the hub. RealTime is
 * checked against peripherals advertised through Peripherals.
 */
package ins.app.dotproject

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import ins.app.dotproject.screens.ControlTag
import ins.app.dotproject.screens.DeviceListInfo
import ins.app.dotproject.screens.Master
import ins.app.dotproject.screens.RealTime
import ins.app.dotproject.screens.ScanSettings
import ins.app.dotproject.screens.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import peripherals.Peripherals

/**
 * Idles after the click, so work the click posts to the main thread has run before the test checks
 * its effect.
 */
internal fun Host.click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
/**
 * Returns the class of the activity that host.follow() returns, or null when it returns null.
 */
internal fun Host.asked(): Class<*>? = follow()?.javaClass
/**
 * Presses the positive button for yes and the negative one otherwise, then runs what the press
 * posted to the main looper.
 */
internal fun answer(yes: Boolean = true) {
    dialog().getButton(if (yes) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Mode 0 is Context.MODE_PRIVATE; missing ints read as -1, and the toast flag reads as 1 for
     * true and 0 otherwise.
     */
    private fun Activity.saved() = getSharedPreferences("savedInstance", 0).let {
        listOf(it.getInt("scanSeq", -1), it.getInt("multiTimeout", -1), if (it.getBoolean("toastValue", false)) 1 else 0)
    }

    @Test
    fun controlTagQuitsToWhereItCameFrom() {
        val host = Host()
        host.master()
        for ((fromTag, screen) in listOf(true to Tag::class.java, false to Master::class.java)) {
            // control_from_tag true must lead back to Tag and false to Master, through both the
            // quit button and the back press.
            HelperVal.control_from_tag = fromTag
            host.start(ControlTag::class.java)
            host.click(R.id.quit)
            assertEquals(screen, host.asked())
            // Set again before the second start, so the back-press case does not depend on what
            // the first pass left in the field.
            HelperVal.control_from_tag = fromTag
            host.start(ControlTag::class.java).onBackPressedDispatcher.onBackPressed()
            assertEquals(screen, host.asked())
        }
    }

    @Test
    fun controlTagBackFromSettingsDoesNotReconnectAndKeepsItsDialogs() {
        val host = Host()
        host.master()
        HelperVal.scanned_master = host.hub.serial
        host.start(ControlTag::class.java)
        val control = host.controller!!
        // After host.idle(1), ControlTag has written "39" to the hub once.
        host.idle(1)
        assertEquals(listOf("39"), host.hub.written)
        // Confirms the dialog raised on opening; pressing settings then opens ScanSettings.
        answer()
        host.click(R.id.settings)
        (host.follow() as ScanSettings).onBackPressedDispatcher.onBackPressed()
        // Ends ScanSettings and brings the stored ControlTag controller back through restart and
        // resume, as when the user returns to it.
        host.controller!!.pause().stop().destroy()
        host.controller = control.restart().resume()
        host.idle(1)
        // Coming back must not write to the hub again, and readList must still work.
        assertEquals(listOf("39"), host.hub.written)
        host.click(R.id.readList)
        host.idle(1)
        assertEquals("Device List Updated", message())
    }

    @Test
    fun scanSettingsShowAndSaveTheirValues() {
        val host = Host()
        var settings = host.start(ScanSettings::class.java)
        val shown = { listOf(settings.text(R.id.scanSeq), settings.text(R.id.multiTimeout), settings.findViewById<ToggleButton>(R.id.needToast).isChecked.toString()) }
        // Defaults shown when nothing is saved: scan sequence 1, timeout 120, toast off.
        assertEquals(listOf("1", "120", "false"), shown())
        // The non-numeric "abc" is saved as 10, as the next assertion requires.
        settings.findViewById<EditText>(R.id.scanSeq).setText("abc")
        settings.findViewById<EditText>(R.id.multiTimeout).setText("60")
        host.click(R.id.needToast)
        host.click(R.id.save)
        // Save also finishes the screen.
        assertTrue(settings.isFinishing)
        assertEquals(listOf(10, 60, 1), settings.saved())
        settings = host.start(ScanSettings::class.java)
        // A new ScanSettings shows what was saved.
        assertEquals(listOf("10", "60", "true"), shown())
    }

    @Test
    fun scanSettingsBackWithChangesAsks() {
        val host = Host()
        for (save in listOf(false, true)) {
            val settings = host.start(ScanSettings::class.java)
            // The first pass changes scanSeq and leaves without saving; the second changes
            // multiTimeout and saves.
            settings.findViewById<EditText>(if (save) R.id.multiTimeout else R.id.scanSeq).setText("45")
            settings.onBackPressedDispatcher.onBackPressed()
            host.idle()
            assertEquals(listOf("Save and exit", "Exit without saving"),
                listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map { dialog().getButton(it).text.toString() })
            answer(save)
            assertTrue(settings.isFinishing)
            // Saving writes all three values, so the unchanged sequence is stored as 1; leaving
            // without saving writes none, and the keys still read -1.
            assertEquals(if (save) listOf(1, 45, 0) else listOf(-1, -1, 0), settings.saved())
        }
    }

    @Test
    fun realTimeRowsForKnownTags() {
        val host = Host()
        host.master()
        HelperVal.scanned_ble_tag.add(TagBLE("", host.tag.serial, "", true, false))
        // This second serial matches no peripheral here: its address stays empty and it gets no
        // row.
        HelperVal.scanned_ble_tag.add(TagBLE("", "0BADBEEF", "", true, false))
        val realTime = host.start(RealTime::class.java)
        // Opening RealTime fills in the address only for the tag that the host knows.
        assertEquals(listOf(host.tag.address, ""), HelperVal.scanned_ble_tag.map { it.address })
        val list = realTime.findViewById<ListView>(R.id.deviceList)
        for (connected in listOf(true, false)) {
            // The row colour follows the tag's hubConnected flag: green when true, red when false,
            // read from the background of the row's second child.
            host.tag.hubConnected = connected
            Peripherals.advertise()
            host.idle()
            assertEquals(1, list.adapter.count)
            assertEquals(host.tag.serial, (list.adapter.getItem(0) as DeviceListInfo).name)
            val row = list.adapter.getView(0, null, list) as ViewGroup
            assertEquals(host.tag.serial, host.texts(row)[0])
            assertEquals(realTime.getColor(if (connected) R.color.olyntech_green else R.color.red),
                shadowOf(row.getChildAt(1).background as GradientDrawable).lastSetColor)
        }
    }
}
