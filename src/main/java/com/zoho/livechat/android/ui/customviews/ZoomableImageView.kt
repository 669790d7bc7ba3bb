/*
 * An image view that zooms with a pinch (1x to 4x) through its image matrix; resetZoom shows the
 * image unzoomed again: fitted to the view and centred, also once the image or the view's size
 * arrives. A tap sends the local broadcast "201", which toggles the viewer's toolbar.
 */
package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ZoomableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private val zoomMatrix = Matrix()
    var scale = 1f
        private set

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val next = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            zoomMatrix.postScale(next / scale, next / scale, detector.focusX, detector.focusY)
            scale = next
            imageMatrix = zoomMatrix
            return true
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("201"))
            return true
        }
    })

    fun resetZoom() {
        scale = 1f
        zoomMatrix.reset()
        val image = drawable
        if (image != null && image.intrinsicWidth > 0 && width > 0) {
            val bounds = RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
            zoomMatrix.setRectToRect(bounds, RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        }
        imageMatrix = zoomMatrix
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // a new image or size is shown fitted while the user has not zoomed
        if (scale == 1f) resetZoom()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        return true
    }
}
