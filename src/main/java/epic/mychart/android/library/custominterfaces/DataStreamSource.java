package epic.mychart.android.library.custominterfaces;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body of a streamed web service request straight to the connection's output stream.
 */
public interface DataStreamSource
{
    /**
     * Writes the whole request body to the stream.
     *
     * @param stream The output stream of the connection.
     */
    void writeTo(OutputStream stream) throws IOException;
}
