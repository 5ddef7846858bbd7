/*
 * Exercises how BottomButton shapes its outline and draws its text under Robolectric. Each test
 * measures and lays the button out at exactly 400 by 88 pixels. Most then read its shape through
 * the outline helper at the end of the class. The tests cover collapsing to a circle and expanding
 * back, a button built in code with no attributes, and text changed after layout.
 */
package epic.mychart.android.library.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.R;

@RunWith(RobolectricTestRunner.class)
public class BottomButtonTest {

    @Test
    public void collapseShrinksTheButtonToACircleAndExpandWidensItAgain() {
        // The attribute set supplies the text and icon the way a layout file would, through
        // android:text and android:src.
        BottomButton button = new BottomButton(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Manage connections").addAttribute(android.R.attr.src, "@drawable/wp_gft_arrow").build());
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(88, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 400, 88);
        // Expanded, the outline is wider than it is tall, as the 400 by 88 bounds allow.
        Rect expanded = outline(button);
        assertTrue(expanded.toShortString(), expanded.width() > expanded.height());

        button.collapse();
        // Idling the main looper for a second lets any timed change started by collapse finish
        // before the outline is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rect collapsed = outline(button);
        // A circle here means a square outline rectangle, with width equal to height.
        assertEquals(collapsed.height(), collapsed.width());

        button.expand();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Expanding must restore exactly the rectangle seen before the collapse, not just any wide
        // one.
        assertEquals(expanded, outline(button));
    }

    @Test
    public void aButtonMadeInCodeTakesItsTextAndIconAfterwards() {
        // A null AttributeSet means the text and icon come only from the setters that follow.
        BottomButton button = new BottomButton(RuntimeEnvironment.getApplication(), null);
        button.setText("Request refill");
        button.setDrawable(R.drawable.wp_gft_arrow);
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(88, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 400, 88);
        // Drawing once after layout shows that a button set up only through setters can be drawn,
        // before its outline is checked.
        button.draw(new Canvas(Bitmap.createBitmap(400, 88, Bitmap.Config.ARGB_8888)));
        assertTrue(outline(button).width() > outline(button).height());
    }

    @Test
    public void newTextOnAButtonAlreadyLaidOutIsDrawn() {
        BottomButton button = new BottomButton(RuntimeEnvironment.getApplication(), null);
        button.setText("Request refill");
        button.setDrawable(R.drawable.wp_gft_arrow);
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(88, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 400, 88);
        // This text change after layout is the case under test.
        button.setText("Send");
        List<String> drawn = new ArrayList<>();
        // The overridden Canvas records text instead of drawing it. Only this drawText overload is
        // captured, so text drawn through any other overload would not be recorded.
        button.draw(new Canvas(Bitmap.createBitmap(400, 88, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // Exactly one recorded string, the new text in capitals, shows that the new text is drawn
        // upper-cased and the old text is not drawn as well.
        assertEquals(Collections.singletonList("SEND"), drawn);
    }

    /**
     * Returns the rectangle the button's outline provider reports for its current bounds; getRect
     * fills the Rect passed to it.
     */
    private static Rect outline(BottomButton button) {
        Outline outline = new Outline();
        button.getOutlineProvider().getOutline(button, outline);
        Rect rect = new Rect();
        outline.getRect(rect);
        return rect;
    }
}
