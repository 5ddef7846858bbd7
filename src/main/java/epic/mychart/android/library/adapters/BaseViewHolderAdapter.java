/*
 * Turns a list into row views from one layout resource and sends binding through overridable
 * hooks. getView inflates the layout when no recycled view is given and stores any holder from
 * createViewHolder as the view's tag, or reads that tag back from a recycled view. A non-null
 * holder goes to bindViewHolder; otherwise bindView is called. All three hooks do nothing by
 * default.
 */
package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base Adapter class that uses the view-holder pattern to bind data to views.
 */
public abstract class BaseViewHolderAdapter<T> extends ArrayAdapter<T> {

    protected List<T> items;
    /**
     * Overwritten on every getView call, so it only holds the holder of the row being bound at
     * that moment.
     */
    private Object viewHolder;
    protected Context context;
    private int layoutResId;

    public BaseViewHolderAdapter(Context context, int layoutResourceId, List<T> items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.context = context;
        this.layoutResId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(layoutResId, parent, false);
            viewHolder = createViewHolder(v);
            if (viewHolder != null) {
                v.setTag(viewHolder);
            }
        } else {
            viewHolder = v.getTag();
        }

        if (viewHolder != null) {
            bindViewHolder(position, items.get(position), viewHolder, v.getContext());
        } else {
            bindView(position, items.get(position), v);
        }

        return v;
    }

    protected Object createViewHolder(View v) {
        // No-op
        return null;
    }

    @Deprecated
    protected void bindView(int position, T item, View v) {
        // No-op
    }

    protected void bindViewHolder(int position, T item, Object viewHolder, Context context){
        // No-op
    }
}
