/*
 * Checks the QrScan screen and the app's start-up flow. QR tests paint a code into a PNG named by
 * the "camera.picture" property. The camera in Core.kt turns that picture into a frame 100 ms
 * after the last frame was closed. frame() lets one such frame reach QrScan's analyzer and
 * collects the screen it opens. HelperVal.qr_device picks where a serial goes: 1 stores
 * scanned_master and opens Master, 2 stores scanned_tag and opens Tag, and 3 stores cell and opens
 * Master. Start-up tests launch the app; refused location or Bluetooth end at Master once granted,
 * while a refused permission ends in the app settings.
 */
package ins.app.dotproject

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.scan.QrScan
import ins.app.dotproject.screens.Master
import ins.app.dotproject.screens.Tag
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import peripherals.Peripherals
import unnamed.Helper
import com.example.helper.R as HelperR

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrAndStartTest {
    /**
     * Pairs each qr_device value with the screen that a valid serial opens for it.
     */
    private val screens = listOf(1 to Master::class.java, 2 to Tag::class.java, 3 to Master::class.java)
    /**
     * The order matches storedUpTo: hub serial, tag serial, cell.
     */
    private fun stored() = listOf(HelperVal.scanned_master, HelperVal.scanned_tag, HelperVal.cell)
    /**
     * The expected state after devices 1..device have stored "1A2B3C4D"; for example, device 2
     * gives ["1A2B3C4D", "1A2B3C4D", ""], because values stored for lower devices stay while
     * higher ones are added.
     */
    private fun storedUpTo(device: Int) = List(3) { if (it < device) "1A2B3C4D" else "" }

    /**
     * Clears the picture property so that no later test's camera sees this test's code.
     */
    @After fun noPicture() { System.clearProperty("camera.picture") }

    private fun showQr(payload: String) {
        // Encodes the payload as a 200×200 QR bit matrix.
        val m = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        // Set modules become opaque black (-0x1000000 is 0xFF000000) and the rest white (-1);
        // Frames.kt later reduces them to grey levels.
        for (x in 0 until m.width) for (y in 0 until m.height) bitmap.setPixel(x, y, if (m[x, y]) -0x1000000 else -1)
        val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // From now on, every frame the camera delivers shows this picture.
        System.setProperty("camera.picture", file.path)
    }

    /** Lets the camera hand one frame to QrScan's analyzer thread, waits for it, and runs its result. */
    private fun frame(host: Host): Intent? {
        // Advances the main looper past the camera's 100 ms frame delay, so the frame is handed to
        // the analyzer's executor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // cameraExecutor is private, so reflection reads it from the current activity.
        val analyzer = QrScan::class.java.getDeclaredField("cameraExecutor").apply { isAccessible = true }
        (analyzer.get(host.activity) as ExecutorService).submit {}.get()
        // Runs whatever the analyzer posted back to the main thread, such as starting the next
        // screen.
        host.idle()
        return shadowOf(host.app).nextStartedActivity
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun ok(host: Host) { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); host.idle() }

    @Test
    fun cameraSerialIsStoredPerQrDeviceAndOpensItsScreen() {
        val host = Host()
        HelperVal.qr_device = 1
        host.start(QrScan::class.java)
        // No picture is set yet, so the camera sends no frame and no screen opens.
        assertNull(frame(host))
        showQr("5E6F7A8B")
        // A payload holding only a serial opens nothing and stores nothing; the payload with a ";"
        // suffix below stores its leading "1A2B3C4D".
        assertNull(frame(host))
        assertEquals(storedUpTo(0), stored())
        showQr("1A2B3C4D;anything")
        for ((device, screen) in screens) {
            HelperVal.qr_device = device
            // Device 1 reuses the QrScan already open; later devices need a new one because the
            // last frame started another screen, and the picture stays set for it.
            if (device > 1) host.start(QrScan::class.java)
            assertEquals(screen.name, frame(host)?.component?.className)
            assertEquals(storedUpTo(device), stored())
        }
    }

    @Test
    fun torchAndZoomButtonsDriveTheCamera() {
        val host = Host()
        val qr = host.start(QrScan::class.java)
        // boundCamera is the Camera from Core.kt that QrScan bound.
        val camera = ProcessCameraProvider.getInstance(qr).get().boundCamera!!
        val zoom = { camera.cameraInfo.zoomState.value!!.zoomRatio }
        val click = { id: Int -> qr.findViewById<View>(id).performClick() }
        click(R.id.torch)
        assertEquals(TorchState.ON, camera.cameraInfo.torchState.value)
        click(R.id.torch)
        assertEquals(TorchState.OFF, camera.cameraInfo.torchState.value)
        // Core.kt starts the zoom at 1, so QrScan must have set 2 itself.
        assertEquals(2f, zoom())
        click(R.id.zoomPlus)
        assertEquals(4f, zoom())
        // Three more clicks must stop at 8, the camera's MAX_ZOOM_RATIO; setZoomRatio fails above
        // it and keeps the old ratio.
        repeat(3) { click(R.id.zoomPlus) }
        assertEquals(8f, zoom())
        // Four clicks down bring the zoom back to 2.
        repeat(4) { click(R.id.zoomMoins) }
        assertEquals(2f, zoom())
    }

    @Test
    fun typedSerialIsHexFilteredUpperCasedAndStoredPerQrDevice() {
        val host = Host()
        val type = { text: String ->
            val qr = host.start(QrScan::class.java)
            qr.findViewById<EditText>(R.id.addSn).setText(text)
            qr.findViewById<View>(R.id.validSn).performClick()
        }
        HelperVal.qr_device = 1
        // Reduced to hex this is "1a23", only four characters, so it is refused.
        type("1a2g-3")
        assertEquals("Invalid Serial Number, please enter 8 character", dialog().text(HelperR.id.dialog_message))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog().isShowing)
        // The refusal opens no screen and stores nothing.
        assertNull(shadowOf(host.app).nextStartedActivity)
        assertEquals(storedUpTo(0), stored())
        for ((device, screen) in screens) {
            HelperVal.qr_device = device
            // Dropping "z" and "-" gives "1a2b3c4d5e6f"; upper-cased and cut to eight characters
            // it is "1A2B3C4D".
            type("zz1a2b-3c4d5e6f")
            assertEquals(screen.name, shadowOf(host.app).nextStartedActivity.component!!.className)
            assertEquals(storedUpTo(device), stored())
        }
    }

    @Test
    fun grantedStartScansAndOpensMasterAfterOneSecond() {
        val host = Host()
        host.launch()
        // Once the app is launched with everything granted, Helper is scanning.
        assertTrue(Helper.isScanning())
        Peripherals.advertise()
        // An advertisement from the hub must show up in Helper.scannedDevices.
        assertTrue(Helper.scannedDevices.any { it.address == host.hub.address })
        // Master is not opened at once; it only follows after host.idle(1).
        assertNull(shadowOf(host.app).peekNextStartedActivity())
        host.idle(1)
        assertTrue(host.follow() is Master)
    }

    @Test
    fun locationOffAsksForItsResolutionThenOpensMaster() {
        val host = Host()
        val location = shadowOf(host.app.getSystemService(LocationManager::class.java))
        // With location off, start-up must ask for it through an IntentSender with request code
        // 101 and open the location settings, without scanning.
        location.setLocationEnabled(false)
        val start = host.launch()
        assertEquals(101, shadowOf(start).lastIntentSenderRequest.requestCode)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
        assertFalse(Helper.isScanning())
        location.setLocationEnabled(true)
        // Feeding back RESULT_OK for code 101, with location now on, lets start-up go on to
        // Master.
        shadowOf(start).callOnActivityResult(101, Activity.RESULT_OK, null)
        host.idle(1)
        assertTrue(host.follow() is Master)
    }

    @Test
    fun refusedPermissionOpensTheAppSettings() {
        val host = Host()
        // Only CAMERA is refused; the results below are built from checkSelfPermission, so the
        // other requested permissions come back granted.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        val start = host.launch()
        val asked = shadowOf(start).lastRequestedPermission
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { start.checkSelfPermission(it) }.toIntArray())
        host.idle()
        assertEquals(start.getString(R.string.allow_permissions), dialog().text(HelperR.id.displayed))
        // Confirming the allow_permissions dialog opens this app's details page in the system
        // settings and finishes the start screen.
        ok(host)
        val settings = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + host.app.packageName, settings.dataString)
        assertTrue(start.isFinishing)
        assertFalse(Helper.isScanning())
    }

    @Test
    fun refusedBluetoothIsAskedAgainUntilOn() {
        val host = Host()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // With the adapter off, start-up asks to enable it with ACTION_REQUEST_ENABLE.
        adapter.setEnabled(false)
        val start = host.launch()
        val ask = shadowOf(start).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.action)
        // A cancelled request brings up a dialog, and confirming that dialog asks again.
        shadowOf(start).receiveResult(ask, Activity.RESULT_CANCELED, null)
        host.idle()
        assertEquals("Bluetooth is required to continue", dialog().text(HelperR.id.displayed))
        ok(host)
        val again = shadowOf(start).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, again.action)
        // The adapter is turned on before RESULT_OK, so start-up sees it enabled and goes on to
        // Master.
        adapter.setEnabled(true)
        shadowOf(start).receiveResult(again, Activity.RESULT_OK, null)
        host.idle(1)
        assertTrue(host.follow() is Master)
    }
}
