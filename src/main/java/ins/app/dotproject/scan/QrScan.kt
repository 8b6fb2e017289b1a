/*
 * Reads an eight-character serial, either from a QR code seen by the back camera or typed by hand.
 * It stores the serial in one of three HelperVal fields, chosen by HelperVal.qr_device, then opens
 * Master or Tag and finishes itself. onCreate builds the transition options and wires the back,
 * torch, zoom and manual-entry controls. It creates the analysis executor and only then calls
 * startCamera, because the analyzer and the navigation use those late-initialized fields.
 * startCamera binds preview and analysis asynchronously and stores the Camera that torch, zoom and
 * tap-to-focus later use, while each frame goes through analyzeImage, which routes the first new
 * matching code the same way manual entry does.
 */
package ins.app.dotproject.scan

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.screens.Master
import ins.app.dotproject.screens.Tag
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import unnamed.Helper
import com.example.helper.R as HelperR

@Suppress("DEPRECATION")
class QrScan : AppCompatActivity() {

    /**
     * Single worker thread that runs analyzeImage for every camera frame; it is created in
     * onCreate before startCamera and shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Tracks the torch state shown by the button icon, because the button toggles the torch rather
     * than setting a fixed state.
     */
    private var isTorch = false
    /**
     * Slide animation reused by every navigation; it must be set before any frame can be analyzed
     * or any button pressed.
     */
    private lateinit var options: ActivityOptions
    /**
     * Current zoom ratio; onCreate overwrites it with 2 before the camera binds, so the first
     * setZoomRatio uses 2 and the minus button never goes below that.
     */
    private var zoom = 1f
    private lateinit var camera: Camera  // variable globale
    /**
     * Serial of the last accepted code, so the same QR code seen again in following frames does
     * not trigger navigation a second time.
     */
    private var lastScan = ""

