/*
 * Shows one row per delivery method in a list. Each row has a name, an optional address and a
 * checked mark on the row at the selected position. createViewHolder collects each row's views
 * into a ViewHolder, and bindViewHolder fills them for one item. The address and selected index
 * are held by the adapter and shared by all rows.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;

import java.util.List;

/**
 * An Adapter that displays delivery method options.
 */
public class DeliveryMethodAdapter extends BaseViewHolderAdapter<DeliveryMethod> {

    /**
     * One address string shared by every row. It is shown only on rows whose type is not Pickup,
     * and only when it is not blank.
     */
    private String addressText;
    /**
     * Row position to draw as checked. A value such as -1 matches no position, so no row is
     * checked.
     */
    private int selectedIndex;

    private static class ViewHolder {
        View container;
        TextView nameText;
        TextView addressText;
    }

    public DeliveryMethodAdapter(Context context, List<DeliveryMethod> deliveryMethods, String addressText, int selectedIndex) {
        super(context, R.layout.wp_med_delivery_method_item, deliveryMethods);
        this.addressText = addressText;
        this.selectedIndex = selectedIndex;
    }

    @Override
    protected void bindViewHolder(int position, DeliveryMethod item, Object viewHolder, Context context) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // Set the display text to align with the enum
        String nameText = MedicationDisplay.getDeliveryMethodText(getContext(), item.getType());

        // Don't display if we have no text
        if (!StringUtils.isNullOrWhiteSpace(nameText)) {
            // The container is made visible again because the same views may have been hidden by
            // an earlier bind for an item with no text.
            holder.container.setVisibility(View.VISIBLE);
            holder.nameText.setText(nameText);

            // Hide address text for Pickup delivery method
            if (item.getType() == DeliveryMethod.DeliveryType.Pickup || StringUtils.isNullOrWhiteSpace(addressText)) {
                // Pickup rows, and every row when the address is blank, hide the address line.
                holder.addressText.setVisibility(View.GONE);
            }
            else {
                holder.addressText.setVisibility(View.VISIBLE);
                holder.addressText.setText(addressText);
            }
        }
        else
            holder.container.setVisibility(View.GONE);

        ((CheckedTextView)holder.nameText).setChecked(selectedIndex == position);
    }

    @Override
    protected Object createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.container = v.findViewById(R.id.wp_deliverymethod_container);
        // bindViewHolder casts this view to CheckedTextView to set its checked state, so the
        // layout must use that type for this id.
        holder.nameText = (TextView) v.findViewById(R.id.wp_deliverymethod_name);
        holder.addressText = (TextView) v.findViewById(R.id.wp_deliverymethod_address);
        return holder;
    }

    /**
     * Only stores the index. Rows show the new check mark the next time they are bound.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
