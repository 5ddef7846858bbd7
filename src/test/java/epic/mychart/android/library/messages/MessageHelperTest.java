/*
 * Checks how message bodies become styled text. HTML anchors and bracketed app links are replaced
 * by their display text, CRLF becomes a newline, and an anchor with only blank text shows the
 * broken-link string. Each link becomes a clickable span, and app-link spans pass their target to
 * the listener given.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.R;

@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest {

    @Test
    public void linkifyBodyShowsEachLinksTextAndMakesItClickable() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> clicked = new ArrayList<>();
        SpannableString text = MessageHelper.linkifyBody(context,
                "See <a href=\"https://example.org/help\">our site</a>\r\nor epichttp://open/appointments[Appointments] now. "
                        + "Plain epichttp://open/billing and <a href='https://example.org/x'> </a>.",
                clicked::add);

        String broken = context.getString(R.string.wp_messagebody_brokenlink);
        // Worked: an app link with a bracketed label shows only the label, "Appointments". One
        // without a label shows its target without the scheme, "open/billing".
        assertEquals("See our site\nor Appointments now. Plain open/billing and " + broken + ".", text.toString());

        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Spans are sorted by start offset so the checks below can index them in the order they
        // appear in the text.
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        assertEquals(4, spans.length);
        assertEquals("our site", spanText(text, spans[0]));
        assertTrue(spans[0] instanceof UrlClickableSpan);
        assertEquals("Appointments", spanText(text, spans[1]));
        assertEquals("open/billing", spanText(text, spans[2]));
        assertEquals(broken, spanText(text, spans[3]));

        // App links go to the listener without their display text; web links open on their own.
        spans[1].onClick(null);
        spans[2].onClick(null);
        assertEquals(Arrays.asList("epichttp://open/appointments", "epichttp://open/billing"), clicked);

        assertTrue(MessageHelper.containsLink("go to epichttp://open/x"));
        assertFalse(MessageHelper.containsLink("no links here"));
        // A null body with a null listener yields empty text.
        assertEquals("", MessageHelper.linkifyBody(context, null, null).toString());
    }

    /**
     * Returns the characters a span covers, so each span can be matched with its shown text.
     */
    private static String spanText(SpannableString text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
