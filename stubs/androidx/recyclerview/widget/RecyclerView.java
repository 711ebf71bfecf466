// Stand-in for AndroidX RecyclerView (an AAR class), built on ViewGroup: its layout manager places the adapter's
// rows, a vertical drag scrolls them, and the first row's position is saved and restored as the adapter allows.
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import unnamed.DefaultAnimator;
import unnamed.ItemAnimator;
import unnamed.RecyclerAdapter;
import unnamed.RecyclerLayoutManager;

public class RecyclerView extends ViewGroup {
    /** Layout params of a row: the adapter position it shows. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int position;
        public int viewType;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private final ItemAnimator itemAnimator = new DefaultAnimator();
    private final int touchSlop;
    private RecyclerLayoutManager layoutManager;
    private RecyclerAdapter adapter;
    private float downY;
    private float lastY;
    private int pendingPosition = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayoutManager(RecyclerLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A manager already attached to another list is taken over silently here, where the
        // library throws IllegalArgumentException; a null manager, which the library accepts,
        // fails here.
        layoutManager.recyclerView = this;
        requestLayout();
    }

    public RecyclerLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(RecyclerAdapter adapter) {
        this.adapter = adapter;
        adapter.onChanged = this::requestLayout;
        requestLayout();
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    void addRow(View row, LayoutParams params) {
        addViewInLayout(row, -1, params, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (layoutManager == null || adapter == null) return;
        if (pendingPosition >= 0 && adapter.canRestoreState()) {
            layoutManager.scrollToPosition(pendingPosition);
            pendingPosition = -1;
        }
        layoutManager.layoutChildren(adapter);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return layoutManager != null && adapter != null && layoutManager.canScrollVertically(direction, adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY = lastY = event.getY();
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && layoutManager != null && adapter != null) {
            layoutManager.scrollBy((int) (lastY - event.getY()), adapter);
            requestLayout();
        }
        lastY = event.getY();
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // Only the first row's position is saved here, so a partly scrolled row comes back flush
        // with the top; the library's LinearLayoutManager saves the row's offset too.
        state.putInt("position", layoutManager == null ? 0 : layoutManager.getFirstPosition());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        pendingPosition = bundle.getInt("position");
        requestLayout();
    }
}
