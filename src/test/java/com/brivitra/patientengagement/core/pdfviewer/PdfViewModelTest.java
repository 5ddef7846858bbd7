/*
 * Feeds PdfViewModel document Uris and watches the File values it posts. It checks where a linked
 * document is saved and that a repeated Uri is not fetched again. It also checks that a later
 * source wins over an earlier download still running, and that documents that cannot be had post
 * null. Downloads run off the main thread while values reach the observer through the main looper,
 * so the helpers alternate real sleeps with idling the Robolectric main looper.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PdfViewModelTest {

    /**
     * A small text PDF. The first test compares the saved file's bytes with it to show that the
     * download is stored unchanged.
     */
    private static final String LETTER = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";

    /** The values the screen is told of, in order. */
    private static List<File> watch(PdfViewModel model) {
        List<File> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner and records null posts as well as files.
        model.getFileLiveData().observeForever(seen::add);
        return seen;
    }

    /**
     * Runs up to 100 rounds, each a 20 ms real sleep that lets the download thread work, then 100
     * ms of looper time that lets posted values arrive. The exact count is asserted afterwards, so
     * an extra post fails too.
     */
    private static void idleUntil(List<File> seen, int count) throws InterruptedException {
        for (int i = 0; i < 100 && seen.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(count, seen.size());
    }

    @Test
    public void aLinkedDocumentIsDownloadedOnceAndDeletedWhenTheScreenIsGone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("docs/letter.pdf", "application/pdf", LETTER);
            Uri letter = Uri.parse(portal.getUrl() + "docs/letter.pdf");
            PdfViewModel model = new PdfViewModel();
            List<File> seen = watch(model);

            model.setPdfSource(letter, context);
            idleUntil(seen, 1);
            File file = seen.get(0);
            // The download is written into the app's cache directory.
            assertEquals(context.getCacheDir(), file.getParentFile());
            assertEquals(LETTER, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            model.setPdfSource(letter, context);
            shadowOf(Looper.getMainLooper()).idle();
            // A count of one shows that the repeated Uri started no second download.
            assertEquals("the same document is not fetched again", 1, portal.getRequests().size());

            // Called directly as the ViewModel's end-of-life hook. It deletes the cached download.
            model.onCleared();
            assertFalse(file.exists());
        }
    }

    @Test
    public void anEarlierDownloadDoesNotReplaceTheDocumentNowShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("docs/letter.pdf", "application/pdf", LETTER);
            File saved = new File(context.getCacheDir(), "saved.pdf");
            Files.write(saved.toPath(), LETTER.getBytes(StandardCharsets.UTF_8));
            PdfViewModel model = new PdfViewModel();
            List<File> seen = watch(model);

            model.setPdfSource(Uri.parse(portal.getUrl() + "docs/letter.pdf"), context);
            // Set before the first download can finish, so the network fetch and the local file
            // are pending together.
            model.setPdfSource(Uri.fromFile(saved), context);
            // Runs a fixed 25 rounds instead of stopping at the first value, so a late post from
            // the earlier download would still be caught.
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // The download did take place, but its result was never posted.
            assertEquals(1, portal.getRequests().size());
            assertEquals(Collections.singletonList(saved), seen);
        }
    }

    @Test
    public void documentsThatCannotBeHadAreReportedAsMissing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (PortalServer portal = PortalServer.start()) {
            PdfViewModel model = new PdfViewModel();
            List<File> seen = watch(model);
            // Nothing is published at this path, so the single request fails and null is posted.
            model.setPdfSource(Uri.parse(portal.getUrl() + "docs/missing.pdf"), context);
            idleUntil(seen, 1);
            assertNull(seen.get(0));
            assertTrue(portal.getRequests().size() == 1);

            // A content Uri that nothing in the test serves also ends in a null post.
            model.setPdfSource(Uri.parse("content://documents/letter.pdf"), context);
            idleUntil(seen, 2);
            assertNull(seen.get(1));
        }
    }
}
