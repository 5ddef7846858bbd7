/*
 * Shows each item's name in a single-choice list row, using a built-in layout by default. No view
 * holder is created, so every row is bound through bindView.
 */
package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.Named;

import java.util.List;

/**
 * Adapter class for displaying a single-choice list of items.
 *
 * @param <T> An object implementing Named interface.
 */
public class SingleChoiceAdapter<T extends Named> extends BaseViewHolderAdapter<T> {
    public SingleChoiceAdapter(Context context, List<T> items) {
        this(context, R.layout.wp_single_choice_list_item, items);
    }

    public SingleChoiceAdapter(Context context, int layoutResourceId, List<T> items) {
        super(context, layoutResourceId, items);
    }

    /**
     * Expects the root of the inflated layout to be a CheckedTextView; any other root makes this
     * cast throw.
     */
    @Override
    protected void bindView(int position, T item, View v) {
        ((CheckedTextView)v).setText(item.getName());
    }
}
