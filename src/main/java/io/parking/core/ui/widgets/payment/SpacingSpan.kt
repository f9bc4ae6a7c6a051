/*
 * A span that draws its characters unchanged but reports them as wider by a fixed number of
 * pixels, which leaves a gap after them.
 */
package io.parking.core.ui.widgets.payment

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

class SpacingSpan(private val spacing: Int) : ReplacementSpan() {

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        text?.let { value ->
            canvas.drawText(value, start, end, x, y.toFloat(), paint)
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val widths =  FloatArray(end - start)
        paint.getTextWidths(text, start, end, widths)

        // For example, one character 9.6 wide with a spacing of 8 gives 9 + 8 = 17, because the
        // sum is truncated before the spacing is added.
        return widths.reduce { acc, w -> acc + w }.toInt() + spacing
    }
}
