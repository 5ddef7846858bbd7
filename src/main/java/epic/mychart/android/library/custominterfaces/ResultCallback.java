/*
 * Callback for downloading an ExternalAttachment: success and update receive the attachment, while
 * failure receives an IOException.
 */
package epic.mychart.android.library.custominterfaces;

import java.io.IOException;

import epic.mychart.android.library.customobjects.ExternalAttachment;

/**
 * Communicate the results of downloading an ExternalAttachment.
 */
public interface ResultCallback {
    void onSuccess(ExternalAttachment externalAttachment);
    void onFailure(IOException e);
    void onUpdate(ExternalAttachment externalAttachment);
}
