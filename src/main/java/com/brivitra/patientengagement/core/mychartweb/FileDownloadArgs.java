/*
 * Carries the details of one web download (URI, user agent, content disposition, MIME type and
 * length) and turns them into a DownloadManager request. The class is Parcelable so it can sit in
 * a Bundle, as ExternalJumpDialogFragment does with its arguments and saved state. writeToParcel
 * and the private Parcel constructor must handle the fields in the same order, or the fields are
 * read back shifted.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.OrganizationContext;

public class FileDownloadArgs implements Parcelable {

    private Uri uri;
    private String userAgent;
    private String contentDisposition;
    private String mimeType;
    private long contentLength;

    public FileDownloadArgs(Uri uri, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.uri = uri;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }

    /**
     * Builds a request that the caller still has to enqueue with DownloadManager; it carries the
     * WebView session cookies and user agent so the download is made as the same browser session.
     */
    public DownloadManager.Request createDownloadRequest(Context context, OrganizationContext orgContext) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Looks up the cookies the WebView CookieManager holds for this exact URL string and
        // forwards them in a "cookie" header.
        String cookie = CookieManager.getInstance().getCookie(uri.toString());
        request.addRequestHeader("cookie", cookie);
        request.addRequestHeader("User-Agent", userAgent);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The description naming the organization is added only when both the context and its
        // organization are present; otherwise the notification has no description.
        if(orgContext != null && orgContext.getOrganization() != null) {
            request.setDescription(context.getString(R.string.wp_core_mychartweb_download_description, orgContext.getOrganization().getDisplayName()));
        }
        // The title is a file name guessed from the URL, Content-Disposition and MIME type; for
        // example, a Content-Disposition of "attachment; filename=report.pdf" gives "report.pdf".
        request.setTitle(URLUtil.guessFileName(uri.toString(), contentDisposition, mimeType));
        request.setMimeType(mimeType);
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here (uri, userAgent, contentDisposition, mimeType, contentLength) must
        // match the read order in the Parcel constructor below.
        parcel.writeParcelable(uri, i);
        parcel.writeString(userAgent);
        parcel.writeString(contentDisposition);
        parcel.writeString(mimeType);
        parcel.writeLong(contentLength);
    }

    /**
     * Parcelable requires this public static CREATOR so Bundle.getParcelable can rebuild the
     * object.
     */
    public static final Parcelable.Creator<FileDownloadArgs> CREATOR
            = new Parcelable.Creator<FileDownloadArgs>() {

        public FileDownloadArgs createFromParcel(Parcel in) {
            return new FileDownloadArgs(in);
        }

        public FileDownloadArgs[] newArray(int size) {
            return new FileDownloadArgs[size];
        }
    };

    private FileDownloadArgs(Parcel in) {
        // Uri's class loader is passed so the nested Parcelable Uri can be unmarshalled.
        uri = in.readParcelable(Uri.class.getClassLoader());
        userAgent = in.readString();
        contentDisposition = in.readString();
        mimeType = in.readString();
        contentLength = in.readLong();
    }

}
