// Stand-in for Material's AppBarLayout (an AAR class): a vertical bar that tells its offset listeners where it
// stands after each layout. It does not scroll, so its offset stays 0.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AppBarLayout extends LinearLayout {
    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    public ArrayList listeners;

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (listeners != null) {
            for (Object listener : new ArrayList<>(listeners)) {
                ((OnOffsetChangedListener) listener).onOffsetChanged(this, 0);
            }
        }
    }
}
