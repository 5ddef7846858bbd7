package epic.mychart.android.library.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Xml;

import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.ServiceTask.ServiceVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * Class used for serializing XML output through an XmlSerializer, with helpers for namespaced elements and for
 * writing image and attachment data as text.
 *
 *
 */
public class XmlWriter {
    private final XmlSerializer serializer = Xml.newSerializer();
    private Writer writer = new StringWriter();
    private final String namespace;

    /**
     * Constructor for new XmlWriter
     *
     * @param namespace the default namespace of the document
     */
    public XmlWriter(String namespace) throws IllegalArgumentException, IllegalStateException, IOException {
        // The serializer is bound to a fresh StringWriter, so toString() returns the output
        // produced so far unless setWriter replaces it.
        serializer.setOutput(writer);
        this.namespace = namespace;
    }

    public XmlWriter(ServiceVersion version) throws IllegalArgumentException, IllegalStateException, IOException {
        this(namespaceUri(version));
    }

    /**
     * Sets/changes the actual writer that XML output is written to
     */
    public void setWriter(Writer writer) throws IOException, IllegalArgumentException, IllegalStateException {
        serializer.setOutput(writer);
        this.writer = writer;
    }

    /**
     * Starts a new UTF-8 document
     */
    public void startUtf8Document() throws IOException, IllegalArgumentException, IllegalStateException {
        startDocument("UTF-8", false);
    }

    /**
     * Starts a new document using the specified encoding and whether the document is a standalone document
     */
    public void startDocument(String encoding, Boolean standalone) throws IOException, IllegalArgumentException, IllegalStateException {
        serializer.startDocument(encoding, standalone);
        // The empty prefix makes the given namespace the default, so elements in it are written
        // without a prefix. This must follow startDocument.
        serializer.setPrefix("", namespace);
    }

    /**
     * End the current document
     */
    public void endDocument() throws IOException, IllegalArgumentException, IllegalStateException {
        serializer.endDocument();
    }

    /**
     * Start a new XML element with the specified element name. This method uses the current namespace
     */
    public void startElement(String elementName) throws IOException, IllegalArgumentException, IllegalStateException {
        startElementNs(elementName, namespace);
    }

    /**
     * Start a new XML element with the specified element name and namespace, where the namespace is the ServiceVersion
     * object it is serialized with
     */
    public void startElementObject(String elementName, ServiceVersion version) throws IllegalArgumentException, IllegalStateException, IOException {
        startElementNs(elementName, namespaceUri(version));
    }

