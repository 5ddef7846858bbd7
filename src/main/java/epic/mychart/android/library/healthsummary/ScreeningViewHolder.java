/*
 * Shows one screening row: a title, instructions and an optional action button, each chosen from
 * the screening's display name, instructions, type and status. bindScreening runs the three
 * binders; title and instructions fall back to localized strings picked by type and status when
 * the server text is empty. The button shows only when action is required. Tapping it starts
 * WebScreeningsActivity from the hosting HealthSummaryActivity, passing the screening's type and,
 * if present, its template ID.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.screenings.WebScreeningsActivity;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * Extends HealthSummaryViewHolder so ImmunizationAdapter can return it from onCreateViewHolder and
 * bind it after its cast.
 */
public class ScreeningViewHolder extends HealthSummaryViewHolder {
    private TextView screeningTitleView;
    private TextView instructionsView;
    private BottomButton actionButton;

    public ScreeningViewHolder(View view) {
        super(view);
        screeningTitleView = view.findViewById(R.id.wp_title_screening);
        instructionsView = view.findViewById(R.id.wp_instructions_screening);
        actionButton = view.findViewById(R.id.wp_screening_action_button);
    }

    public void bindScreening(Screening screening, Context context) {
        bindTitle(screening, context);
        bindInstructions(screening, context);
        bindActionButton(screening, context);
    }

    public void bindActionButton(final Screening screening, final Context context) {
        // isActionRequired is true only for NotStarted and DocumentationRequired, the two statuses
        // bindButtonText has strings for, so a visible button always has a label.
        if (screening.isActionRequired()) {
            bindButtonText(screening, context);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openScreeningWebActivity(screening, context);
                }
            };
            // The listener is replaced on every bind, so a recycled holder opens the screening it
            // now shows; when the button is hidden, the old listener stays but the button cannot
            // be seen.
            actionButton.setOnClickListener(onClickListener);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    private void bindTitle(Screening screening, Context context) {
        String screeningTitle;
        // A non-empty display name wins; otherwise the type decides, and Unknown (which getType
        // also returns for a null type) gives an empty title.
        if (!TextHelper.isNullOrEmpty(screening.getDisplayName())) {
            screeningTitle = screening.getDisplayName();
        } else {
            switch (screening.getType()) {
                case TB:
                    screeningTitle = context.getString(R.string.wp_screening_title_tb);
                    break;
                case Immunizations:
                    screeningTitle = context.getString(R.string.wp_screening_title_immhx);
                    break;
                default:
                    screeningTitle = "";
            }
        }

        screeningTitleView.setText(screeningTitle);
        // The accessibility summary is formatted with the title and an empty second argument.
        screeningTitleView.setContentDescription(context.getString(R.string.wp_screening_accessibility_banner_summary, screeningTitle, ""));
    }

    private void bindInstructions(Screening screening, Context context) {
        String instructions;
        // Server instructions win. Immunization-type screenings have fallback text only for
        // NotStarted and DocumentationSubmitted. Every other type, Unknown included, uses the TB
        // strings for every status except Unknown; e.g. type Unknown with status Completed and no
        // instructions shows the tb_5 string.
        if (!TextHelper.isNullOrEmpty(screening.getInstructions())) {
            instructions = screening.getInstructions();
        } else if (screening.getType() == Screening.ScreeningType.Immunizations) {
            switch (screening.getStatus()) {
                case NotStarted:
                    instructions = context.getString(R.string.wp_screening_instructions_immhx_1);
                    break;
                case DocumentationSubmitted:
                    instructions = context.getString(R.string.wp_screening_instructions_immhx_3);
                    break;
                default:
                    instructions = "";
            }
        } else {
            switch (screening.getStatus()) {
                case NotStarted:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_1);
                    break;
                case DocumentationRequired:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_2);
                    break;
                case DocumentationSubmitted:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_3);
                    break;
                case FollowUpNeeded:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_4);
                    break;
                case Completed:
                    instructions = context.getString(R.string.wp_screening_instructions_tb_5);
                    break;
                default:
                    instructions = "";
            }
        }

        instructionsView.setText(instructions);
    }

    private void bindButtonText(Screening screening, Context context) {
        String buttonText;
        // Only the two action-required statuses have labels; any other status gives an empty
        // label, but the button is hidden then.
        switch (screening.getStatus()) {
            case NotStarted:
                buttonText = context.getString(R.string.wp_screening_button_start);
                break;
            case DocumentationRequired:
                buttonText = context.getString(R.string.wp_screening_button_docs_required);
                break;
            default:
                buttonText = "";
        }

        actionButton.setText(buttonText);
    }

    private void openScreeningWebActivity(Screening screening, Context context) {
        Intent intent = new Intent(context, WebScreeningsActivity.class);
        ArrayList<Parameter> extraParameters = new ArrayList<>();
        // The type goes as its numeric value, e.g. TB becomes "1" and Immunizations "2"; the
        // template parameter is added only when the ID is non-empty.
        extraParameters.add(new Parameter("type", Integer.toString(screening.getType().getValue())));
        String templateId = screening.getTemplateId();
        if (!TextHelper.isNullOrEmpty(templateId)) {
            extraParameters.add(new Parameter("template", templateId));
        }

        // The context must be a HealthSummaryActivity for the cast that follows, and request code
        // 1 identifies this launch when the result comes back.
        intent.putParcelableArrayListExtra("ExtraParameters", extraParameters);
        ((HealthSummaryActivity) context).startActivityForResult(intent, 1);
    }
}
