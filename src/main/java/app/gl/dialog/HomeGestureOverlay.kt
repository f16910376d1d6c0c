package app.gl.dialog

import android.content.Context
import android.gesture.Gesture
import android.gesture.GestureOverlayView
import android.util.AttributeSet

/**
 * A gesture overlay that hands each finished gesture to its GestureCaptureListener.
 */
class HomeGestureOverlay : GestureOverlayView {
    interface GestureCaptureListener {
        fun onGestureCaptured(overlay: HomeGestureOverlay, gesture: Gesture?)
    }

    private var captureListener: GestureCaptureListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        // Gestures finished before a listener is set are dropped.
        addOnGesturePerformedListener { _, gesture ->
            captureListener?.onGestureCaptured(this, gesture)
        }
    }

    fun setGestureCaptureListener(listener: GestureCaptureListener) {
        captureListener = listener
    }
}
