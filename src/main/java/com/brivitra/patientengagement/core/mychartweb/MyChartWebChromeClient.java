/*
 * Adjusts browser-chrome behaviour for a WebView hosted in MyChartWebViewFragment. Window-close
 * requests and titles that look like HTTP errors go to the fragment's manager. Full-screen custom
 * views, such as video, are added to and removed from the activity window. Page leave prompts are
 * confirmed automatically. File selection is a three-step exchange: onShowFileChooser stores the
 * WebView's callback and accepted types and asks FileUtil to show a chooser. createChooserIntent
 * then builds the intent for the chosen type. Finally onChooserResult or cancelFileChooser answers
 * the stored callback and clears it, so that it is used only once.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.util.Set;

/**
 * Chrome client for MyChart Android WebView
 */

class MyChartWebChromeClient extends WebChromeClient {

    /**
     * These are the full-screen view currently attached to the window and the WebView's callback
     * for its dismissal; both are null while no custom view is shown.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    private MyChartWebViewFragment fragment;

    /**
     * State kept between onShowFileChooser and the chooser result; cameraImageUri is the URI
     * handed to the capture intent, and it is read back for ImageTaker results instead of the
     * returned intent.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private String[] acceptTypes;
    private Uri cameraImageUri;

    MyChartWebChromeClient(MyChartWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCloseWindow(WebView webView) {
        super.onCloseWindow(webView);
        // The page asked to close its window, so the whole fragment is closed through its manager.
        fragment.manager.closeFragment(fragment);
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        // Matches a 4xx or 5xx status code in the title that is not part of a larger number
        if(title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable")) {
            fragment.manager.showServerError(fragment);
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Creates a new 50 by 50 bitmap on every call to serve as the poster shown before a video
        // plays.
        return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The previous custom view is detached first, so two full-screen views are never stacked
        // in the window.
        if (customView != null) {
            ((ViewGroup) customView.getParent())
                    .removeView(customView);
        }

        // With no activity there is no window to attach to, so the new view and callback are not
        // stored.
        if (fragment.getActivity() == null) { return; }

        customViewCallback = callback;
        customView = view;

        // Set fullscreen
        Activity activity = fragment.getActivity();
        // The fullscreen flag hides the status bar, and the view is layered over the existing
        // content, filling the window and centred.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addContentView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void onHideCustomView() {
        // Nothing is shown, or there is no window to restore.
        if (customView == null || fragment.getActivity() == null) { return; }

        // Unset fullscreen
        fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ((ViewGroup) customView.getParent())
                .removeView(customView);
        customView = null;
        if (customViewCallback != null) {
            // Tells the WebView the view is gone, then clears the callback so that it is not
            // notified twice.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning false tells the WebView this client will not answer filePathCallback.
        if (fragment.getContext() == null || fragment.getFragmentManager() == null) { return false; }

        this.filePathCallback = filePathCallback;
        acceptTypes = fileChooserParams.getAcceptTypes();
        // Without accept types no chooser is shown, so the stored callback is dropped before
        // returning false.
        if (acceptTypes == null) {
            this.filePathCallback = null;
            return false;
        }

        // The accepted MIME types become the set of chooser types offered. Returning true commits
        // this client to answering filePathCallback later, through onChooserResult or
        // cancelFileChooser.
        Set<FileChooserType> types = FileUtil.getChooserTypes(acceptTypes);
        FileUtil.showChooser(fragment, types);

        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult result) {
        // Confirming means the page's leave-page prompt is never shown and navigation goes ahead
        // without asking.
        result.confirm();
        return true;
    }

    /**
     * Returns null when there is no context, when the type is not listed, or when no camera URI
     * could be created. In that last case the pending WebView request is also answered as
     * cancelled.
     */
    Intent createChooserIntent(FileChooserType type) {
        Context context = fragment.getContext();
        if (context == null) { return null; }

        switch (type) {
            case ImageTaker:
                Uri uri = FileUtil.createImageUri(context);
                // The URI is stored even when it is null, so a later ImageTaker result would
                // deliver an empty array.
                cameraImageUri = uri;
                if (uri != null) {
                    return FileUtil.createImageCaptureIntent(context, uri);
                } else {
                    cancelFileChooser();
                    return null;
                }
            case ImageChooser:
                // The page's accept types are passed on, so the picker can filter by them.
                return FileUtil.createImagePickerIntent(acceptTypes);
            case VideoTaker:
                return FileUtil.createVideoCaptureIntent();
            case VideoChooser:
                return FileUtil.createVideoPickerIntent(acceptTypes);
            case FileChooser:
                return FileUtil.createFilePickerIntent();
            default:
                return null;
        }
    }

    void onChooserResult(FileChooserType type, Intent intent) {
        // No request is pending, for example because it was already answered or cancelled, so the
        // user only sees an error toast.
        if (filePathCallback == null) {
            Toast.makeText(fragment.getContext(), R.string.wp_core_filechooser_attachmenterror, Toast.LENGTH_SHORT).show();
            return;
        }

        Uri result = null;
        // Camera results come from the stored URI and ignore the intent; every other type uses the
        // data URI of the returned intent.
        if (type == FileChooserType.ImageTaker) {
            result = cameraImageUri;
        } else if (intent != null) {
            result = intent.getData();
        }

        if (result != null) {
            filePathCallback.onReceiveValue(new Uri[]{result});
        } else {
            // An empty array tells the page that nothing was selected.
            filePathCallback.onReceiveValue(new Uri[]{});
        }
        // Clearing the state here prevents a second delivery to the same callback.
        filePathCallback = null;
        acceptTypes = null;
    }

    void cancelFileChooser() {
        if (filePathCallback != null) {
            // An empty array completes the page's file input as cancelled.
            filePathCallback.onReceiveValue(new Uri[]{});
            filePathCallback = null;
        }
        acceptTypes = null;
    }
}
