// Plain stand-in for the circular progress bar library (not served): a ring filled to its progress, or a
// turning arc while indeterminate.
package com.mikhaylov.circularprogressbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircularProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var progress = 0f
        private set
    var indeterminate = false
        private set
    private var startAngle = -90f
    private var spin: ValueAnimator? = null
    private var fill: ValueAnimator? = null
    /**
     * In this stub, the stroke width and colours are fixed and the layout attributes are ignored.
     * The library's view takes its look from XML attributes.
     */
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 16f; color = Color.LTGRAY }
    private val bar = Paint(track).apply { color = Color.rgb(0x5B, 0x5B, 0xD6) }
    private val oval = RectF()

    fun setIndeterminateMode(indeterminate: Boolean) {
        this.indeterminate = indeterminate
        spin?.cancel()
        startAngle = -90f
        if (indeterminate) spin = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { startAngle = it.animatedValue as Float - 90f; invalidate() }
            start()
        }
        invalidate()
    }

    fun setProgressWithAnimation(progress: Float, duration: Long?) {
        fill?.cancel()
        fill = ValueAnimator.ofFloat(this.progress, progress).apply {
            this.duration = duration ?: 0
            addUpdateListener { this@CircularProgressBar.progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val inset = bar.strokeWidth
        oval.set(inset, inset, width - inset, height - inset)
        canvas.drawOval(oval, track)
        canvas.drawArc(oval, startAngle, if (indeterminate) 90f else progress * 3.6f, false, bar)
    }
}
