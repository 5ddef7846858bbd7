/*
 * Shows a button as disabled through its drawable state while the view itself can stay enabled.
 * setPseudoEnabled stores a flag and refreshes the drawable state. onCreateDrawableState then adds
 * the custom pseudo-enabled state and rewrites the platform enabled state to match.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import epic.mychart.android.library.R;

import java.util.Arrays;

public class CustomButton extends AppCompatButton {
    private static final int[] ENABLED_STATE_SET = { R.attr.state_pseudoenabled };
    private static final int[] DISABLED_STATE_SET = { -R.attr.state_pseudoenabled };

    private boolean pseudoEnabled = true;

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPseudoEnabled(boolean enabled) {
        pseudoEnabled = enabled;
        // Rebuilds the drawable state through onCreateDrawableState; isEnabled itself is left
        // unchanged.
        this.refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] states;
        int ourState;

        // One extra slot is reserved for the pseudo-enabled state merged below.
        states = super.onCreateDrawableState(extraSpace + 1);

        if (pseudoEnabled && this.isEnabled()) {
            mergeDrawableStates(states, ENABLED_STATE_SET);
            ourState = android.R.attr.state_enabled;
        } else {
            mergeDrawableStates(states, DISABLED_STATE_SET);
            ourState = -android.R.attr.state_enabled;
        }

        int oppositeOurState = -ourState;


        boolean foundOurState = false;

        // Example: a button that is enabled but pseudo-disabled holds state_enabled here, which is
        // swapped for its negative. A matching entry is kept as is.
        for (int i = 0; i < states.length; i++) {
            if (states[i] == oppositeOurState) {
                states[i] = ourState;
                foundOurState = true;
                break;
            }

            if (states[i] == ourState) {
                foundOurState = true;
                break;
            }
        }

        // Neither sign of the enabled state was found, so it is appended in a copy one element
        // longer.
        if (!foundOurState) {
            int[] newStates = Arrays.copyOf(states, states.length + 1);
            newStates[newStates.length - 1] = ourState;
            return newStates;
        }

        return states;
    }
}