    /**
     * Start a new XML tag with the specified element name and namespace
     */
    public void startElementNs(String elementName, String nameSpace) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(nameSpace, elementName);
    }

    /**
     * End XML element with the currently set namespace
     */
    public void endElement(String elementName) throws IOException, IllegalArgumentException, IllegalStateException {
        endElementNs(elementName, namespace);
    }

    /**
     * End XML element with the specified namespace version object
     */
    public void endElementObject(String elementName, ServiceVersion version) throws IOException, IllegalArgumentException, IllegalStateException {
        endElementNs(elementName, namespaceUri(version));
    }

    /**
     * End XML element with the specified namespace
     */
    public void endElementNs(String elementName, String nameSpace) throws IOException, IllegalArgumentException, IllegalStateException {
        serializer.endTag(nameSpace, elementName);
    }

    /**
     * Writes a specified string inside the specified element
     */
    public void writeElement(String elementName, String value) throws IOException, IllegalArgumentException, IllegalStateException {
        writeTextElement(elementName, value, false);
    }

    /**
     * Writes a specified string inside the specified element. Will make it an empty element if value is null, or a
     * nil element if it is optional
     */
    public void writeTextElement(String elementName, String value, boolean optional) throws IOException,
            IllegalArgumentException, IllegalStateException {
        writeTextElementNs(elementName, value, namespace, optional);
    }

    /**
     * Writes a string value inside an element w/ a specified namespace version object
     */
    public void writeElementObject(String elementName, String value, ServiceVersion version) throws IOException, IllegalArgumentException, IllegalStateException {
        writeElementObjectOptional(elementName, value, version, false);
    }

    /**
     * Overloaded method for writeElementObject, with optional flag
     */
    public void writeElementObjectOptional(String elementName, String value, ServiceVersion version, boolean optional) throws IOException, IllegalArgumentException, IllegalStateException {
        writeTextElementNs(elementName, value, namespaceUri(version), optional);
    }

    /**
     * Writes a string value inside an element w/ a specified namespace
     */
    public void writeTextElementNs(String elementName, String value, String ns, boolean optional) throws IOException,
            IllegalArgumentException, IllegalStateException {
        serializer.startTag(ns, elementName);
        if (optional && value == null) {
            // An optional null is written as xsi:nil="true" with no text, while a required null
            // becomes an empty element.
            serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        } else if (value == null) {
            serializer.text(""); // Default value, useful if null happens to sneak by
        } else {
            serializer.text(value);
        }

        serializer.endTag(ns, elementName);
    }

    /**
     * Returns the XML output as a string.
     *
     * @return string
     */
    @Override
    public String toString() {
        // With a custom writer set through setWriter, this returns that writer's toString(), which
        // may not be the XML text.
        return writer.toString();
    }

    /**
     * Writes the specified text into the current element
     */
    public void writeText(String text) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.text(text);
    }

    /**
     * Gives the namespace URI of the specified ServiceVersion
     */
    private static String namespaceUri(ServiceVersion version) {
        return XmlUtils.namespaceUri(version);
    }

    /**
     * Delegates the call to XmlSerializer.setPrefix
     */
    public void declareNamespace(String prefix, String namespace) throws IOException {
        serializer.setPrefix(prefix, namespace);
    }

    public void flush() throws IOException {
        serializer.flush();
    }

    public void writeAttachment(ContentResolver cr, int bufferSize, byte[] buffer, Attachment attachment) throws IOException {
        // Recompress supported images before writing them out
        if (attachment.getType() == Attachment.AttachmentType.IMAGE && (attachment.getFileExtension().equalsIgnoreCase("jpeg") || attachment.getFileExtension().equalsIgnoreCase("jpg") || attachment.getFileExtension().equalsIgnoreCase("png"))) {
            Bitmap bmp = null;

            try {
                // An OutOfMemoryError leaves bmp null, so very large images fall back to the raw
                // stream copy below.
                bmp = BitmapFactory.decodeFile(attachment.getPath());
            } catch (OutOfMemoryError ex) {
                // Empty on purpose
            }

            if (bmp != null) {
                ByteArrayOutputStream bout = null;

                try {
                    bout = new ByteArrayOutputStream();

                    if (attachment.getFileExtension().equalsIgnoreCase("jpeg") || attachment.getFileExtension().equalsIgnoreCase("jpg")) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 50, bout);
                    } else if (attachment.getFileExtension().equalsIgnoreCase("png")) {
                        // PNG is lossless, so the quality value 0 is ignored; JPEG uses quality
                        // 50.
                        bmp.compress(Bitmap.CompressFormat.PNG, 0, bout);
                    }

                    byte[] bytes = bout.toByteArray();

                    int currentIndex = 0;
                    int iterationSize;

                    while (currentIndex < bytes.length) {
                        // The last chunk is cut to the remaining length. For 2500 bytes and a size
                        // of 1023, the chunks are 1023, 1023 and 454.
                        iterationSize = ((currentIndex + bufferSize < bytes.length) ? bufferSize : (bytes.length - currentIndex));
                        writeText(CurrencyFormatter.chunkToString(bytes, iterationSize, currentIndex));
                        currentIndex += bufferSize;
                    }
                } finally {
                    IOUtils.closeQuietly(bout);
                }
            } else {
                // Unable to decode the image, write the original file instead
                writeAttachmentStream(cr, this, buffer, attachment);
            }
        } else {
            writeAttachmentStream(cr, this, buffer, attachment);
        }
    }

    /**
     * Writes an image to the stream. If asJPEG is "true", a lossy JPEG will be generated. If asJPEG is "false", JPEG
     * files are written as JPEG and everything else as PNG
     */
    public void writeImage(Context ctx, Uri uri, boolean asJPEG) throws IOException {
        // A chunk size of 1023 is used; the buffer passed in is not used by writeImageChunks.
        writeImageChunks(ctx, 1023, new byte[1023], uri, asJPEG);
    }

    /**
     * Writes an image to the xml writer in chunks of the given size
     */
    public void writeImageChunks(Context ctx, int iterationSize, byte[] buffer, Uri uri, boolean asJPEG) throws IOException {
        String fileExtension = UriUtil.getFileExtension(ctx, uri);
        Bitmap bmp = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);

        if (bmp != null) {
            ByteArrayOutputStream bout = null;

            try {
                bout = new ByteArrayOutputStream();

                if (asJPEG) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, bout);
                } else {
                    switch (TextHelper.toLowerCase(fileExtension)) {
                        case "jpeg":
                        case "jpg":
                            bmp.compress(Bitmap.CompressFormat.JPEG, 50, bout);
                            break;
                        case "png":
                        default:
                            // Extensions that are not jpeg or jpg, including unknown ones, are
                            // written as PNG.
                            bmp.compress(Bitmap.CompressFormat.PNG, 0, bout);
                            break;
                    }
                }

                byte[] bytes = bout.toByteArray();

                int currentIndex = 0;
                int iterSize;

                while (currentIndex < bytes.length) {
                    iterSize = ((currentIndex + iterationSize < bytes.length) ? iterationSize : (bytes.length - currentIndex));
                    writeText(CurrencyFormatter.chunkToString(bytes, iterSize, currentIndex));
                    currentIndex += iterationSize;
                }
            } finally {
                IOUtils.closeQuietly(bout);
            }
        }
    }

    private void writeAttachmentStream(ContentResolver cr, XmlWriter writer, byte[] buffer, Attachment attachment) throws IOException {
        InputStream stream = null;

        try {
            stream = cr.openInputStream(attachment.getUri());
            // A null stream from the resolver writes nothing; the element stays empty.
            if (stream != null) {
                int read;
                // Only the first read bytes of the buffer are converted, so stale bytes left over
                // from an earlier, longer read are never written.
                while ((read = stream.read(buffer)) != -1) {
                    writer.writeText(CurrencyFormatter.chunkToString(buffer, read));
                }
            }
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }
}
