package com.galrario.fontpicker.ui.screen.list.component

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.galrario.fontpicker.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BadgeViewTest {
    private fun drawnText(badge: BadgeView, count: Int): String {
        badge.setCount(count)
        badge.layout(0, 0, 40, 40)
        var text = "(none)"
        badge.draw(object : Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) {
            override fun drawText(drawn: String, x: Float, y: Float, paint: Paint) {
                text = if (paint.textSize == 0f) "" else drawn
            }
        })
        return text
    }

    @Test
    fun showsTheCountCappedAtItsMaximumAndNothingForMinusOne() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.badgeView_maxCount, "99")
            .addAttribute(R.attr.badgeView_borderWidth, "2px")
            .addAttribute(R.attr.badgeView_margin, "4px")
            .addAttribute(R.attr.badgeView_showBorder, "true")
            .build()
        val badge = BadgeView(RuntimeEnvironment.getApplication(), attrs)
        assertEquals("5", drawnText(badge, 5))
        assertEquals("99+", drawnText(badge, 120))
        assertEquals("", drawnText(badge, -1))
    }
}
