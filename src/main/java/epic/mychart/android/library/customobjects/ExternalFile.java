package epic.mychart.android.library.customobjects;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import epic.mychart.android.library.utilities.IOUtils;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UriUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExternalFile implements Parcelable {
    private File file;
    private Uri fileUri;
    private Uri contentUri;

    /**
     * The read order must match writeToParcel: the file first, then the file Uri, then the content
     * Uri.
     */
    protected ExternalFile(Parcel in) {
        file = (File)in.readSerializable();
        fileUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        contentUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(file);
        dest.writeParcelable(fileUri, flags);
        dest.writeParcelable(contentUri, flags);
    }

    public enum StorageType {
        PERMANENT
                {
                    @Override
                    String getChildPath() {
                        return "mychartperm";
                    }
                },
        TEMPORARY
                {
                    @Override
                    String getChildPath() {
                        return "mycharttemp";
                    }
                };

        abstract String getChildPath();
    }

    public static File getStorageDir(Context context, StorageType type) {
        // This lives under the app's external files directory, with a fixed subfolder for each
        // storage type.
        File storageDir = new File(context.getExternalFilesDir(null), type.getChildPath());
        // Build directory if no directory exists.
        storageDir.mkdir();
        return storageDir;
    }

    /**
     * Create a new ExternalFile from a Uri
     * @param context   Current "Context"; for accessing Contexts.
     * @param type      Storage location of file.
     * @param sourceUri Location to be copied.
     * @return null if the ExternalFile could not be created; otherwise returns the External File.
     */
    public static ExternalFile createFromUri(Context context, StorageType type, Uri sourceUri){
        ExternalFile createdFile = null;
        ContentResolver resolver = context.getContentResolver();
        AssetFileDescriptor afd = null;
        InputStream input = null;
        OutputStream output = null;

        String fileExt = UriUtil.getFileExtension(context, sourceUri);
        // The empty target file is created before any reading starts; when a later step fails and
        // null is returned, that empty file stays on disk.
        createdFile = new ExternalFile(context, type, fileExt);
        if(!createdFile.exists()){
            return null;
        }

        // Get an input stream from the URI.
        try{
            afd = resolver.openAssetFileDescriptor(sourceUri, "r");
        }
        catch(IOException ex){
            return null;
        }
        if(afd == null){
            return null;
        }

        // Create the output stream.
        try{
            input = afd.createInputStream();
            output = new FileOutputStream(createdFile.getFile());

            // Check the file extension.
            boolean isJpeg = fileExt.equalsIgnoreCase("jpeg") || fileExt.equalsIgnoreCase("jpg");
            boolean isPng = fileExt.equalsIgnoreCase("png");

            // Attempt to compress and write image.
            boolean writeSuccess = false;
            if(isJpeg || isPng)
            {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if(bitmap != null)
                {
                    // JPEG and PNG images are decoded and re-encoded at quality 50, so the stored
                    // copy may differ from the source. PNG is lossless, so the quality value has
                    // no effect on it.
                    writeSuccess = bitmap.compress((isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG), 50, output);
                }
            }
            // Otherwise, attempt to write as uncompressed.
            if(!writeSuccess)
            {
                byte[] buffer = new byte[8192];
                int readCount;
                while((readCount = input.read(buffer)) > 0) {
                    output.write(buffer, 0, readCount);
                }
            }
        }
        catch(IOException ex){
            return null;
        }
        finally{
            // Streams are closed in reverse order of opening; closeQuietly keeps one failed close
            // from stopping the rest.
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(afd);
        }

        return createdFile;
    }

    public ExternalFile(Context context, StorageType type, String fileExtension) {
        String extension = "";
        if (!TextHelper.isNullOrEmpty(fileExtension)) {
            extension = "." + TextHelper.toLowerCase(fileExtension.trim());
        }

        // Saving to the application's external files directory doesn't
        // require runtime permissions.
        // File name is the timestamp and the given extension.
        File createdFile = new File(getStorageDir(context, type), System.currentTimeMillis() + extension);
        try {
            // The result of createNewFile is ignored; only an IOException leaves file null and
            // makes exists() false.
            createdFile.createNewFile();
            this.file = createdFile;
        } catch (IOException e) {
            file = null;
        }
    }

    public boolean exists() {
        return file != null;
    }

    public File getFile() {
        return file;
    }

    /**
     * This method is for internal use only. To get the Uri for a file, you should almost
     * certainly use getContentUri.
     * @return If the file exists, the file Uri. Otherwise null.
     */
    Uri getFileUri() {
        if (file == null) {
            return null;
        }
        if (fileUri == null) {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    /**
     * Get content Uri that can use used via an Intent.
     * @param context Used for getting the package name.
     * @return If the file exists, the content Uri for the file. Otherwise null.
     */
    public Uri getContentUri(Context context) {
        if (file == null) {
            return null;
        }
        // Before API 24 the raw file Uri is returned and no FileProvider is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return getFileUri();
        }
        if (contentUri == null) {
            // The authority is the package name plus ".fileprovider"; it must match the provider
            // declared in the manifest.
            contentUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
        }
        return contentUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExternalFile> CREATOR = new Creator<ExternalFile>() {
        @Override
        public ExternalFile createFromParcel(Parcel in) {
            return new ExternalFile(in);
        }

        @Override
        public ExternalFile[] newArray(int size) {
            return new ExternalFile[size];
        }
    };
}
