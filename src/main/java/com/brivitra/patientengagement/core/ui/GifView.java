package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A View which plays gifs.
 */
public class GifView extends View {

    /**
     * When true, the gif sits at the bottom of the view rather than in its middle.
     */
    public boolean alignBottom = false;

    private Map<Integer, Movie> movieCache = new HashMap<>();

    private Movie movie;

    private int playCount;

    private long startTime;
    private int playCountLeft;
    private boolean finishReported;

    private GifListener listener;

    public interface GifListener {
        /**
         * Called when the gif has finished playing.
         */
        void onFinished(int playCount);

        /**
         * Called when the gif has looped.
         */
        void onLoop(int loopCount);
    }

    public GifView(Context context) {
        super(context);
        initView();
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Movie drawing is done on a software layer, because Movie does not draw on a
        // hardware-accelerated canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Decodes the gifs ahead of time, so that playing them later starts at once.
     * @param rawResourceIds The raw resources of the gifs.
     */
    public void preload(int[] rawResourceIds) {
        if (rawResourceIds == null) {
            return;
        }
        for (int id : rawResourceIds) {
            loadMovie(id);
        }
    }

    /**
     * Plays a gif from its start.
     * @param rawResourceId The raw resource of the gif.
     * @param playCount How many times the gif replays after its first pass; -1 loops it forever.
     */
    public void playGif(int rawResourceId, int playCount) {
        movie = loadMovie(rawResourceId);
        this.playCount = playCount;
        playCountLeft = playCount;
        finishReported = false;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Stops playing and frees the decoded gifs.
     */
    public void release() {
        movie = null;
        movieCache.clear();
        invalidate();
    }

    private Movie loadMovie(int rawResourceId) {
        Movie cached = movieCache.get(rawResourceId);
        if (cached != null) {
            return cached;
        }
        Movie decoded = null;
        try (InputStream input = getResources().openRawResource(rawResourceId)) {
            decoded = Movie.decodeStream(input);
        } catch (IOException ignored) {
            // An unreadable gif is treated like one that cannot be decoded: nothing is shown.
        }
        if (decoded != null && decoded.width() > 0 && decoded.height() > 0) {
            movieCache.put(rawResourceId, decoded);
            return decoded;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(movie != null) {
            // Scales uniformly by the smaller ratio so the whole gif fits. For a 200x100 canvas
            // and a 100x100 gif, the scale is min(2, 1) = 1.
            float scaleHeight = (float)canvas.getHeight() / movie.height();
            float scaleWidth = (float)canvas.getWidth() / movie.width();
            float scale = Math.min(scaleWidth, scaleHeight);
            canvas.save();
            if (alignBottom) {
                canvas.translate(0, canvas.getHeight() - movie.height() * scale);
            }
            canvas.scale(scale, scale);
            movie.setTime(elapsedTime(true));
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Requests another frame right away, so drawing continues as long as a movie is set.
            invalidate();
        }
    }

    /**
     * Return what time to draw the Gif at a particular time.
     */
    private int elapsedTime(boolean active) {
        long now = SystemClock.uptimeMillis();
        long elapsed = now - startTime;

        // A playCountLeft of -1 means loop forever; a positive value is the number of loops still
        // allowed.
        if(elapsed >= movie.duration()) {
            if(playCountLeft > 0 || playCountLeft == -1) {
                if(playCountLeft != -1) {
                    playCountLeft--;
                }
                elapsed -= movie.duration();
                // The clock restarts from now, while the frame time keeps the overshoot past the
                // end of the loop.
                startTime = SystemClock.uptimeMillis();
                if(active && listener != null) {
                    listener.onLoop(playCount);
                }
            } else {
                // Once finished, each later draw reaches this branch again, so onFinished is
                // called only the first time.
                if(active && listener != null && !finishReported) {
                    finishReported = true;
                    listener.onFinished(playCount);
                }
                // Gif has finished. Stay on the last frame.
                return movie.duration();
            }
        }

        return (int)elapsed;
    }

    /**
     * Set the listener for gif events.
     */
    public void setGifListener(GifListener gifListener) {
        listener = gifListener;
    }
}
