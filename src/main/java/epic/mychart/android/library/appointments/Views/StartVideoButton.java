/*
 * A button-style layout whose label and background follow a VisitStateManager. setViewModel
 * subscribes to the manager's button text and video availability. Text changes update the label,
 * and availability switches the background between two drawables. Every touch event is intercepted
 * at this layout, so the inner label never handles touches.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.VisitStateManager;
import epic.mychart.android.library.customobjects.TextProvider;

public class StartVideoButton extends LinearLayout {
    private TextView label;

    @Keep
    public StartVideoButton(Context context) {
        super(context);
        init();
    }

    public StartVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartVideoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.wp_start_video_button, this);
        label = findViewById(R.id.wp_start_video_label);
    }

    public void setViewModel(VisitStateManager viewModel) {
        PEBindingManager.unbind(this);
        // The label is cleared when either the text provider or the context is null, rather than
        // keeping its old text.
        viewModel.getButton().subscribe(this, new IPEChangeEventListener<StartVideoButton, TextProvider>() {
            @Override
            public void onChange(StartVideoButton caller, TextProvider oldValue, TextProvider newValue) {
                updateLabel(caller, oldValue, newValue);
            }

            public void updateLabel(StartVideoButton caller, TextProvider oldValue, TextProvider newValue) {
                String text = newValue == null || caller.getContext() == null ? null : newValue.getText(caller.getContext());
                caller.label.setText(text);
            }
        });
        viewModel.getAvailability().subscribe(this, new IPEChangeEventListener<StartVideoButton, VisitStateManager.VideoAvailability>() {
            @Override
            public void onChange(StartVideoButton caller, VisitStateManager.VideoAvailability oldValue, VisitStateManager.VideoAvailability newValue) {
                updateBackground(caller, oldValue, newValue);
            }

            public void updateBackground(StartVideoButton caller, VisitStateManager.VideoAvailability oldValue, VisitStateManager.VideoAvailability newValue) {
                // A null availability leaves the current background unchanged.
                if (newValue == null) {
                    return;
                }
                // Only AVAILABLE and UNAVAILABLE change the background; any other value passes
                // through the switch without a change.
                switch (newValue) {
                    case AVAILABLE:
                        caller.setBackground(getContext().getDrawable(R.drawable.wp_button_flat_green_selector));
                        break;
                    case UNAVAILABLE:
                        caller.setBackground(getContext().getDrawable(R.drawable.wp_button_flat_disabled));
                        break;
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true for every event sends all touches to this layout's own onTouchEvent, so
        // clicks are handled on the button as a whole and not by its children.
        return true;
    }
}
