package com.brivitra.patientengagement.testresults.viewholders;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.actions.TestResultListener;

/**
 * Row holding the paragraph above the results, with a show-more button when the text does not fit.
 */
public class PreTextViewHolder extends RecyclerView.ViewHolder {
    private final TextView textView;
    private final Button showMoreButton;

    public PreTextViewHolder(View view) {
        super(view);
        textView = (TextView) view.findViewById(R.id.wp_testresults_pretext);
        showMoreButton = (Button) view.findViewById(R.id.wp_testresults_pretext_showmorebutton);
    }

    public void bind(final String text, final TestResultListener listener) {
        textView.setText(text);
        // The button label and colour are set on every bind so a recycled holder shows current
        // theming.
        showMoreButton.setText(R.string.wp_generic_show_more);
        //Tint the show more button with the organization's theme
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
            if (theme != null) {
                showMoreButton.setTextColor(theme.getBrandColor());
            }
        }
        //If the text is truncated, give show more
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (UiUtil.isTextTruncated(textView)) {
                    showMoreButton.setVisibility(View.VISIBLE);
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener may be null because the adapter's weak reference can be
                            // empty.
                            if (listener != null) {
                                listener.onShowMoreClick(text);
                            }
                        }
                    };
                    // The text itself and the button share one handler, so tapping either opens
                    // the full text.
                    textView.setOnClickListener(clickListener);
                    showMoreButton.setOnClickListener(clickListener);
                } else {
                    showMoreButton.setVisibility(View.GONE);
                    textView.setOnClickListener(null);
                    showMoreButton.setOnClickListener(null);
                }
            }
        });
    }
}
