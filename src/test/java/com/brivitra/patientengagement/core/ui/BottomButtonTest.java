package com.brivitra.patientengagement.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomButtonTest {

    /** A layout declares the button with an icon and no text: the button is made and drawn with the icon alone. */
    @Test
    public void aButtonWithAnIconAndNoTextIsDrawn() {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/action_x").build();

        BottomButton button = new BottomButton(RuntimeEnvironment.getApplication(), attributes);
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());
        button.draw(new Canvas(Bitmap.createBitmap(400, button.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A layout declares the button with text and no icon, then the screen gives it an icon: the button is drawn with it. */
    @Test
    public void aButtonFromALayoutWithoutAnIconTakesOneLater() {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Reply").build();

        BottomButton button = new BottomButton(RuntimeEnvironment.getApplication(), attributes);
        button.setDrawable(com.brivitra.patientengagement.core.R.drawable.action_x);
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());
        button.draw(new Canvas(Bitmap.createBitmap(400, button.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
    }
}
