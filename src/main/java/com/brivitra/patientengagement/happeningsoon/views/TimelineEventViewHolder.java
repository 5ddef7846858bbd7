package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

/**
 * Binds one timeline event row: icon, title and subtitle, plus an optional section header and
 * separator, and a dotted line colored from the theme. The width comes from getScaledWidth and
 * grows with the font scale, while the height is passed in by the caller. A disabled row gets a
 * faint gray background and a solid, half-transparent line. An enabled row resets every property
 * the disabled path changes, so a recycled holder never carries the other state.
 */
public class TimelineEventViewHolder extends RecyclerView.ViewHolder {

    private ImageView eventIcon;
    private TextView nameLabel;
    private TextView timeLabel;
    private TextView sectionHeaderLabel;
    private ImageView dottedLine;
    private View separator;
    private View rootView;

    public TimelineEventViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        findViews();
    }

    private void findViews() {
        eventIcon = rootView.findViewById(R.id.event_icon);
        nameLabel = rootView.findViewById(R.id.name_label);
        timeLabel = rootView.findViewById(R.id.time_label);
        sectionHeaderLabel = rootView.findViewById(R.id.section_header_label);
        dottedLine = rootView.findViewById(R.id.dotted_line);
        separator = rootView.findViewById(R.id.timeline_separator);
    }

    /**
     * The theme must not be null, because it is dereferenced directly. The itemHeight
     * argument is used as the row height in the layout params.
     */
    public void bind(ITimelineEvent event, Boolean disabled, IPETheme theme, Boolean showSectionHeader, Boolean showSeparator, String sectionHeaderText, int itemHeight) {
        Context context = rootView.getContext();
        // For example, fontScale 1.3 gives 156 dp, which is then converted to pixels; scales at or
        // below 1.0 keep 120 dp.
        float itemWidthDp = getScaledWidth(context);
        int itemWidthPx = (int) UiUtil.convertDpToPixels(context, itemWidthDp);
        // LayoutParams take pixels, so itemHeight is applied as a pixel height without conversion.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidthPx, itemHeight);
        rootView.setLayoutParams(params);

        if (showSeparator) {
            separator.setVisibility(View.VISIBLE);
            separator.setBackgroundColor(theme.getAccentColor());
            // Alpha 51 of 255 draws the accent color at about 20% opacity.
            separator.getBackground().setAlpha(51);
        } else {
            separator.setVisibility(View.GONE);
        }

        // The text and color are set even when the header is hidden. INVISIBLE, unlike GONE, keeps
        // the label's space, so the rest of the row sits at the same position either way.
        sectionHeaderLabel.setText(sectionHeaderText);
        sectionHeaderLabel.setTextColor(theme.getAccentColor());
        if (showSectionHeader) {
            sectionHeaderLabel.setVisibility(View.VISIBLE);
        } else {
            sectionHeaderLabel.setVisibility(View.INVISIBLE);
        }

        eventIcon.setImageDrawable(event.getIcon(context));
        nameLabel.setText(event.getTitle(context));
        timeLabel.setText(event.getSubtitle(context));

        dottedLine.setColorFilter(theme.getDottedLineColor());

        // Alpha 25 gives roughly 10% gray. Removing the dashed drawable and filling the view with
        // the line color turns the dotted line into a solid line at half opacity.
        if (disabled) {
            int color = rootView.getResources().getColor(R.color.wp_Grey69);
            rootView.setBackgroundColor(color);
            rootView.getBackground().setAlpha(25);
            dottedLine.setImageDrawable(null);
            dottedLine.setBackgroundColor(theme.getDottedLineColor());
            dottedLine.setAlpha(.5f);
            nameLabel.setTextColor(color);
            timeLabel.setTextColor(color);
        } else {
            // Restores the dashed drawable, a transparent background, full alpha and black text,
            // undoing each change of the disabled path.
            int color = rootView.getResources().getColor(R.color.wp_Transparent);
            rootView.setBackgroundColor(color);
            dottedLine.setImageDrawable(rootView.getResources().getDrawable(R.drawable.dashed_line));
            dottedLine.setBackgroundColor(color);
            dottedLine.setAlpha(1);
            nameLabel.setTextColor(rootView.getResources().getColor(R.color.wp_Black));
            timeLabel.setTextColor(rootView.getResources().getColor(R.color.wp_Black));
        }
    }

    /**
     * Null checks let any missing context, resources or configuration fall back to the 120 dp
     * base. Only font scales above 1.0 widen the row; smaller scales never narrow it.
     */
    public static float getScaledWidth(Context context) {
        if (context !=null && context.getResources() != null && context.getResources().getConfiguration()!=null && context.getResources().getConfiguration().fontScale > 1.0f) {
            return 120.0f * context.getResources().getConfiguration().fontScale;
        }
        return 120.0f;
    }
}
