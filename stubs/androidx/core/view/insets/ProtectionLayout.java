// Stand-in for AndroidX Core's ProtectionLayout (an AAR class): a FrameLayout that draws its protections over
// the area of the status bar.
package androidx.core.view.insets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Here protections are plain Drawables drawn only over the top system inset; AndroidX takes
 * Protection objects, each guarding any chosen side.
 */
public class ProtectionLayout extends FrameLayout {
    private final List<Drawable> protections = new ArrayList<>();
    private int topInset;

    public ProtectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setProtections(List<? extends Drawable> protections) {
        this.protections.clear();
        this.protections.addAll(protections);
        invalidate();
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        topInset = insets.getSystemWindowInsetTop();
        invalidate();
        return super.dispatchApplyWindowInsets(insets);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Drawable protection : protections) {
            protection.setBounds(0, 0, getWidth(), topInset);
            protection.draw(canvas);
        }
    }
}
