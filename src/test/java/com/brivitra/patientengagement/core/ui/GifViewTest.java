/*
 * Checks that GifView tells its listener once that a gif has finished, no matter how many frames
 * are drawn afterwards. ShadowMovie stands in for Movie, so any decoded gif is 10 by 10 and lasts
 * 100 ms. The test draws three frames 200 ms apart and counts onFinished calls.
 */
package com.brivitra.patientengagement.core.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;

/**
 * The Config annotation installs ShadowMovie for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifViewTest.ShadowMovie.class)
public class GifViewTest {

    /** Stand-in for the gif decoder, which the host lacks: every gif is 10 by 10 and plays for 100 ms. */
    @Implements(Movie.class)
    public static class ShadowMovie {
        @Implementation
        protected static Movie decodeStream(InputStream input) {
            // Ignores the stream and calls Movie's constructor that takes a long with the value 1,
            // so decodeStream returns a Movie without decoding anything.
            return ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        }

        @Implementation
        protected int width() { return 10; }

        @Implementation
        protected int height() { return 10; }

        @Implementation
        protected int duration() { return 100; }
    }

    /** A gif that plays once finishes: its listener hears so once, however many frames are drawn after. */
    @Test
    public void aFinishedGifIsReportedOnce() {
        GifView gifView = new GifView(RuntimeEnvironment.getApplication());
        final int[] finished = {0};
        gifView.setGifListener(new GifView.GifListener() {
            @Override public void onFinished(int playCount) { finished[0]++; }
            @Override public void onLoop(int loopCount) { }
        });
        gifView.playGif(com.brivitra.patientengagement.core.R.raw.wp_two_factor_icon_animated_failure, 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Each wait is 200 ms, twice the 100 ms duration, so every draw after the first lands past
        // the end of the gif.
        for (int frame = 0; frame < 3; frame++) {
            SystemClock.sleep(200);
            gifView.draw(canvas);
        }
        // Only one of the three draws may report that the gif finished.
        assertEquals(1, finished[0]);
    }
}
