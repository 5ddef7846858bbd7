/*
 * Inflates a one-label row, makes the whole row clickable, and sends taps to the presenter kept by
 * the last accepted setViewModel call. The click listener reads the field at tap time, so a
 * presenter bound after construction still receives taps, and taps before any binding do nothing.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.appointments.viewmodels.VisitGuideItemPresenter;

/**
 * An appointment list row that offers the visit guide; tapping it tells the bound
 * VisitGuideItemPresenter.
 */
public class VisitGuideItemView extends FrameLayout implements VisitGuideItemBindable {
    private TextView visitGuideLabel;
    private VisitGuideItemPresenter viewModel;

    @Keep
    public VisitGuideItemView(Context context) {
        super(context);
        initViews();
    }

    public VisitGuideItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VisitGuideItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), R.layout.wp_visit_guide_item_view, this);
        visitGuideLabel = rootView.findViewById(R.id.wp_visit_guide_item_label);
        // The listener is set on this frame rather than on the label, so a tap anywhere in the row
        // counts.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewModel != null) {
                    viewModel.onVisitGuideClicked();
                }
            }
        });
    }

    @Override
    public void setViewModel(SectionItem item) {
        // Items of other types are ignored, so the row keeps its earlier label.
        if (!(item instanceof VisitGuideItemPresenter)) {
            return;
        }
        viewModel = (VisitGuideItemPresenter) item;
        // The label text is asked of the presenter with this view's context, so it is rebuilt on
        // every bind.
        visitGuideLabel.setText(viewModel.getVisitGuideLabel(getContext()));
    }
}
