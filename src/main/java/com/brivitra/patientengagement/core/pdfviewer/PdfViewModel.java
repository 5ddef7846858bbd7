/*
 * Turns a PDF source Uri into a local File and publishes it through LiveData for the fragment to
 * observe. File Uris are published as they are, http and https Uris are downloaded on an AsyncTask
 * into the cache directory through writeStreamToTempFile, and other schemes publish null. lastUri
 * keeps a repeated Uri from redoing work, and downloadTask marks the one download whose result may
 * still be published. The published file is deleted when the view model is cleared.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PdfViewModel extends ViewModel
{
    private PdfDownload downloadTask;
    private MutableLiveData<File> fileLiveData = new MutableLiveData<>();
    private Uri lastUri;

    @Override
    protected void onCleared()
    {
        super.onCleared();
        // Removes the published file, whether it was a temp download or the source file of a file
        // Uri.
        deleteCachedFile();
    }

    void setPdfSource(Uri uri, Context context)
    {
        // Handles a file deleted since it was published, for example by delete-after-display. With
        // no download pending, clearing lastUri makes the same Uri pass the equality check below
        // and load again.
        if (this.fileLiveData.getValue() != null && !this.fileLiveData.getValue().exists() && downloadTask == null)
        {
            //If fragment is stopped, the pdf file may be deleted before return and fragment should recognize this.
            this.fileLiveData.postValue((File) null);
            this.lastUri = null;
        }
        if (uri == null)
        {
            lastUri = null;
            downloadTask = null;
            if (fileLiveData.getValue() != null)
                fileLiveData.postValue((File) null);
            return;
        }
        // A Uri equal to the last one does nothing, leaving the current value or running download
        // in place.
        if (!uri.equals(lastUri))
        {
            lastUri = uri;
            // Clearing the task before any new one starts means an older download still running
            // fails the identity check in onDownloadComplete, so its result is dropped.
            downloadTask = null;
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null)
            {
                File cachedFile = new File(uri.getPath());
                fileLiveData.postValue(cachedFile);
            }
            else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
            {
                startDownload(uri, context);
            }
            else
            {
                //Not supported
                fileLiveData.postValue((File) null);
            }
        }
    }

    MutableLiveData<File> getFileLiveData()
    {
        return this.fileLiveData;
    }

    void deleteCachedFile()
    {
        File file = this.fileLiveData.getValue();
        if (file != null && file.exists())
        {
            file.delete();
        }
    }

    private static class PdfDownload extends AsyncTask<URL, Void, File>
    {
        private File cacheDir;
        private PdfViewModel owner;

        PdfDownload(PdfViewModel model, File cacheDir)
        {
            this.cacheDir = cacheDir;
            this.owner = model;
        }

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         *
         * @param sources The pdf source.
         */
        @Override
        protected File doInBackground(URL... sources)
        {
            // Only the first URL is used, and with none there is nothing to fetch, so null is
            // published.
            if (sources.length == 0) return null;
            URL sourceUrl = sources[0];
            Uri cachedUri = null;
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) sourceUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                // Any IOException leaves cachedUri null, so the observer receives null and reports
                // an invalid file.
                cachedUri = writeStreamToTempFile(connection.getInputStream(), this.cacheDir);
            }
            catch (IOException e)
            {
                // do nothing and the request will be discarded
            }
            finally
            {
                if (connection != null)
                {
                    try
                    {
                        // The stream is closed before disconnecting; if connecting had failed,
                        // getInputStream may throw again, which is caught here.
                        connection.getInputStream().close();
                    }
                    catch (IOException ex)
                    {
                        // ignore failure to close the stream
                    }
                    connection.disconnect();
                }
            }

            if (cachedUri != null && cachedUri.getPath() != null)
                return new File(cachedUri.getPath());
            return null;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         *
         * @param file The cached file.
         */
        @Override
        protected void onPostExecute(File file)
        {
            onDownloadComplete(file);
        }

        protected void onDownloadComplete(File file)
        {
            // Only the download still stored in the owner may publish; a result from a download
            // replaced by a newer Uri is discarded.
            if (owner != null && owner.downloadTask == this)
            {
                owner.downloadTask = null;
                owner.getFileLiveData().postValue(file);
            }
        }
    }

    /**
     * Copies the stream into a new cache file named with a PDF_ prefix and the default temp
     * suffix, returning its file Uri, or null on any exception. The input stream is not closed
     * here, so callers must close it.
     */
    static Uri writeStreamToTempFile(InputStream fileStream, File cacheDir)
    {
        BufferedOutputStream outputStream = null;
        try
        {
            // The buffer holds 2048 * 8 = 16384 bytes per read.
            byte buffer[] = new byte[2048 * 8];
            File file = File.createTempFile("PDF_", null, cacheDir);
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int n;
            while ((n = fileStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, n);
            }
            outputStream.flush();
            return Uri.fromFile(file);
        }
        catch (Exception e)
        {
            // do nothing if the file fails to write
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException ignored)
                {
                    // ignore failure to close the stream
                }
            }
        }
        return null;
    }

    private void startDownload(Uri uri, Context context)
    {
        // The task is stored before execute so the identity check in onDownloadComplete matches
        // this download.
        this.downloadTask = new PdfDownload(this, context.getCacheDir());
        try
        {
            URL sourceUrl = new URL(uri.toString());
            this.downloadTask.execute(sourceUrl);
        }
        catch (MalformedURLException ex)
        {
            // A Uri that is not a valid URL never starts a download, so null is posted straight
            // away, just like a failed download.
            fileLiveData.postValue((File) null); // notify fileLiveData that no work will be done
            downloadTask = null;
        }
    }

}
