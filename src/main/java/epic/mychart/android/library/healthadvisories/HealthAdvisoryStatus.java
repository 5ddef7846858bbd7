/*
 * Works out the display text, date and color for a single advisory and writes them into buffers
 * the caller owns; it also builds the separate "last done" line. populateStatus takes the first
 * matching branch in priority order: a pending completion update, then a due-date override for
 * Overdue or Due, then a per-status switch. statusColor is changed only by the branches that set
 * it, so any other branch leaves the caller's initial value; the adapter starts it at the unknown
 * color. The adapter calls getLastDoneText first and passes the result in as lastDoneOut, which
 * populateStatus clears when an update is pending.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.util.MutableInt;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * A helper class for building the status for HealthAdvisories, take in an advisory, given context, etc.
 */
public final class HealthAdvisoryStatus
{

    /**
     * Populate the status, date and color for the given advisory
     *
     *
     * @param advisory The {@link HealthAdvisory} we want populated
     * @param context Current {@link Context}
     * @param status Filled in with the appropriate status
     * @param date Filled in with the appropriate date
     * @param statusColor Filled in with the appropriate color
     * @param lastDoneOut Cleared when a completion date is pending
     */
    public static void populateStatus(HealthAdvisory advisory,
            Context context,
            StringBuilder status,
            StringBuilder date,
            MutableInt statusColor,
            StringBuilder lastDoneOut)
    {
        // Clearing both buffers means they start empty even if the caller reuses them. lastDoneOut
        // is left alone here and is cleared only in the pending branch.
        status.setLength(0);
        date.setLength(0);

        String dueDateOverride = advisory.getDueDateOverride();
        HealthAdvisory.Status overallStatus = advisory.getStatus();

        //If there's a pending date of completion, use that as the text
        if (advisory.getUpdateInfo() != null && advisory.getUpdateInfo().isUpdatePending())
        {
            // While a completion is pending, the last-done line is hidden and the status shows the
            // entered date instead. statusColor is not set, so the caller's default color stays.
            lastDoneOut.setLength(0);
            date.append(DateUtil.formatDate(context, advisory.getUpdateInfo().getEnteredDate()));
            // If the entered date formats to an empty string, the status stays empty rather than
            // showing a pending message with no date.
            if (!TextHelper.isNullOrEmpty(date))
            {
                status.append(context.getString(R.string.wp_advisory_status_pendingwithdate, date));
            }
            else
            {
                status.setLength(0);
            }
        }
        else if (!TextHelper.isNullOrEmpty(dueDateOverride) &&
                (overallStatus == HealthAdvisory.Status.Overdue || overallStatus == HealthAdvisory.Status.Due))
        {
            // Reached only when no update is pending and the status is Overdue or Due. The
            // override text replaces the usual message word for word, and date stays empty.
            status.append(advisory.getDueDateOverride());
            // The literal "<blank>", in any letter case, means no status text; the color below is
            // still set. For example, an override of "<BLANK>" on an Overdue advisory gives an
            // empty status in the overdue color.
            if (status.toString().equalsIgnoreCase("<blank>"))
            {
                status.setLength(0);
            }
            if (overallStatus == HealthAdvisory.Status.Overdue)
            {
                statusColor.value = R.color.wp_HealthAdvisory_Overdue;
            }
            else
            {
                statusColor.value = R.color.wp_HealthAdvisory_Due;
            }
        }
        else
        {
            // Each dated case sets its color, formats its date and uses the "withdate" string when
            // that date is not empty, otherwise the plain string. DueSoon, Due, NotDue and Overdue
            // use the due date; Completed and Addressed use the last-done date; Postponed uses the
            // postponed date. For example, Due with a formatted due date gives
            // wp_advisory_status_duewithdate filled with that date.
            switch (overallStatus)
            {
                case DueSoon:
                    statusColor.value = R.color.wp_HealthAdvisory_DueSoon;

                    date.append(DateUtil.formatDate(context, advisory.getDueDate()));
                    if (TextHelper.isNullOrEmpty(date))
                    {
                        status.append(context.getString(R.string.wp_advisory_status_duesoon));
                    }
                    else
                    {
                        status.append(context.getString(R.string
                                .wp_advisory_status_duesoonwithdate, date));
                    }
                    break;
                case Completed:
                    statusColor.value = R.color.wp_HealthAdvisory_Completed;

                    date.append(DateUtil.formatDate(context, advisory.getLastDoneDate()));
                    if (TextHelper.isNullOrEmpty(date))
                    {
                        status.append(context.getString(R.string.wp_advisory_status_completed));
                    }
                    else
                    {
                        status.append(context
                                .getString(R.string.wp_advisory_status_completedwithdate, date));
                    }
                    break;
                case Addressed:
                    statusColor.value = R.color.wp_HealthAdvisory_Addressed;

                    date.append(DateUtil.formatDate(context, advisory.getLastDoneDate()));
                    if (TextHelper.isNullOrEmpty(date))
                    {
                        status.append(context.getString(R.string.wp_advisory_status_addressed));
                    }
                    else
                    {
                        status.append(context
                                .getString(R.string.wp_advisory_status_addressedwithdate, date));
                    }
                    break;
                case Due:
                    statusColor.value = R.color.wp_HealthAdvisory_Due;

                    date.append(DateUtil.formatDate(context, advisory.getDueDate()));
                    if (TextHelper.isNullOrEmpty(date))
                    {
                        status.append(context.getString(R.string.wp_advisory_status_due));
                    }
                    else
                    {
                        status.append(context
                                .getString(R.string.wp_advisory_status_duewithdate, date));
                    }
                    break;
                case NotDue:
                    statusColor.value = R.color.wp_HealthAdvisory_NotDue;

                    date.append(DateUtil.formatDate(context, advisory.getDueDate()));
                    if (TextHelper.isNullOrEmpty(date))
                    {
                        status.append(context.getString(R.string.wp_advisory_status_notdue));
                    }
                    else
                    {
                        status.append(context
                                .getString(R.string.wp_advisory_status_notduewithdate, date));
                    }
                    break;
                case Overdue:
                    statusColor.value = R.color.wp_HealthAdvisory_Overdue;

                    date.append(DateUtil.formatDate(context, advisory.getDueDate()));
                    if (TextHelper.isNullOrEmpty(date))
                    {
                        status.append(context.getString(R.string.wp_advisory_status_overdue));
                    }
                    else
                    {
                        status.append(context
                                .getString(R.string.wp_advisory_status_overduewithdate, date));
                    }
                    break;
                case Postponed:
                    statusColor.value = R.color.wp_HealthAdvisory_Postponed;

                    date.append(DateUtil.formatDate(context, advisory.getPostponedDate()));
                    if (TextHelper.isNullOrEmpty(date))
                    {
                        status.append(context.getString(R.string.wp_advisory_status_postponed));
                    }
                    else
                    {
                        status.append(context
                                .getString(R.string.wp_advisory_status_postponedwithdate, date));
                    }
                    break;
                // AgedOut and Excluded share the never-due color and the plain not-due text, with
                // no date.
                case AgedOut:
                case Excluded:
                    statusColor.value = R.color.wp_HealthAdvisory_NeverDue;

                    status.append(context.getString(R.string.wp_advisory_status_notdue));
                    break;
                // Any other status keeps the caller's color and inserts the advisory's own status
                // text into the unknown template.
                default:
                    status.append(context.getString(R.string.wp_advisory_status_unknown, advisory.getStatusText()));
                    break;
            }
        }

    }

    /**
     * Returns "" when there is no last-done date or when the status is Addressed or Completed. For
     * those two statuses populateStatus already puts the last-done date into the status text, so
     * showing it again would repeat it.
     */
    public static String getLastDoneText(HealthAdvisory advisory, Context context)
    {
        HealthAdvisory.Status overallStatus = advisory.getStatus();

        String lastDoneStr = "";
        if (advisory.getLastDoneDate() != null && overallStatus != HealthAdvisory.Status.Addressed && overallStatus != HealthAdvisory.Status.Completed)
        {
            lastDoneStr =
                    context.getString(R.string.wp_advisories_lastdone,
                            DateUtil.formatDate(context, advisory.getLastDoneDate()));
        }

        return lastDoneStr;
    }

}
