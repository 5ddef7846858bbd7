package com.brivitra.patientengagement.pdfviewer.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * A PDF file on the device, rendered page by page. The file is opened on first use and stays open until
 * {@link #close()}; every method is synchronized, because the renderer allows only one open page at a time.
 */
public class PdfFile {

    /**
     * Once an open fails, later calls return false without trying again, until close() clears the
     * flag.
     */
    private final File file;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private boolean openFailed;

    /**
     * @param file The PDF file.
     */
    public PdfFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return true if the file exists and opens as a PDF with at least one page.
     */
    public synchronized boolean isValid() {
        // A file that opens but has no pages counts as invalid.
        return open() && renderer.getPageCount() > 0;
    }

    /**
     * @return The number of pages, or 0 when the file cannot be opened.
     */
    public synchronized int getPageCount() {
        return open() ? renderer.getPageCount() : 0;
    }

    /**
     * @param pageIndex The zero-based index of the page.
     * @return The height of the page divided by its width, or 0 when it cannot be read.
     */
    public synchronized float getPageAspectRatio(int pageIndex) {
        if (!open() || pageIndex < 0 || pageIndex >= renderer.getPageCount()) {
            return 0f;
        }
        // The page is closed before returning, because the renderer allows only one open page at a
        // time.
        try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            // Example: a 612 x 792 page gives 792 / 612, about 1.294.
            return page.getWidth() > 0 ? (float) page.getHeight() / page.getWidth() : 0f;
        }
    }

    /**
     * Renders a page on a white background.
     * @param pageIndex The zero-based index of the page.
     * @param width The width of the bitmap in pixels; the height follows the page's shape.
     * @return The rendered page, or null when it cannot be rendered.
     */
    public synchronized Bitmap renderPage(int pageIndex, int width) {
        if (width <= 0 || !open() || pageIndex < 0 || pageIndex >= renderer.getPageCount()) {
            return null;
        }
        try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            if (page.getWidth() <= 0) {
                return null;
            }
            // Example: width 1080 on a 612 x 792 page gives 1080 * 792 / 612 = 1397.6, rounded to
            // 1398; the floor of 1 keeps the height from being 0.
            int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The page is drawn over this fill, so areas it leaves unpainted show white instead of
            // transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Closes the file; it is opened again when next used.
     */
    public synchronized void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
                // Closing is best effort; the descriptor is dropped either way.
            }
            descriptor = null;
        }
        // Clearing the flag lets the next use try to open the file again.
        openFailed = false;
    }

    private boolean open() {
        if (renderer != null) {
            return true;
        }
        if (openFailed || file == null || !file.exists()) {
            return false;
        }
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // If this constructor throws, the descriptor opened above is closed in the catch
            // block.
            renderer = new PdfRenderer(descriptor);
            return true;
        } catch (IOException | RuntimeException e) {
            openFailed = true;
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                    // The file could not be opened; nothing more to release.
                }
                descriptor = null;
            }
            return false;
        }
    }
}
