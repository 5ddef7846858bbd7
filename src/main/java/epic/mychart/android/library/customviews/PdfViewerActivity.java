package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.IOUtils;

/**
 * Shows a PDF document.
 */
public class PdfViewerActivity extends AttachmentViewerActivity
{
    private static final String TAG_PDF = ".customviews.PdfViewerActivity#TAG_PDF";

    /**
     * Creates an intent that shows the PDF; its data is written to a temporary file first.
     *
     * @param data       The PDF document.
     * @param title      The screen title.
     * @param allowSave  Whether the user may save the document.
     * @param allowShare Whether the user may share the document with another app.
     * @param dcsId      The id of the document, recorded when it is saved.
     * @return The intent, or null when the document could not be written.
     */
    public static Intent createIntent(Context context, byte[] data, String title, boolean allowSave, boolean allowShare, String dcsId)
    {
        // Declared outside the try so finally can close it. It stays null if the file cannot be
        // created.
        FileOutputStream output = null;
        try
        {
            File file = createTempPdfFile();
            output = new FileOutputStream(file);
            output.write(data);
            // Flushed before the intent is handed out, so the viewer reads the whole document.
            output.flush();
            Intent intent = new Intent(context, PdfViewerActivity.class);
            intent.putExtra(EXTRA_PATH, file.getPath());
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_ALLOW_SAVE, allowSave);
            intent.putExtra(EXTRA_ALLOW_SHARE, allowShare);
            intent.putExtra(EXTRA_DCS_ID, dcsId);
            return intent;
        }
        catch (IOException e)
        {
            // Callers must handle a null intent.
            return null;
        }
        finally
        {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * @return A new, empty file for a PDF among the app's temporary files, which the app may share.
     */
    public static File createTempPdfFile() throws IOException
    {
        File directory = ExternalFile.getStorageDir(MyChartManager.applicationContext, ExternalFile.StorageType.TEMPORARY);
        // createTempFile gives each document a unique name, so documents shown one after another
        // don't overwrite each other.
        return File.createTempFile("document", ".pdf", directory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container gets a fixed id so the fragment can be added to it, and placed in it again
        // when the activity is recreated.
        container.setId(R.id.wp_attachment_viewer_container);
        setContentView(container);
        // Without PDF support, the screen closes before any fragment is added.
        if (!PdfViewerFragment.hasPDFSupport())
        {
            Toast.makeText(this, R.string.wp_deeplink_notsupported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // After recreation the fragment manager restores the fragment itself. Adding it again
        // would stack a second viewer.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wp_attachment_viewer_container, PdfViewerFragment.newInstance(Uri.fromFile(new File(getPath()))), TAG_PDF)
                    .commit();
        }
    }
}
