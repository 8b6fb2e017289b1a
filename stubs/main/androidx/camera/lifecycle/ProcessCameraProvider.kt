// Stand-in for the camera library's ProcessCameraProvider that QrScan calls. The real library is
// not served; this provider binds the picture camera of androidx.camera.core (Core.kt) to a
// lifecycle owner.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /** The camera of the current binding, or null when nothing is bound. */
    var boundCamera: Camera? = null
        private set

    fun unbindAll() {
        boundCamera?.unbind()
        boundCamera = null
    }

    /** The phone has one camera: a new binding replaces the earlier one. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        unbindAll()
        return Camera(owner, useCases.toList()).also { boundCamera = it }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
