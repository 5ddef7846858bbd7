/*
 * Binds Slot items to rows of the wp_sch_slot layout, showing the slot time and the department and
 * provider names, and highlighting one selected row. createViewHolder reuses a holder found in the
 * view's tag or looks up the four child views. bindViewHolder fills those views for one position.
 * The selected position is set from outside through setSelectedIndex and checked on every bind, so
 * a change shows only when rows are bound again.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.UiCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SlotAdapter extends BaseViewHolderAdapter<Slot>
{
    /**
     * -1 matches no position, because positions start at 0, so no row is highlighted until a
     * selection is set.
     */
    private int selectedIndex = -1;

    public SlotAdapter(Context context, List<Slot> items)
    {
        super(context, R.layout.wp_sch_slot, items);
    }

    @Override
    protected Object createViewHolder(View convertView)
    {
        SlotViewHolder viewHolder = (SlotViewHolder) convertView.getTag();
        // A holder already attached as the view's tag is reused, which avoids repeating the
        // findViewById lookups.
        if (viewHolder == null)
        {
            viewHolder = new SlotViewHolder();
            viewHolder.cell = convertView.findViewById(R.id.Slot_Cell);
            viewHolder.department = (TextView) convertView.findViewById(R.id.Slot_Department);
            viewHolder.provider = (TextView) convertView.findViewById(R.id.Slot_Provider);
            viewHolder.time = (TextView) convertView.findViewById(R.id.Slot_Time);
        }
        return viewHolder;
    }

    @Override
    protected void bindViewHolder(int position, Slot slot, Object holder, Context context)
    {
        SlotViewHolder viewHolder = (SlotViewHolder) holder;
        // The names start as empty strings, so a recycled row never keeps the names of an earlier
        // slot when this slot has no appointment data.
        String department = "";
        String provider = "";
        Date time = slot.getTime();

        viewHolder.time.setText(DateUtil.formatStyled(null, time, DateUtil.DateStyle.TIME));
        ArrayList<SlotAppointment> appointments = slot.getAppointments();
        // Only the first appointment, its first pool and that pool's first option supply the
        // names; each level is checked for null or an empty list, and any missing level leaves
        // both names empty. For example, a slot with two appointments shows the names from
        // appointment 0 only.
        if (appointments != null && !appointments.isEmpty())
        {
            SlotAppointment appointment = slot.getAppointments().get(0);
            if (appointment != null)
            {
                ArrayList<SlotAppointmentPool> appointmentPools = appointment.getPools();
                if (appointmentPools != null && !appointmentPools.isEmpty())
                {
                    SlotAppointmentPool appointmentPool = appointment.getPools().get(0);
                    if (appointmentPool != null)
                    {
                        ArrayList<SlotAppointmentPoolOption> appointmentPoolOptions = appointmentPool.getOptions();
                        if (appointmentPoolOptions != null && !appointmentPoolOptions.isEmpty())
                        {
                            SlotAppointmentPoolOption appointmentPoolOption = appointmentPool.getOptions().get(0);
                            if (appointmentPoolOption != null)
                            {
                                Resource resource = appointmentPoolOption.getResource();
                                department = resource.getDepartment().getName();
                                provider = resource.getProvider().getName();
                            }
                        }
                    }
                }
            }
        }
        viewHolder.department.setText(department);
        viewHolder.provider.setText(provider);
        // Both branches set a color, so a reused row loses a highlight it had at another position.
        if (selectedIndex == position)
        {
            viewHolder.cell.setBackgroundColor(UiCompat.getColorFromContext(getContext(), R.color.wp_schedule_selected_time));
        }
        else
        {
            viewHolder.cell.setBackgroundColor(UiCompat.getColorFromContext(getContext(), R.color.wp_Transparent));
        }
    }

    public void setSelectedIndex(int idx)
    {
        this.selectedIndex = idx;
    }

    private class SlotViewHolder
    {
        public View cell;
        public TextView department;
        public TextView provider;
        public TextView time;
    }
}
