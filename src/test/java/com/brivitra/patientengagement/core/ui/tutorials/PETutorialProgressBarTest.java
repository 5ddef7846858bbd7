/*
 * Checks that once PETutorialProgressBar's dots are cleared, the earlier selection of index 2 is
 * gone, and selecting index 1 among zero dots leaves getSelection at -1.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PETutorialProgressBarTest {

    @Test
    public void selectingAfterTheDotsAreClearedSelectsNothing() {
        PETutorialProgressBar bar = new PETutorialProgressBar(RuntimeEnvironment.getApplication());
        bar.setSize(3);
        bar.setSelection(2);

        bar.setSize(0);
        bar.setSelection(1);
        assertEquals(-1, bar.getSelection());
    }
}
