package epic.mychart.android.library.utilities;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IOUtils
{
    private IOUtils()
    {
    }

    /**
     * Closes the stream, file descriptor or reader, ignoring a null one and any error in closing,
     * for the cleanup after a read or write that has already succeeded or failed.
     */
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // Only logged, not thrown, so a failed close can't replace the outcome of the read or
            // write before it.
            DebugLogger.getInstance().log("closeQuietly: " + e);
        }
    }
}
