/*
 * Draws a text label centered on a slider's thumb, on top of what the parent class draws. The
 * constructor applies an optional initial value, builds a bold anti-aliased paint whose size
 * follows the thumb radius, and reads a label mode and optional label text from styled attributes.
 * onDraw picks the text for the mode, finds the thumb's x from the value's fraction of the range
 * (mirrored for right-to-left layouts), and centers the measured text there.
 */
package com.galrario.fontpicker.ui.screen.list.component;

import a5.e_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.galrario.fontpicker.R;

import g6.l1_2;

import m0.g0_2;

import n7.a_2;

import u9.c_2;

public final class ThumbedSlider extends e_2 {
    public final Rect textBounds;
    public final TextPaint textPaint;
    // 0: no label, 1: label from attributes, 2: current value as label
    public final int labelMode;

    public String label;

    public ThumbedSlider(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.sliderStyle);
        c_2.O(context, "context");
        TypedArray valueAttrs = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.value});
        // The value is set only when the attribute is present; otherwise the parent's default
        // stays.
        if (valueAttrs.hasValue(0)) {
            this.setValue(valueAttrs.getFloat(0, 0.0F));
        }
        valueAttrs.recycle();

        label = "";

        int textColor = l1_2.y(context, R.attr.colorOnPrimary, -1);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        // Text size is taken once here from the thumb radius and is not updated later in this
        // class.
        textPaint.setTextSize(this.getThumbRadius());
        textPaint.setTextAlign(Paint.Align.LEFT);
        Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        textPaint.setTypeface(boldTypeface);
        this.textPaint = textPaint;
        this.textBounds = new Rect();

        TypedArray attrs = context.obtainStyledAttributes(
                attributeSet, a_2.c, R.attr.sliderStyle, 0
        );

        try {
            // The mode falls back to 0 (no label) when the attribute is absent, and a missing
            // string in mode 1 becomes empty.
            labelMode = attrs.getInteger(0, 0);
            if (labelMode == 1) {
                String labelString = attrs.getString(1);
                label = labelString != null ? labelString : "";
            }
        } finally {
            attrs.recycle();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        c_2.O(canvas, "canvas");
        super.onDraw(canvas);
        if (labelMode == 0) return;
        String text;
        if (labelMode == 2) {
            // Mode 2 truncates toward zero, so a value of 4.9 shows "4"; any mode other than 0 and
            // 2 draws the stored label.
            text = String.valueOf((int) this.getValue());
        } else {
            text = label;
        }
        TextPaint thumbPaint = this.textPaint;
        thumbPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        // Center the text on the thumb position along the track.
        float paddedLeft = this.getTrackSidePadding();
        // Value 30 in a 0..100 range gives 0.3, and in a right-to-left layout this becomes 0.7.
        final float rawOffset = (this.getValue() - this.getValueFrom()) / (this.getValueTo() - this.getValueFrom());
        boolean isRtl = g0_2.d(this) == View.LAYOUT_DIRECTION_RTL;
        final float offsetPercent = isRtl ? 1 - rawOffset : rawOffset;
        float thumbOffset = offsetPercent * getTrackWidth() + paddedLeft;
        float thumbYPos = (float) this.getHeight() / 2;
        // Subtracting half the width and bounds.left centers the visible glyphs; for width 40,
        // left 2 and thumb x 100, text starts at 78.
        float xPos = thumbOffset - this.textBounds.width() / 2.0F - this.textBounds.left;
        float yPos = thumbYPos + this.textBounds.height() / 2.0F;
        canvas.drawText(text, xPos, yPos, thumbPaint);
    }
}
