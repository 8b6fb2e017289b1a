/*
 * Drives the Tag screen, reached from Master or started directly, with HelperVal.scanned_tag,
 * scanned_master and scanned_ble_tag set by hand. Each action's confirmation dialog is answered
 * before its result is checked.
 */
package ins.app.dotproject

import android.view.ViewGroup
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import ins.app.dotproject.scan.QrScan
import ins.app.dotproject.screens.ControlTag
import ins.app.dotproject.screens.Master
import ins.app.dotproject.screens.RealTime
import ins.app.dotproject.screens.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Helper

@RunWith(RobolectricTestRunner::class)
class TagTest {
    @Test
    fun scannedTagIsListedThenDeleted() {
        val host = Host()
        host.master()
        HelperVal.scanned_tag = host.tag.serial
        host.click(R.id.next)
        // The Tag screen lists the scanned tag's serial and asks whether to install it; the test
        // declines.
        val list = host.follow()!!.findViewById<ViewGroup>(R.id.tagListView)
        assertEquals(listOf(host.tag.serial), host.texts(list))
        assertEquals("Do you want to install tag ${host.tag.serial}?", message())
        answer(false)
        // Deleting the list, once confirmed, empties both the view and HelperVal.scanned_ble_tag.
        host.click(R.id.deleteList)
        answer()
        assertEquals(0, list.childCount)
        assertTrue(HelperVal.scanned_ble_tag.isEmpty())
        // After Helper.scannedDevices is emptied, resuming the screen must bring back the hub and
        // the tag by name.
        host.controller!!.pause()
        Helper.clearScannedDevices()
        host.controller!!.resume()
        assertEquals(setOf(host.hub.serial, host.tag.serial), Helper.scannedDevices.map { it.name }.toSet())
    }

    @Test
    fun installAndForceReferencesWarnWhenTheTagIsGone() {
        val host = Host()
        host.master()
        HelperVal.scanned_tag = host.tag.serial
        HelperVal.last_scanned_tag = host.tag.serial
        host.start(Tag::class.java)
        // Emptying the scanned devices after Tag has opened means the tag cannot be found when
        // InitTag or forceREF is confirmed.
        Helper.clearScannedDevices()
        for (id in listOf(R.id.InitTag, R.id.forceREF)) {
            host.click(id)
            answer()
            assertEquals("Tag not found !\nPlease retry later...", message())
            answer()
        }
    }

    @Test
    fun endInitNeedsAStartedTagAndAHub() {
        // The same warning covers both a missing tag and a missing hub.
        val warning = "Please, scan & install at least one tag before continuing.\nAnd please, make sure to select a HUB BLE before continuing."
        val host = Host()
        host.master()
        HelperVal.scanned_master = host.hub.serial
        host.start(Tag::class.java)
        // A hub alone is not enough.
        host.click(R.id.endInit)
        answer()
        assertEquals(warning, message())
        answer()
        HelperVal.scanned_master = ""
        // Adding the tag to scanned_ble_tag without a hub still gets the same warning.
        HelperVal.scanned_ble_tag.add(TagBLE("", host.tag.serial, "", true, false))
        host.click(R.id.endInit)
        answer()
        assertEquals(warning, message())
        answer()
        // With both a tag and a hub, endInit opens ControlTag.
        HelperVal.scanned_master = host.hub.serial
        host.click(R.id.endInit)
        answer()
        assertEquals(ControlTag::class.java, host.asked())
    }

    @Test
    fun tagLeadsBackNextAndToTheScanner() {
        val host = Host()
        host.master()
        for ((id, screen) in listOf(R.id.back to Master::class.java, R.id.next to RealTime::class.java, R.id.toQR to QrScan::class.java)) {
            host.start(Tag::class.java)
            host.click(id)
            assertEquals(screen, host.asked())
        }
        // toQR sets qr_device to 2, which QrAndStartTest shows stores the tag serial and opens
        // Tag.
        assertEquals(2, HelperVal.qr_device)
        // The back press also returns to Master.
        host.start(Tag::class.java).onBackPressedDispatcher.onBackPressed()
        assertEquals(Master::class.java, host.asked())
    }
}
