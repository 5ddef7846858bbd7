package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemGraphableComponent;
import epic.mychart.android.library.testresults.views.TestResultDetailItemPlainComponent;

import java.util.ArrayList;

/**
 * ComponentsSection for the TestResultDetail activity to display a section of the test result's components.
 *
 */
public class ComponentsSection extends DetailSection<ArrayList<TestComponent>> {
    /**
     * ComponentsSection constructor
     *
     * @param item The item associated with the detail section
     */
    public ComponentsSection(ArrayList<TestComponent> item, SectionHeaderListener listener) {
        super(item, listener);
    }

    @Override
    protected View createContentView(Context context) {
        // Group the components by graphable and non graphable.
        ArrayList<TestComponent> graphableComponents = new ArrayList<>();
        ArrayList<TestComponent> nonGraphableComponents = new ArrayList<>();
        for (TestComponent component : item) {
            if (isGraphable(component)) {
                graphableComponents.add(component);
            } else {
                nonGraphableComponents.add(component);
            }
        }

        LinearLayout view = createDividedLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (TestComponent component : graphableComponents) {
            TestResultDetailItemGraphableComponent graphableComponentView = new TestResultDetailItemGraphableComponent(context);
            graphableComponentView.bind(component);
            view.addView(graphableComponentView, params);
        }

        for (TestComponent component : nonGraphableComponents) {
            TestResultDetailItemPlainComponent plainComponentView = new TestResultDetailItemPlainComponent(context);
            plainComponentView.bind(component);
            view.addView(plainComponentView, params);
        }

        // A card with square corners; compat padding keeps the same inset on all API levels.
        CardView card = new CardView(context);
        card.setRadius(0f);
        card.setUseCompatPadding(true);
        card.setPreventCornerOverlap(true);
        card.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        return card;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_componentstitle);
    }

    @Override
    public boolean hasContent() {
        return item.size() > 0;
    }

    /**
     * Checks if the component can be graphed - if its value/high/low are numeric, the high is
     * actually higher than the low, and the value is not too far outside that range.
     * @param component The component to check.
     * @return True if the component should be graphed; false otherwise.
     */
    private boolean isGraphable(TestComponent component) {
        // NaN marks a value that is not numeric. The high must be strictly greater than the low,
        // or the range below would be zero or negative.
        if (Double.isNaN(component.getNumericValue()) ||
                Double.isNaN(component.getNumericHigh()) ||
                Double.isNaN(component.getNumericLow()) ||
                component.getNumericHigh() <= component.getNumericLow()) {
            return false;
        }

        // Values too far outside the low - high span are not graphed.
        double range = component.getNumericHigh() - component.getNumericLow();
        double graphRadius = 0.25 * range;
        if (component.getNumericValue() > component.getNumericHigh()) {
            graphRadius += component.getNumericValue() - component.getNumericHigh();
        } else if (component.getNumericValue() < component.getNumericLow()) {
            graphRadius += component.getNumericLow() - component.getNumericValue();
        } else {
            graphRadius *= 2;
        }

        return graphRadius <= range * 4;
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
