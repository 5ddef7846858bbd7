package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.testresults.TestComment;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * A class representing a row below the Test Details header which shows the message the provider left for a patient
 */
public class TestResultDetailItemSpoken extends RelativeLayout {
    private ProviderImageView providerImage;
    private TextView bodyText;
    private TextView footerText;

    public TestResultDetailItemSpoken(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TestResultDetailItemSpoken(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = inflate(context, getItemLayoutId(), this);
        bodyText = (TextView) rootView.findViewById(R.id.wp_testdetail_body);
        footerText = (TextView) rootView.findViewById(R.id.wp_testdetail_footer);
        providerImage = (ProviderImageView) rootView.findViewById(R.id.wp_testdetail_provider_image);
    }

    /**
     * Binds a {@link TestComment} to this item.
     *
     * @param comment The {@link TestComment} this item represents.
     */
    public void bind(TestComment comment) {
        // The body text is always set; only the footer depends on the date.
        bodyText.setText(comment.getText());

        // Stays empty without a date, which hides the footer below.
        String footer = "";
        if (comment.getDate() != null) {
            String dateString = DateUtil.formatDate(getContext(), comment.getDate());
            String timeString = DateUtil.formatStyled(getContext(), comment.getDate(), DateUtil.DateStyle.TIME);
            // The format string takes the date and then the time, in that order.
            footer = getContext().getString(R.string.wp_testdetail_commmentviewed, dateString, timeString);
        }

        if (!StringUtils.isNullOrEmpty(footer)) {
            footerText.setText(footer);
        } else {
            footerText.setVisibility(GONE);
        }

        // The comment itself is passed as the provider; it carries its organization.
        providerImage.loadImage(comment, comment.getProviderName());
    }

    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_spoken_text;
    }
}
