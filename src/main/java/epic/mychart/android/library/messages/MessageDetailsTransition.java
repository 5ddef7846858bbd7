/*
 * Runs a bounds change and a transform change at the same time over 150 milliseconds for the
 * message details view.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.util.AttributeSet;

/**
 * Combined bounds and transform transition for Message Details
 */
public class MessageDetailsTransition extends TransitionSet {
    public MessageDetailsTransition() {
        initialize();
    }

    public MessageDetailsTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // Both constructors, including the one inflated from XML attributes, end in this setup, so
        // ordering, members and duration always match.
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).addTransition(new ChangeTransform());
        setDuration(150);
    }
}
