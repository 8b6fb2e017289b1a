// Stand-in for the camera library's PreviewView that QrScan's layout holds. The real library is
// not served; this view draws nothing and maps touch points to points of the picture camera.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    enum class ScaleType { FILL_CENTER }

    var scaleType = ScaleType.FILL_CENTER

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    /** Points in view coordinates become points in 0..1 of the view's width and height. */
    val meteringPointFactory = MeteringPointFactory { x, y ->
        MeteringPoint(if (width > 0) x / width else 0f, if (height > 0) y / height else 0f)
    }
}
