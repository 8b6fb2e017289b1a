// Stand-in for the camera library's core classes that QrScan calls. The real library is not
// served and the phone's camera is a device this host lacks: this camera shows the picture file
// named by the system property "camera.picture" (see Frames.kt) and keeps its zoom and torch.
package androidx.camera.core

import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Marks the members that hand out the camera's media image; callers opt in. */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    /** Where the preview would be drawn; this camera draws no preview. */
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    internal var target: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST

        fun setBackpressureStrategy(strategy: Int): Builder {
            this.strategy = strategy
            return this
        }

        fun build() = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageInfo(val rotationDegrees: Int)

/** One frame handed to an analyzer; the camera sends the next one only after this is closed. */
class ImageProxy internal constructor(
    private val media: Image?,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit
) {
    private val closed = AtomicBoolean(false)

    @ExperimentalGetImage
    val image: Image? get() = media

    fun close() {
        if (closed.compareAndSet(false, true)) {
            media?.close()
            onClose()
        }
    }
}

class MeteringPoint(val x: Float, val y: Float)

fun interface MeteringPointFactory {
    fun createPoint(x: Float, y: Float): MeteringPoint
}

class FocusMeteringAction private constructor(val point: MeteringPoint, val autoCancelDurationMillis: Long) {
    class Builder(private val point: MeteringPoint) {
        private var autoCancelMillis = 5000L

        fun setAutoCancelDuration(duration: Long, unit: TimeUnit): Builder {
            autoCancelMillis = unit.toMillis(duration)
            return this
        }

        fun build() = FocusMeteringAction(point, autoCancelMillis)
    }
}

class ZoomState(val zoomRatio: Float, val maxZoomRatio: Float)

object TorchState {
    const val OFF = 0
    const val ON = 1
}

class CameraInfo internal constructor() {
    internal val zoom = MutableLiveData(ZoomState(1f, MAX_ZOOM_RATIO))
    internal val torch = MutableLiveData(TorchState.OFF)

    val zoomState: LiveData<ZoomState> get() = zoom

    /** TorchState.ON or TorchState.OFF. */
    val torchState: LiveData<Int> get() = torch

    companion object {
        const val MAX_ZOOM_RATIO = 8f
    }
}

class CameraControl internal constructor(private val info: CameraInfo) {
    /** A ratio outside 1..maxZoomRatio fails the future and leaves the zoom as it was. */
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        if (ratio < 1f || ratio > CameraInfo.MAX_ZOOM_RATIO) {
            return Futures.immediateFailedFuture(
                IllegalArgumentException("zoom ratio $ratio is outside 1..${CameraInfo.MAX_ZOOM_RATIO}")
            )
        }
        info.zoom.update(ZoomState(ratio, CameraInfo.MAX_ZOOM_RATIO))
        return Futures.immediateFuture(null)
    }

    fun enableTorch(on: Boolean): ListenableFuture<Void?> {
        info.torch.update(if (on) TorchState.ON else TorchState.OFF)
        return Futures.immediateFuture(null)
    }

    /** The picture is always sharp: focusing completes at once. */
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<Void?> =
        Futures.immediateFuture(null)

    private fun <T> MutableLiveData<T>.update(v: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) value = v else postValue(v)
    }
}

/**
 * A camera bound to a lifecycle owner. While bound and the owner is not destroyed, every ~100 ms
 * after the previous frame was closed it hands the next frame to the analysis use case's analyzer,
 * on the analyzer's executor.
 */
class Camera internal constructor(private val owner: LifecycleOwner, useCases: List<UseCase>) {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)

    private val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var bound = true

    init {
        if (analysis != null) scheduleFrame()
    }

    internal fun unbind() {
        bound = false
        handler.removeCallbacksAndMessages(null)
    }

    private fun scheduleFrame() {
        handler.postDelayed({ deliverFrame() }, FRAME_DELAY_MS)
    }

    private fun deliverFrame() {
        if (!bound || owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        // No analyzer yet: look again at the next frame time.
        val (executor, analyzer) = analysis?.target ?: return scheduleFrame()
        // Nothing in view yet: look again at the next frame time.
        val image = PictureImage.fromSystemProperty() ?: return scheduleFrame()
        val proxy = ImageProxy(image, ImageInfo(0)) { scheduleFrame() }
        executor.execute { analyzer.analyze(proxy) }
    }

    private companion object {
        const val FRAME_DELAY_MS = 100L
    }
}
