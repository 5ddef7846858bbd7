package epic.mychart.android.library.healthadvisories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;

public class HealthAdvisoryViewHolder extends RecyclerView.ViewHolder
{
    private TextView titleView; // The title of the advisory
    private TextView lastDoneView; // The text which displays the last done date of the advisory
    private TextView statusView; // The text which displays the status of the advisory
    private LinearLayout markCompleteRoot; // The root view of the mark complete link
    private TextView markCompleteButton; // The button (actually just text) for mark complete
    private ImageView markCompleteIcon; // The icon for mark complete
    private View separator; // The separator between the status view and the mark complete button
    private String title; // The title of the advisory
    private String status; // The status of the advisory
    private String lastDone; // The last done date of the advisory
    private String topicId; // The topic id of the advisory

    public HealthAdvisoryViewHolder(View view)
    {
        super(view);
        titleView = view.findViewById(R.id.wp_title_view);
        lastDoneView = view.findViewById(R.id.wp_lastdone_view);
        statusView = view.findViewById(R.id.wp_status_view);
        markCompleteRoot = view.findViewById(R.id.wp_advisory_mark_complete_root);
        markCompleteButton = view.findViewById(R.id.wp_advisory_mark_complete_button);
        markCompleteIcon = view.findViewById(R.id.wp_advisory_mark_complete_icon);
        separator = view.findViewById(R.id.wp_advisory_separator);
    }

    /**
     * Fields are kept so the click listener can pass the values bound last to the mark-complete
     * screen; a recycled holder overwrites them.
     */
    public void bind(String title, String lastDone, String status, int textColor, String topicId, HealthAdvisoryActions.MarkCompleteAction action)
    {
        this.title = title;
        this.status = status;
        this.lastDone = lastDone;
        this.topicId = topicId;
        titleView.setText(this.title);
        statusView.setTextColor(textColor);
        statusView.setText(this.status);

        // The last-done line is hidden when empty so it does not leave a blank gap in the row.
        if (!TextHelper.isNullOrEmpty(this.lastDone))
        {
            lastDoneView.setText(this.lastDone);
            lastDoneView.setVisibility(View.VISIBLE);
        }
        else
        {
            lastDoneView.setText("");
            lastDoneView.setVisibility(View.GONE);
        }

        // Decide if we need to show mark complete
        if (action != null)
        {
            switch (action)
            {
                case MARK_COMPLETE_AVAILABLE:
                    separator.setVisibility(View.VISIBLE);
                    markCompleteRoot.setVisibility(View.VISIBLE);
                    markCompleteIcon.setVisibility(View.VISIBLE);
                    markCompleteButton.setVisibility(View.VISIBLE);
                    // Each bind attaches a new listener that reads this holder's current fields,
                    // so a recycled row opens the screen for the advisory it now shows.
                    markCompleteRoot.setOnClickListener(new MarkCompleteClickListener());
                    markCompleteRoot.setClickable(true);
                    ViewUtil.tintDrawableWithBrand(markCompleteIcon.getDrawable());
                    markCompleteButton.setTextColor(Session.getServerAccentColor());
                    break;
                // Hiding the root also hides the icon and button inside it; the earlier listener
                // stays attached but cannot be reached while the root is gone.
                default:
                    separator.setVisibility(View.GONE);
                    markCompleteRoot.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private class MarkCompleteClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Context context = v.getContext();
            // The view's context is cast to Activity, so this row must be inflated with an
            // Activity context; the request code 1 is what the activity's result handler receives.
            Intent markCompleteIntent = HealthAdvisoryMarkCompleteActivity.createIntentIfEligible(context, title, status, lastDone, topicId);
            ((Activity) context).startActivityForResult(markCompleteIntent, HealthAdvisoriesActivity.REQUEST_MARK_COMPLETE);
        }
    }
}
