/*
 * Checks that drilling down from a titled ComponentActivity into WebViewHostFragment leaves the
 * activity's title unchanged.
 */
package com.brivitra.patientengagement.core.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.components.ComponentActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewHostFragmentTest {

    @Test
    public void drillingDownToAWebPageKeepsTheScreensTitle() {
        // The first screen is a plain Fragment, so the title comes only from setTitle.
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class,
                ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(), new Fragment())).setup().get();
        activity.setTitle("Test Results");

        // The WebUrl is built from JSON with the app's Gson, using the "Url" key.
        WebUrl url = GsonUtil.getGson().fromJson("{\"Url\":\"https://example.org/learn\"}", WebUrl.class);
        activity.navigateTo(WebViewHostFragment.newInstance(url), NavigationType.DRILLDOWN);
        // Idles the main looper so the navigation's fragment transaction runs before the title is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // getTitle returns a CharSequence, so it is converted before the comparison.
        assertEquals("Test Results", String.valueOf(activity.getTitle()));
    }
}
