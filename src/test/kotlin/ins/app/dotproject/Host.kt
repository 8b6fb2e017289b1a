package ins.app.dotproject

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.mlkit.common.sdkinternal.MlKitContext
import helper.bluetooth.BluetoothLeService
import ins.app.dotproject.helper.HelperVal
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import peripherals.Peripheral
import peripherals.Peripherals
import unnamed.Helper
import unnamed.bluetoothLeScanner
import unnamed.bluetoothService
import unnamed.m_bluetoothAdapter
import unnamed.connected
import unnamed.scanning

/**
 * The host's part that a phone would play: permissions, Bluetooth on, the bound service, the
 * peripherals, ML Kit's start, and starting each activity that the app asks for.
 */
class Host {
    val hub = Peripheral("C0:01:02:03:04:05", "1A2B3C4D", Peripherals.HUB)
    val tag = Peripheral("C0:01:02:03:04:06", "5E6F7A8B", Peripherals.TAG)
    val app = RuntimeEnvironment.getApplication()
    var controller: ActivityController<out Activity>? = null
    val activity: Activity get() = controller!!.get()

    init {
        // The app's shared state lives in statics, which outlive a test in this JVM.
        HelperVal.apply {
            scanned_master = ""; scanned_master_ble_mac = ""; scanned_tag = ""; last_scanned_master = ""
            last_scanned_tag = ""; cell = ""; qr_device = 0; control_from_tag = false; connect_after_check = false
            scanned_ble_tag.clear()
        }
        Helper.clearScannedDevices()
        scanning = false; connected = false; bluetoothService = null; Helper.isConnect = false
        m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        bluetoothLeScanner = m_bluetoothAdapter?.bluetoothLeScanner
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val service = Robolectric.setupService(BluetoothLeService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java), service.onBind(null))
        Peripherals.switchOn(hub, tag)
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        if (!mlKitStarted) { MlKitContext.initializeIfNeeded(app); mlKitStarted = true }
    }

    /** Starts the launcher activity, as the phone's launcher does. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    fun <T : Activity> start(type: Class<T>): T = start(Intent(app, type)) as T

    fun start(intent: Intent): Activity {
        controller?.let { if (it.get().isFinishing) it.pause().stop().destroy() else it.pause().stop() }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        controller = Robolectric.buildActivity(type, intent).setup()
        idle()
        return activity
    }

    /** Opens the activity that the current one asked for last; null when it asked for none. */
    fun follow(): Activity? {
        var next: Intent? = null
        while (true) next = shadowOf(app).nextStartedActivity?.takeIf { it.component != null } ?: break
        return next?.let { start(it) }
    }

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The texts that the window shows now. */
    fun texts(view: View = activity.window.decorView): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** From the app's start to Master, with the peripherals scanned. */
    fun master(): Activity { launch(); Peripherals.advertise(); idle(1); return follow()!! }

    companion object { private var mlKitStarted = false }
}

internal fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
internal fun message() = dialog().also { assertTrue(it.isShowing) }.findViewById<TextView>(R.id.dialog_message)!!.text.toString()
