/*
 * Base of the attachment screens: the file path, title, save and share switches and document id
 * all come from intent extras, which the subclasses' createIntent methods fill and this class
 * reads back. onCreate applies the title and the Up arrow. The options menu holds only the items
 * whose extras are true, and picking one leads to saveFile or shareFile. Both build a File from
 * getPath() each time they run.
 */
package epic.mychart.android.library.customviews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Base of the screens that show an attachment file: they offer to save it to the downloads
 * folder and to share it with another app, when the intent allows.
 */
abstract class AttachmentViewerActivity extends AppCompatActivity
{
    /**
     * Keys of the extras that configure the screen; a subclass's createIntent writes them and this
     * class reads them.
     */
    static final String EXTRA_PATH = ".customviews.AttachmentViewerActivity#EXTRA_PATH";
    static final String EXTRA_TITLE = ".customviews.AttachmentViewerActivity#EXTRA_TITLE";
    static final String EXTRA_ALLOW_SAVE = ".customviews.AttachmentViewerActivity#EXTRA_ALLOW_SAVE";
    static final String EXTRA_ALLOW_SHARE = ".customviews.AttachmentViewerActivity#EXTRA_ALLOW_SHARE";
    static final String EXTRA_DCS_ID = ".customviews.AttachmentViewerActivity#EXTRA_DCS_ID";

    /**
     * Ids of the save and share menu items, matched again in onOptionsItemSelected.
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_SHARE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing or empty title keeps the activity's default title.
        if (!TextHelper.isNullOrEmpty(title))
        {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        // The theme may supply no support action bar, so the Up arrow is enabled only when one
        // exists.
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * @return The file shown.
     */
    protected String getPath()
    {
        return getIntent().getStringExtra(EXTRA_PATH);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Missing extras default to false, so an intent without them shows neither item.
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_SAVE, false))
        {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.wp_attachment_viewer_save);
        }
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_SHARE, false))
        {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.wp_attachment_viewer_share);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (item.getItemId() == MENU_SAVE)
        {
            saveFile();
            return true;
        }
        else if (item.getItemId() == MENU_SHARE)
        {
            shareFile();
            return true;
        }
        // Any other item is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void saveFile()
    {
        File file = new File(getPath());
        String name = file.getName();
        // For "report.final.pdf", dot is 12, giving base "report.final" and extension "pdf". The
        // test is dot > 0, so ".hidden" and "notes" keep their whole name with an empty extension.
        int dot = name.lastIndexOf('.');
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot + 1) : "";
        ActivityUtil.downloadFile(this, baseName, extension, file.getPath(), new ActivityUtil.DownloadCallback()
        {
            @Override
            public void onSuccess()
            {
                // The id extra is recorded before the toast; getStringExtra yields null if it was
                // never set.
                CurrencyFormatter.recordDownload(getIntent().getStringExtra(EXTRA_DCS_ID));
                Toast.makeText(AttachmentViewerActivity.this, R.string.wp_webview_downloading_toast, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure()
            {
                Toast.makeText(AttachmentViewerActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void shareFile()
    {
        File file = new File(getPath());
        try
        {
            // The authority is the package name plus ".fileprovider". A file outside the
            // provider's paths throws IllegalArgumentException, which the catch below handles.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType == null ? "*/*" : mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant, the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser is titled with the screen's own title.
            startActivity(Intent.createChooser(intent, getTitle()));
        }
        catch (IllegalArgumentException e)
        {
            // The file lies outside the folders the app may share.
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }
}
