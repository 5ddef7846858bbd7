package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Icon button of a To Do cell. The cell names each action in the button's content description, so
 * the button shows that name as its hint while it has no text of its own.
 */
public class ActionButton extends AppCompatButton {

    /**
     * Only the inflation constructor exists, so the button is built from layouts and not in code
     * from a Context alone.
     */
    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);
        setHint(contentDescription);
    }
}
