/*
 * A view that draws a count badge as an oval: an optional border oval, then a filled background
 * oval inset by the border width, then centred text. Styled attributes are read once in init into
 * immutable paints and settings. The text and its size come from the current view height in
 * updateText, which both setCount and onLayout call. Because of that, a count set before layout
 * gets its size recomputed once the view is laid out.
 */
package com.galrario.fontpicker.ui.screen.list.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import com.galrario.fontpicker.R

class BadgeView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The border shows as a ring because the background oval is drawn inset by this amount over
     * the filled border oval.
     */
    private val strokeWidth: Float
    private val margin: Float
    private val maxCount: Int
    private val showBorder: Boolean
    private val showText: Boolean

    private val backgroundPaint: Paint
    private val borderPaint: Paint
    private val textPaint: TextPaint

    private var text = ""
    /**
     * A count of -1, which is also the attribute default, means no text is drawn.
     */
    private var count: Int = 0
    private var textSize = 0f

    fun setCount(count: Int) {
        this.count = count
        updateText()
        invalidate()
    }

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.BadgeView,
            0, 0
        ).apply {
            try {
                count = getInteger(R.styleable.BadgeView_badgeView_count, -1)
                val textColor = getColor(R.styleable.BadgeView_badgeView_textColor, Color.BLACK)
                val backgroundColor =
                    getColor(R.styleable.BadgeView_badgeView_backgroundColor, Color.WHITE)
                val borderColor =
                    getColor(R.styleable.BadgeView_badgeView_borderColor, Color.BLACK)
                strokeWidth = getDimension(R.styleable.BadgeView_badgeView_borderWidth, 0f)
                margin = getDimension(R.styleable.BadgeView_badgeView_margin, 0f)
                maxCount = getInteger(R.styleable.BadgeView_badgeView_maxCount, 99)
                showBorder = getBoolean(R.styleable.BadgeView_badgeView_showBorder, false)
                showText = getBoolean(R.styleable.BadgeView_badgeView_showText, true)

                backgroundPaint = Paint().apply {
                    isAntiAlias = true
                    isFilterBitmap = true
                    isDither = true
                    style = Paint.Style.FILL
                    color = backgroundColor
                }
                borderPaint = Paint().apply {
                    isAntiAlias = true
                    isFilterBitmap = true
                    isDither = true
                    style = Paint.Style.FILL
                    color = borderColor
                    strokeWidth = this@BadgeView.strokeWidth
                }
                textPaint = TextPaint().apply {
                    isAntiAlias = true
                    color = textColor
                    textAlign = Paint.Align.CENTER
                }
            } finally {
                // recycle sits in finally so the typed array is released even if reading an
                // attribute throws.
                recycle()
            }
        }
    }

    private fun updateText() {
        // The text size scales with the space left inside the border and margin. For example, a
        // height of 40 with a stroke of 2 and a margin of 4 leaves 28. That gives a size of 15.4
        // for a normal count, or 12.6 for the longer overflow text.
        val height = height - (strokeWidth + margin) * 2

        if (!showText || count == -1) {
            textSize = 0f
            text = ""
            return
        }

        // With the default maxCount of 99, a count of 150 shows "99+" at the smaller fraction so
        // the extra characters fit.
        if (count > maxCount) {
            text = "${maxCount}+"
            textSize = height * 0.45f
            return
        }

        text = count.toString()
        textSize = height * 0.55f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The border is drawn first so that the background oval covers its centre.
        if (showBorder) {
            canvas.drawOval(
                margin, margin,
                width.toFloat() - margin, height.toFloat() - margin,
                borderPaint
            )
        }

        canvas.drawOval(
            margin + strokeWidth, margin + strokeWidth,
            width.toFloat() - margin - strokeWidth, height.toFloat() - margin - strokeWidth,
            backgroundPaint
        )

        if (showText) {
            textPaint.textSize = textSize
            val xPos = width / 2.0f
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs sit centred vertically.
            val yPos = height / 2.0f - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(text, xPos, yPos, textPaint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Layout is the first point where height is known, so the text size is derived again here.
        updateText()
    }
}
