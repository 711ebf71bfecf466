// Stand-in for Material's Chip (an AAR class): the framework's Button.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Not checkable, unlike Material's Chip.
 */
public class Chip extends Button {
    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
