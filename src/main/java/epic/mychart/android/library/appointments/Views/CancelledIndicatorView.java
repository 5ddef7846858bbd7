/*
 * Shows a cancellation status line bound to the prompt observable of a
 * CancellationRequestViewModel. Construction inflates a single TextView and adds it with explicit
 * sizing. setViewModel then subscribes so that each prompt change rewrites the label text.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.CancellationRequestViewModel;
import epic.mychart.android.library.customobjects.TextProvider;

public class CancelledIndicatorView extends FrameLayout  implements VideoVisitBindable {
    private TextView statusLabel;

    @Keep
    public CancelledIndicatorView(Context context) {
        super(context);
        initViews();
    }

    public CancelledIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CancelledIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with a null parent means the layout's root must itself be a TextView for this
        // cast. It also means the XML root's layout params are not applied, which is why the next
        // line supplies full width and wrap height.
        statusLabel = (TextView) inflate(getContext(), R.layout.wp_cancelled_indicator_view, null);
        addView(statusLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setViewModel(AppointmentDetailItem viewModel) {
        // Other item types are ignored and leave the existing subscription untouched.
        if (!(viewModel instanceof CancellationRequestViewModel)) {
            return;
        }
        CancellationRequestViewModel requestViewModel = (CancellationRequestViewModel) viewModel;

        PEBindingManager.unbind(this);

        requestViewModel.prompt.subscribe(this, new IPEChangeEventListener<CancelledIndicatorView, TextProvider>() {
            @Override
            public void onChange(CancelledIndicatorView cancelledIndicatorView, TextProvider oldValue, TextProvider newValue) {
                updateStatusText(cancelledIndicatorView, oldValue, newValue);
            }

            public void updateStatusText(final CancelledIndicatorView view, TextProvider oldValue, TextProvider newValue) {
                // A null prompt sets empty text but leaves the label visible, unlike views here
                // that hide a label for null text.
                CharSequence text = newValue == null ? null : newValue.getText(view.getContext());
                view.statusLabel.setText(text);
            }
        });
    }
}
