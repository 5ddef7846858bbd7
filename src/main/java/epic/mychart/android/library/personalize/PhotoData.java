/*
 * Wraps a bitmap together with its JPEG bytes for serialization. The constructor compresses the
 * bitmap at quality 50 and stores each byte as an int from 0 to 255, while the bitmap itself is
 * transient.
 */
package epic.mychart.android.library.personalize;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.IOUtils;

import java.io.ByteArrayOutputStream;

class PhotoData {
    @SerializedName("FileType")
    private String fileType;
    @SerializedName("Data")
    private int[] data;

    transient private Bitmap bitmap;

    PhotoData(Bitmap bmp) {
        this.bitmap = bmp;

        fileType = "JPG";

        if(bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byte[] bytearray = stream.toByteArray();
            IOUtils.closeQuietly(stream);

            data = new int[bytearray.length];
            for (int i = 0; i < bytearray.length; i++) {
                // Masking with 255 undoes Java's signed bytes; for example, byte -1 becomes 255.
                data[i] = bytearray[i] & 255;
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
