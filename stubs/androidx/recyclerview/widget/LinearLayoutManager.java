// Stand-in for AndroidX RecyclerView's LinearLayoutManager (an AAR class): places rows from the first shown
// position down, reusing row views of the same type.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

import unnamed.RecyclerAdapter;
import unnamed.RecyclerLayoutManager;

public class LinearLayoutManager extends RecyclerLayoutManager {
    /**
     * This stub's pool keeps every recycled row of a type with no limit, where the library's
     * RecycledViewPool keeps at most five per type by default.
     */
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<>();
    private int firstPosition;
    private int firstOffset;

    public LinearLayoutManager(Context context) {
    }

    private View row(RecyclerAdapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        ArrayList<View> pool = scrap.get(type);
        View row = pool != null && !pool.isEmpty() ? pool.remove(pool.size() - 1) : adapter.createView(recyclerView, type);
        RecyclerView.LayoutParams params = row.getLayoutParams() instanceof RecyclerView.LayoutParams
                ? (RecyclerView.LayoutParams) row.getLayoutParams() : new RecyclerView.LayoutParams(row.getLayoutParams());
        params.position = position;
        params.viewType = type;
        row.setLayoutParams(params);
        adapter.bindView(row, position);
        int width = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
        row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), params.height >= 0
                ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED);
        return row;
    }

    private void recycle(View row) {
        int type = ((RecyclerView.LayoutParams) row.getLayoutParams()).viewType;
        if (scrap.get(type) == null) scrap.put(type, new ArrayList<>());
        scrap.get(type).add(row);
    }

    private int height(RecyclerAdapter adapter, int position) {
        View row = row(adapter, position);
        recycle(row);
        return row.getMeasuredHeight();
    }

    @Override
    public void layoutChildren(RecyclerAdapter adapter) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) recycle(recyclerView.getChildAt(i));
        recyclerView.removeAllViewsInLayout();
        int count = adapter.getItemCount();
        if (firstPosition >= count) {
            firstPosition = Math.max(0, count - 1);
            firstOffset = 0;
        }
        int top = recyclerView.getPaddingTop() + firstOffset;
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int position = firstPosition; position < count && top < bottom; position++) {
            View row = row(adapter, position);
            recyclerView.addRow(row, (RecyclerView.LayoutParams) row.getLayoutParams());
            row.layout(recyclerView.getPaddingLeft(), top, recyclerView.getPaddingLeft() + row.getMeasuredWidth(),
                    top + row.getMeasuredHeight());
            top = row.getBottom();
        }
    }

    /** Moves the rows up by [dy] (down when negative), keeping the first row from leaving the top and the last the bottom. */
    @Override
    public void scrollBy(int dy, RecyclerAdapter adapter) {
        int count = adapter.getItemCount();
        if (count == 0) return;
        firstOffset -= dy;
        while (firstPosition < count - 1 && firstOffset + height(adapter, firstPosition) <= 0) {
            firstOffset += height(adapter, firstPosition++);
        }
        int visible = recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
        int end = firstOffset;
        for (int position = firstPosition; position < count && end < visible; position++) end += height(adapter, position);
        if (end < visible) firstOffset += visible - end;
        while (firstOffset > 0 && firstPosition > 0) firstOffset -= height(adapter, --firstPosition);
        if (firstPosition == 0 && firstOffset > 0) firstOffset = 0;
    }

    @Override
    public boolean canScrollVertically(int direction, RecyclerAdapter adapter) {
        if (direction < 0) return firstPosition > 0 || firstOffset < 0;
        View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        return last != null && (getPosition(last) < adapter.getItemCount() - 1
                || last.getBottom() > recyclerView.getHeight() - recyclerView.getPaddingBottom());
    }

    @Override
    public void scrollToPosition(int position) {
        // Only the position is recorded here, and rows move at the next layout; the library's
        // scrollToPosition also requests that layout itself.
        firstPosition = position;
        firstOffset = 0;
    }

    @Override
    public int getFirstPosition() {
        return firstPosition;
    }

    /** The first row in children [from, to) that shows inside the list, wholly when [completelyVisible]. */
    public View findOneVisibleChild(int from, int to, boolean completelyVisible) {
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = from; i < to; i++) {
            View child = recyclerView.getChildAt(i);
            boolean shows = completelyVisible ? child.getTop() >= top && child.getBottom() <= bottom
                    : child.getTop() < bottom && child.getBottom() > top;
            if (shows) return child;
        }
        return null;
    }
}
