/*
 * Renders an instructions item: a header line plus a body shown either as plain text in a TextView
 * or as HTML in an inline web view. Every constructor inflates the layout and caches its widgets.
 * setViewModel then subscribes two listeners on the InstructionsViewModel, one for the header and
 * one for the body. The body listener shows exactly one of the two body widgets, or hides both
 * when there is no text, depending on the isFromSurgicalCase flag.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.InstructionsViewModel;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * Shows a header and patient instructions, either as plain text or as HTML.
 */
public class PatientInstructionView extends LinearLayout implements VisitGuideDetailBindable {
    /**
     * Root of the inflated layout, kept only so resetPadding can zero its padding; the field has
     * the same name as that method.
     */
    private LinearLayout resetPadding;
    private TextView headerLabel;
    private InlineWebViewContainer webViewContainer;
    private TextView plainTextView;

    @Keep
    public PatientInstructionView(Context context) {
        super(context);
        initViews();
    }

    public PatientInstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PatientInstructionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * All three constructors call this. The layout is inflated with this view as its parent, so
     * the findViewById calls below search this view's own subtree and must run after inflate.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_item_instructions, this);

        resetPadding = findViewById(R.id.wp_root);
        headerLabel = findViewById(R.id.wp_header_label);
        webViewContainer = findViewById(R.id.wp_html_instruction_web_view);
        plainTextView = findViewById(R.id.wp_plain_text_instructions_text_view);
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel item) {
        // Items of any other type are ignored, and the current bindings stay in place.
        if (!(item instanceof InstructionsViewModel)) {
            return;
        }
        setViewModel((InstructionsViewModel) item);
    }

    /**
     * Sets the view model for this view's data binding.
     *
     * @param item The view model.
     */
    public void setViewModel(InstructionsViewModel item) {
        // Unbinding runs before both subscribe calls, so anything the binding manager holds for
        // this view is released before the new listeners are added. The item must not be null,
        // since its fields are read directly.
        PEBindingManager.unbind(this);
        item.header.subscribe(this, new IPEChangeEventListener<PatientInstructionView, TextProvider>() {
            @Override
            public void onChange(PatientInstructionView target, TextProvider oldValue, TextProvider newValue) {
                updateHeader(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateHeader(PatientInstructionView target, TextProvider oldValue, TextProvider newValue) {
                // A null header provider passes null text to CurrencyFormatter.setText rather than
                // skipping the update.
                CurrencyFormatter.setText(headerLabel, newValue == null ? null : newValue.getText(getContext()));
            }
        });
        item.instructions.subscribe(this, new IPEChangeEventListener<PatientInstructionView, InstructionsViewModel.InstructionText>() {
            @Override
            public void onChange(PatientInstructionView target, InstructionsViewModel.InstructionText oldValue, InstructionsViewModel.InstructionText newValue) {
                updateContent(target, oldValue, newValue);
            }

            @SuppressWarnings("UnusedParameters")
            public void updateContent(PatientInstructionView target, InstructionsViewModel.InstructionText oldValue, InstructionsViewModel.InstructionText newValue) {
                // The body is hidden when any link in the chain is missing: a null value, a null
                // text provider, or text that StringUtils reports as null or empty all hide both
                // widgets. For example, an empty string gives no visible body at all rather than a
                // blank text view.
                if (newValue == null ||
                        newValue.text == null ||
                        StringUtils.isNullOrEmpty(newValue.text.getText(target.getContext()))) {
                    plainTextView.setVisibility(GONE);
                    webViewContainer.setVisibility(GONE);
                } else {
                    // getText is called a second time here, after the emptiness check, and this
                    // result goes to whichever widget is shown.
                    String textContent = newValue.text.getText(target.getContext());
                    // Surgical-case text is loaded into the web view as HTML, and any other text
                    // is shown literally in the TextView. Each branch leaves exactly one body
                    // widget visible.
                    if (newValue.isFromSurgicalCase) {
                        plainTextView.setVisibility(GONE);
                        webViewContainer.setVisibility(VISIBLE);
                        webViewContainer.loadHtml(textContent);
                    } else {
                        plainTextView.setVisibility(VISIBLE);
                        webViewContainer.setVisibility(GONE);
                        plainTextView.setText(textContent);
                    }
                }
            }
        });
    }

    /**
     * Removes any padding around this view.
     */
    @SuppressWarnings("WeakerAccess")
    public void resetPadding() {
        resetPadding.setPadding(0, 0, 0, 0);
    }
}
