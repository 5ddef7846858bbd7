/*
 * A sticky variant of the section header that shows a section name, optional units and an abnormal
 * icon. setHeaderWithUnits sets both the icon and the units row visible or hidden on every call,
 * so one instance can be refilled for each section it stands for. A tap goes through notifyTapped,
 * which passes this view to the listener once setListener has been called.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.utilities.Session;

import java.lang.ref.WeakReference;

public class TestResultDetailSectionStickyHeader extends LinearLayout {
    private ImageView abnormalIcon;
    private WeakReference<SectionHeaderListener> listenerRef;
    private TextView sectionName;
    private TextView sectionUnits;

    public TestResultDetailSectionStickyHeader(Context context) {
        super(context);
        init();
    }

    public TestResultDetailSectionStickyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        View layout = inflate(getContext(), getLayoutId(), this);
        abnormalIcon = layout.findViewById(R.id.wp_testdetail_abnormal_icon);
        sectionName = layout.findViewById(R.id.wp_testdetail_section_name);
        sectionUnits = layout.findViewById(R.id.wp_testdetail_section_units);
        // The name colour is set once here, because the setters change only the text.
        sectionName.setTextColor(Session.getServerQuaternaryColor());

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyTapped();
            }
        });
    }

    /**
     * Passes null units, which hides the units row.
     */
    public void setHeader(String sectionName, boolean isAbnormal) {
        setHeaderWithUnits(sectionName, null, isAbnormal);
    }

    public void setHeaderWithUnits(String sectionName, String units, boolean isAbnormal) {
        if (!isAbnormal) {
            abnormalIcon.setVisibility(GONE);
        } else {
            abnormalIcon.setVisibility(VISIBLE);
        }

        this.sectionName.setText(sectionName);

        // Units are shown only when non-empty; for example, "mg/dL" is shown, while "" or null
        // hides the row.
        if (!StringUtils.isNullOrEmpty(units)) {
            sectionUnits.setText(units);
            sectionUnits.setVisibility(VISIBLE);
        } else {
            sectionUnits.setVisibility(GONE);
        }
    }

    public void setListener(@NonNull SectionHeaderListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Does nothing until setListener has supplied a listener.
     */
    private void notifyTapped() {
        if(listenerRef != null) {
            listenerRef.get().onSectionHeaderTapped(this);
        }
    }

    private int getLayoutId() {
        return R.layout.wp_tes_test_detail_section_sticky_header;
    }
}