    /**
     * Forwards to Helper with defaults that fit the manual-entry length warning, which is why the
     * validate button passes only isConfirmable.
     */
    private fun showEventDialog(
        title: String = "Warning",
        message: String = "Invalid Serial Number, please enter 8 character",
        isConfirmable: Boolean = false, isYesNo: Boolean = false,
        positiveMSG: String = "OK",
        negativeMSG: String = "Cancel",
        closeOnClick: Boolean = true,
        onConfirm: ((result: Boolean) -> Unit)? = null
    ) {
        Helper.logEvent("Tag.kt", "showEventDialog")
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

    @OptIn(ExperimentalGetImage::class)
    private fun analyzeImage(imageProxy: ImageProxy) {
        // Frames without a backing image are closed at once; an unclosed proxy would stop
        // ImageAnalysis from delivering further frames.
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close();
            return
        }
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        val scanner = BarcodeScanning.getClient()
        // Processing is asynchronous and the proxy is closed only in the complete listener, so
        // with keep-only-latest no newer frame is analyzed until this one ends in success or
        // failure.
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                for (b in barcodes) {
                    val raw = b.rawValue ?: continue
                    // Only codes containing a semicolon are accepted, and the serial is their
                    // first eight characters: "1A2B3C4D;x" gives "1A2B3C4D", while a raw value
                    // shorter than eight is kept whole.
                    if (!raw.contains(";")) continue
                    val sn8 = raw.take(8)
                    // A repeat of the last serial ends the loop without routing, and the break
                    // below means at most one barcode per frame is handled.
                    if (sn8 == lastScan) break
                    lastScan = sn8
                    // Each known device kind stores the serial in its own HelperVal field and
                    // opens its screen; any other value still updates lastScan but navigates
                    // nowhere.
                    when (HelperVal.qr_device) {
                        1 -> {
                            HelperVal.scanned_master = sn8;
                            val intent = Intent(this, Master::class.java)   // go to Master page
                            startActivity(intent, options.toBundle());
                            finish();
                        }

                        2 -> {
                            HelperVal.scanned_tag = sn8;
                            val intent = Intent(this, Tag::class.java)   // go to Tag page
                            startActivity(intent, options.toBundle());
                            finish();
                        }

                        3 -> {
                            HelperVal.cell = sn8;
                            val intent = Intent(this, Master::class.java)   // go to Master page
                            startActivity(intent, options.toBundle());
                            finish();
                        }
                    }
                    break
                }
            }
            .addOnFailureListener {}
            .addOnCompleteListener { imageProxy.close() }
    }

    private fun startCamera() {
        // The provider arrives as a future; the listener runs on the main executor so it can touch
        // views.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val cameraProvider = providerFuture.get()
            val previewView: PreviewView = findViewById(R.id.cameraPreview)
            previewView.scaleType =
                PreviewView.ScaleType.FILL_CENTER

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            // Keep-only-latest drops frames that arrive while analyzeImage is still busy instead
            // of queueing them.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(cameraExecutor) { p -> analyzeImage(p) } }

            val selector = CameraSelector.DEFAULT_BACK_CAMERA
            try {
                // Unbinding first clears use cases left from an earlier bind, so the new preview
                // and analysis pair can be bound to this lifecycle.
                cameraProvider.unbindAll()
                // Stored in the field so the torch and zoom handlers can reach it; until this
                // succeeds those handlers return early.
                camera =                                                    //assignement au global
                    cameraProvider.bindToLifecycle(this, selector, preview, analysis)
                // init zoom

                val control = camera.cameraControl                              // Init zoom
                control.setZoomRatio(zoom)

                // focus logic
                // Returning true consumes every touch; focusing happens only when the finger
                // lifts.
                previewView.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        // The tap position is in view pixels; the preview's factory maps it to a
                        // metering point, and the action lapses after one second so the camera
                        // returns to automatic focus.
                        val factory = previewView.meteringPointFactory
                        val point = factory.createPoint(event.x, event.y)
                        val action = FocusMeteringAction.Builder(point)
                            .setAutoCancelDuration(1, TimeUnit.SECONDS)
                            .build()
                        control.startFocusAndMetering(action).addListener({}, ContextCompat.getMainExecutor(this))
                    }
                    true
                }

            } catch (e: Exception) {
                // Binding failures leave camera unset and are reported in a dialog instead of
                // crashing.
                showEventDialog("Error", "Camera unavailable : $e", true)
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Requires camera to be initialized; the torch listener checks that before calling.
     */
    private fun activateTorch(state: Boolean) {
        camera.cameraControl.enableTorch(state)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qr_layout)

        Helper.initDialogManager(this)

        options = ActivityOptions
            .makeCustomAnimation(
                this,
                HelperR.anim.slide_in_top,
                HelperR.anim.slide_out_bottom
            )

        // Back press returns to the screen that opened the scan without storing any serial; the
        // callback consumes the press even when qr_device matches none of the cases.
        onBackPressedDispatcher.addCallback(this) {
            when (HelperVal.qr_device) {
                1 -> {
                    val intent =
                        Intent(this@QrScan, Master::class.java)
                    // start master
                    startActivity(intent, options.toBundle());
                    finish()
                }

                2 -> {
                    val intent = Intent(this@QrScan, Tag::class.java)
                    // start tag
                    startActivity(intent, options.toBundle());
                    finish()
                }

                3 -> {
                    val intent =
                        Intent(this@QrScan, Master::class.java)
                    // start master
                    startActivity(intent, options.toBundle());
                    finish()
                }
            }
        }

        val mainView = findViewById<View>(R.id.rootview)
        Helper.setInsets(
            this,
            mainView,
            window,
            HelperR.color.olyntech_background,
            HelperR.color.olyntech_background
        )

        // Set before startCamera so the initial bind zooms to 2.
        zoom = 2f
        // btn back
        val backButton: Button = findViewById(R.id.scanback)
        // Uses the same routing as the back press, again without storing a serial.
        backButton.setOnClickListener {
            when (HelperVal.qr_device) {
                1 -> {
                    val intent = Intent(this, Master::class.java)
                    startActivity(intent, options.toBundle());
                    finish()
                }

                2 -> {
                    val intent =
                        Intent(this, Tag::class.java)   // continue to tag validation flow
                    startActivity(intent, options.toBundle());
                    finish()
                }

                3 -> {
                    val intent = Intent(this, Master::class.java)
                    startActivity(intent, options.toBundle());
                    finish()
                }
            }
        }

        // torch
        val torchButton: View = findViewById(R.id.torch)
        torchButton.setOnClickListener {
            // The camera is bound asynchronously, and not at all when binding failed.
            if (!::camera.isInitialized) return@setOnClickListener
            // The icon and flag change together with the torch call, so the next click reverses
            // the state.
            if (isTorch) {
                activateTorch(false)
                torchButton.setBackgroundResource(HelperR.drawable.ic_torch_off)
                isTorch = false;
            } else {
                activateTorch(true)
                torchButton.setBackgroundResource(HelperR.drawable.ic_torch_on)
                isTorch = true;
            }
        }

        // zoom +

        val zoomPlus: View = findViewById(R.id.zoomPlus)
        zoomPlus.setOnClickListener {
            if (!::camera.isInitialized) return@setOnClickListener
            // With no zoom state yet the limit falls back to 1, so the check below fails and the
            // zoom stays unchanged.
            val maxZoom: Float = camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f
            val control = camera.cameraControl
            if (zoom < maxZoom) {
                // Zoom moves in steps of 2. The check uses the current value, so 2 becomes 4, 6
                // and so on while below maxZoomRatio; the last step stops at maxZoomRatio.
                zoom = (zoom + 2f).coerceAtMost(maxZoom)
                control.setZoomRatio(zoom)
            }
        }

        // zoom -
        val zoomMoins: View = findViewById(R.id.zoomMoins)
        zoomMoins.setOnClickListener {
            if (!::camera.isInitialized) return@setOnClickListener

            val control = camera.cameraControl
            if (zoom > 2f) {
                // Steps down by 2 with a floor of 2; from 5 the sequence is 3, then 2.
                zoom = (zoom - 2f).coerceAtLeast(2f)
                control.setZoomRatio(zoom)
            }
        }
        // Created before startCamera, whose analyzer runs on it.
        cameraExecutor = Executors.newSingleThreadExecutor()
        val editText = findViewById<EditText>(R.id.addSn)

        // keep only hexadecimal characters
        editText.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            if (source.isEmpty()) return@InputFilter null
            val result = StringBuilder()
            for (c in source) {
                if (c.isDigit() || c.lowercaseChar() in 'a'..'f') result.append(c)
            }
            result
        }, InputFilter.LengthFilter(8)) // max 8 caractères

        editText.isSingleLine = true


        val validButton: Button = findViewById(R.id.validSn)
        validButton.setOnClickListener {


            // Uppercased, so lowercase hex letters typed by the user are stored as capitals.
            val sn = editText.text.toString().uppercase()

            // Exactly eight characters are required; shorter input shows the default warning
            // dialog.
            if (sn.length == 8) {
                // Uses the same per-device routing as a scanned code.
                when (HelperVal.qr_device) {
                    1 -> {
                        HelperVal.scanned_master = sn;
                        val intent = Intent(this, Master::class.java)   // go to Master page
                        startActivity(intent, options.toBundle());
                        finish();
                    }

                    2 -> {
                        HelperVal.scanned_tag = sn;
                        val intent = Intent(this, Tag::class.java)   // go to Tag page
                        startActivity(intent, options.toBundle());
                        finish();
                    }

                    3 -> {
                        HelperVal.cell = sn;
                        val intent = Intent(this, Master::class.java)
                        startActivity(intent, options.toBundle());
                        finish();
                    }
                }

            } else {
                showEventDialog(isConfirmable = true)
            }

        }
        startCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analysis thread once the activity is gone; the camera itself is released
        // through its lifecycle binding.
        cameraExecutor.shutdown()
    }
}
