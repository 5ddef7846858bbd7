/*
 * Checks how a Goal parsed from XML builds its display text from TitleInfo. A known pattern gives
 * the item name with a phrase around the targets, an empty item falls back to the goal type's
 * name, and an unknown pattern or missing TitleInfo gives the Title. Goal-type and compliance
 * codes the enums do not list fall back to GENERAL and CUSTOM.
 */
package epic.mychart.android.library.clinical;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class GoalTest {

    private static Goal goal(String fields) {
        return XmlUtils.parseObject("<Goal>" + fields + "</Goal>", "Goal", Goal.class);
    }

    private static String titleInfo(String pattern, String item, String target1, String target2) {
        return "<TitleInfo><Pattern>" + pattern + "</Pattern><Item>" + item + "</Item><Target1>" + target1
                + "</Target1><Target2>" + target2 + "</Target2></TitleInfo>";
    }

    @Test
    public void displayTextStatesTheTargetsThePatternNames() {
        Context context = RuntimeEnvironment.getApplication();
        // Lower bounds read Target1 and upper bounds read Target2: gte uses 8000 from Target1, lt
        // and lte use Target2, and gtelte uses both.
        assertEquals("Steps: at least 8000", goal(titleInfo("gte", "Steps", "8000", "")).getDisplayText(context));
        assertEquals("Sodium: less than 2300", goal(titleInfo("lt", "Sodium", "", "2300")).getDisplayText(context));
        assertEquals("Glucose: between 80 and 130", goal(titleInfo("gtelte", "Glucose", "80", "130")).getDisplayText(context));
        // Without an item the goal type's name stands in.
        assertEquals("Weight: at most 180", goal("<GoalType>3</GoalType>" + titleInfo("lte", "", "", "180")).getDisplayText(context));
        // A pattern the app does not know shows the goal's own title.
        assertEquals("Walk daily", goal("<Title>Walk daily</Title>" + titleInfo("custom", "Steps", "1", "2")).getDisplayText(context));

        // Unlisted codes fall back to a default value rather than fail the parse.
        Goal unknownCodes = goal("<GoalType>42</GoalType><ComplianceType>5</ComplianceType>");
        assertEquals(Goal.GoalType.GENERAL, unknownCodes.getGoalType());
        assertEquals(Goal.ComplianceType.CUSTOM, unknownCodes.getComplianceType());
    }

    @Test
    public void aGoalWithoutTitleInfoShowsItsTitle() {
        assertEquals("Walk daily", goal("<Title>Walk daily</Title>").getDisplayText(RuntimeEnvironment.getApplication()));
    }
}
