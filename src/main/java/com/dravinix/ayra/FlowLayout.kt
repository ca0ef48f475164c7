/*
 * Places children left to right and wraps to a new row when the next one would pass the padded
 * width; onMeasure and onLayout repeat the same walk, so the positions match the measured height.
 */
package com.dravinix.ayra

import android.content.Context
import kotlin.math.max

/** Wrapping row layout. */
class FlowLayout(c: Context) : android.view.ViewGroup(c) {
    var gap = Ui.dp(c, 8)
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec) - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0
        for (i in 0 until childCount) {
            val ch = getChildAt(i); if (ch.visibility == GONE) continue
            measureChild(ch, MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0)
            // The x > 0 test puts an overwide child alone on its own row instead of leaving an
            // empty row first; with width 100 and gap 8, children 60 and 50 wrap because 68 + 50 >
            // 100.
            if (x > 0 && x + ch.measuredWidth > w) { x = 0; y += rowH + gap; rowH = 0 }
            x += ch.measuredWidth + gap; rowH = max(rowH, ch.measuredHeight)
        }
        // Height ignores hSpec: it is the last row's top plus its tallest child plus vertical
        // padding.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), y + rowH + paddingTop + paddingBottom)
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0
        for (i in 0 until childCount) {
            val ch = getChildAt(i); if (ch.visibility == GONE) continue
            if (x > 0 && x + ch.measuredWidth > w) { x = 0; y += rowH + gap; rowH = 0 }
            ch.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + ch.measuredWidth, paddingTop + y + ch.measuredHeight)
            x += ch.measuredWidth + gap; rowH = max(rowH, ch.measuredHeight)
        }
    }
}
