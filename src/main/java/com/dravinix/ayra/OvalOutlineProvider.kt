package com.dravinix.ayra

import android.view.View

// clips a view to the oval of its bounds
internal class OvalOutlineProvider : android.view.ViewOutlineProvider() {
    /**
     * Outline coordinates are the view's own, so the oval starts at 0,0; equal width and height
     * give a circle.
     */
    override fun getOutline(v: View, out: android.graphics.Outline) =
        out.setOval(0, 0, v.width, v.height)
}
