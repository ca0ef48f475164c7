/*
 * Clips a view to an oval filling its bounds, a circle when width equals height.
 */
package com.dravinix.ayra

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Circular outline for the settings tiles.
class TileOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        o.setOval(0, 0, v.width, v.height)
    }
}
