/*
 * Exercises the screen that sets a new four-digit passcode by pressing its on-screen digit
 * buttons. The first complete entry switches the prompt to the re-enter text. A mismatched second
 * entry shows the mismatch text and starts over, and two matching entries close the screen.
 * Between entries the test advances the main looper so the delayed clearing of the field runs.
 */
package epic.mychart.android.library.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PasscodeSettingActivityTest {

    /**
     * DIGITS maps each digit to its button ID by index, so DIGITS[7] is the seven key.
     */
    private static final int[] DIGITS = {R.id.Passcode_Button0, R.id.Passcode_Button1, R.id.Passcode_Button2, R.id.Passcode_Button3,
            R.id.Passcode_Button4, R.id.Passcode_Button5, R.id.Passcode_Button6, R.id.Passcode_Button7, R.id.Passcode_Button8,
            R.id.Passcode_Button9};

    /**
     * Clicks the button for each character. digit - '0' turns '7' into index 7, so only the
     * characters 0 to 9 may be passed.
     */
    private static void type(PasscodeSettingActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            activity.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    @Test
    public void aNewPasscodeMustBeTypedTwiceTheSameBeforeTheScreenCloses() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // The intent asks for the UPDATE setting type with a passcode argument, and the prompt
            // then starts at the set-description text.
            PasscodeSettingActivity activity = Robolectric.buildActivity(PasscodeSettingActivity.class, PasscodeSettingActivity.newIntent(
                    RuntimeEnvironment.getApplication(), PasscodeSettingActivity.SettingType.UPDATE, "secret")).setup().get();
            TextView prompt = activity.findViewById(R.id.Passcode_Prompt);
            EditText input = activity.findViewById(R.id.Passcode_Text);
            assertEquals(activity.getString(R.string.wp_passcode_set_description), prompt.getText().toString());

            // The clear key takes back the last digit; a fifth digit is not taken.
            type(activity, "129");
            activity.findViewById(R.id.Passcode_Button_Clear).performClick();
            assertEquals("12", input.getText().toString());
            // Worked: after 1, 2 and the cleared 9, typing 3 and 4 makes four digits, which
            // completes the first entry and switches the prompt.
            type(activity, "34");
            assertEquals(activity.getString(R.string.wp_passcode_reenter), prompt.getText().toString());
            type(activity, "7");
            assertEquals("1234", input.getText().toString());
            // 300 ms of looper time lets the screen's delayed clear of the field run before the
            // next entry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("", input.getText().toString());

            // A different second entry starts over.
            type(activity, "1235");
            assertEquals(activity.getString(R.string.wp_passcode_unmatch), prompt.getText().toString());
            // A mismatch keeps the screen open, and the next four digits count again as a first
            // entry.
            assertFalse(activity.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

            type(activity, "4321");
            assertEquals(activity.getString(R.string.wp_passcode_reenter), prompt.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The second matching entry of 4321 completes the setting.
            type(activity, "4321");
            // (Where the passcode is kept can't be checked here: it is encrypted with the Android key store,
            // which the test runtime lacks.)
            assertTrue(activity.isFinishing());
        }
    }
}
