// Stand-in for AppCompat's SearchView (an AAR class): a search bar with a text field, built on LinearLayout.
package androidx.appcompat.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.CollapsibleActionView;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout implements CollapsibleActionView {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final EditText field;
    private OnQueryTextListener listener;
    private int maxWidth;

    public SearchView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setId(getResources().getIdentifier("search_bar", "id", context.getPackageName()));
        field = new EditText(context);
        field.setSingleLine();
        field.setHint(android.R.string.search_go);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (listener != null) listener.onQueryTextChange(text.toString());
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        bar.addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    /**
     * The submit flag is ignored in this stub, so onQueryTextSubmit is never called; AppCompat's
     * SearchView submits when the flag is true and the query is not empty.
     */
    public void setQuery(CharSequence query, boolean submit) {
        field.setText(query);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (maxWidth > 0 && width > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onActionViewExpanded() {
        field.requestFocus();
        getContext().getSystemService(InputMethodManager.class).showSoftInput(field, 0);
    }

    @Override
    public void onActionViewCollapsed() {
        // The typed query stays here; AppCompat's collapse clears it to an empty query.
        field.clearFocus();
        getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
