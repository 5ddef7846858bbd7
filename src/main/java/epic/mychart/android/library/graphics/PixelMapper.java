package epic.mychart.android.library.graphics;

/**
 * Maps the logical units a graph is laid out in to the pixels of the view.
 */
public interface PixelMapper
{
    /**
     * @return The pixel column of the logical x value.
     */
    float toPixelX(double x);

    /**
     * @return The pixel row of the logical y value; logical y grows upwards.
     */
    float toPixelY(double y);

    /**
     * @return The width of the view, in pixels.
     */
    int getWidth();
}
