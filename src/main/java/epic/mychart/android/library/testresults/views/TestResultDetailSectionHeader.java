/*
 * A tappable section header that inflates a layout holding an abnormal icon and a section name. A
 * tap is forwarded to a weakly held listener through onSectionHeaderTapped, which receives this
 * header. Text is set either as plain text styled by this view or as a spannable that keeps the
 * caller's own styling. The getters read back what is displayed.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.utilities.Session;

import java.lang.ref.WeakReference;

public class TestResultDetailSectionHeader extends LinearLayout {
    private ImageView abnormalIcon;
    /**
     * Null until a listener is passed to the constructor or setListener is called; taps are
     * ignored while it is null.
     */
    private WeakReference<SectionHeaderListener> listenerRef;
    private TextView sectionNameText;

    // For Inflation through XML
    @SuppressWarnings("unused")
    public TestResultDetailSectionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // For In Java UI Creation
    public TestResultDetailSectionHeader(Context context, @Nullable SectionHeaderListener listener) {
        super(context);
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
        init();
    }

    private void init() {
        View layout = inflate(getContext(), getLayoutId(), this);
        abnormalIcon = layout.findViewById(R.id.wp_testdetail_abnormal_icon);
        sectionNameText = layout.findViewById(R.id.wp_testdetail_section_name);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerRef != null) {
                    listenerRef.get().onSectionHeaderTapped(TestResultDetailSectionHeader.this);
                }
            }
        });
    }

    public void setListener(@NonNull SectionHeaderListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Applies the callout header style first and then overrides the colour with the server
     * quaternary colour; in the reverse order the style's own colour would win. The icon is hidden
     * for a non-abnormal header and otherwise left in its current state.
     */
    public void setHeaderText(CharSequence text, boolean isAbnormal) {
        if (!isAbnormal) {
            abnormalIcon.setVisibility(GONE);
        }

        sectionNameText.setTextAppearance(getContext(), R.style.WP_Text_Callout_Header);
        sectionNameText.setTextColor(Session.getServerQuaternaryColor());
        sectionNameText.setText(text);
    }

    /**
     * Unlike setHeaderText, applies no text appearance or colour, so formatting comes only from
     * the spans.
     */
    public void setHeaderSpannable(SpannableStringBuilder spannable, boolean isAbnormal) {
        if (!isAbnormal) {
            abnormalIcon.setVisibility(GONE);
        }

        sectionNameText.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    public void setMaxLines(int maxLines) {
        sectionNameText.setMaxLines(maxLines);
    }

    private int getLayoutId() {
        return R.layout.wp_tes_test_detail_section_header;
    }

    public CharSequence getSectionName() {
        return sectionNameText.getText();
    }

    /**
     * Returns GONE after a non-abnormal header has been set, otherwise the icon's visibility as it
     * stands.
     */
    public int getAbnormalVisibility() {
        return abnormalIcon.getVisibility();
    }
}
