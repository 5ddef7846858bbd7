/*
 * Stand-in for Android's PdfRenderer on the host, where its native engine is missing. It counts the pages of
 * the file it is handed, sizes each from its MediaBox (a letter page where none is given) and renders each as
 * a plain white page with a thin border; a file that isn't a PDF is refused, as the real renderer does.
 * The start (PortalStart) registers it; the app's code is unchanged.
 */
package portal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * The \b stops a match on "/Type /Pages", the page-tree node, because the "s" is a word
     * character.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    /**
     * Captures the four numbers of [llx lly urx ury]; the width is urx minus llx and the height is
     * ury minus lly.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    /**
     * Passed to the Page constructor so that the page's shadow can reach this renderer's sizes.
     */
    @RealObject
    private PdfRenderer realRenderer;
    /**
     * One {width, height} pair per page object, in file order; its size is the page count.
     */
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // ISO-8859-1 maps every byte to one char, so binary streams decode without error and
        // offsets stay byte offsets.
        String text = new String(read(new FileInputStream(input.getFileDescriptor())), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        // The first MediaBox anywhere in the file, or 612 by 792 where there is none, sizes each
        // page without a box of its own.
        int[] inherited = mediaBox(text, 0, text.length(), new int[] {612, 792});
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            // A page object spans from the last " obj" before the match to the next "endobj". For
            // example, "3 0 obj << /Type /Page /MediaBox [0 0 595 842] >> endobj" gives 595 by
            // 842.
            int start = text.lastIndexOf(" obj", page.start());
            int end = text.indexOf("endobj", page.end());
            // With no " obj" before the match the search starts at 0, and with no "endobj" it runs
            // to the end of the text.
            pageSizes.add(mediaBox(text, Math.max(start, 0), end < 0 ? text.length() : end, inherited));
        }
    }

    private static int[] mediaBox(String text, int start, int end, int[] otherwise) {
        Matcher box = MEDIA_BOX.matcher(text).region(start, end);
        if (!box.find()) {
            return otherwise;
        }
        // For example, [-10 -10 600 800.5] gives 610 by 811, since Math.round rounds 810.5 up.
        return new int[] {Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Reads until read returns -1 at the end of the stream.
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The same exception type and message the real renderer gives.
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Calling the real Page constructor makes Robolectric run ShadowPage's __constructor__
        // with this renderer and index.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * Nothing to release: the shadow holds only the size list.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }

    /** A page of the stand-in: its size, and a white page with a thin border as its picture. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index;
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
            // openPage has already checked the index against this list.
            this.size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            Canvas canvas = new Canvas(destination);
            canvas.drawColor(Color.WHITE);
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.GRAY);
            // The half-pixel inset puts the hairline stroke (width 0 by default) on the outermost
            // pixels instead of half off the bitmap.
            canvas.drawRect(0.5f, 0.5f, destination.getWidth() - 0.5f, destination.getHeight() - 0.5f, border);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
