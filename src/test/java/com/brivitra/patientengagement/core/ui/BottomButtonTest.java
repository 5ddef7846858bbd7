package com.brivitra.patientengagement.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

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

    /** A list row reused for another item gives its laid-out button new text: the new text is drawn. */
    @Test
    public void newTextOnAButtonAlreadyLaidOutIsDrawn() {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Start").build();
        BottomButton button = new BottomButton(RuntimeEnvironment.getApplication(), attributes);
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());

        button.setText("Documents needed");
        final List<String> drawn = new ArrayList<>();
        button.draw(new Canvas(Bitmap.createBitmap(400, button.getMeasuredHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertEquals(Collections.singletonList("DOCUMENTS NEEDED"), drawn);
    }
}
