/*
 * Shows a local PDF in a PdfView, reports load results and errors to a listening parent fragment
 * or host, and briefly shows a fading page counter. newInstance stores the file URI in the
 * arguments, onCreate turns it into a PdfFile and restores the saved page, and onViewCreated finds
 * the views and calls setupPdfView. That step checks the API level and the file, then registers
 * this fragment for page and load callbacks. onLoaded jumps back to the remembered page, and
 * atPage records each new page and updates the label.
 */
package com.brivitra.patientengagement.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfPageChangeListener;
import com.brivitra.patientengagement.pdfviewer.pdf.PdfFile;
import com.brivitra.patientengagement.pdfviewer.view.PdfView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * This is a PDF viewer component, allowing the embedding of documents.
 */
public class PdfViewerFragment extends Fragment implements IOnPdfLoadListener, IOnPdfPageChangeListener {

    /**
     * These keys name the file URI in the fragment arguments and the current page in the saved
     * instance state.
     */
    private final static String KEY_PDF_FILE = "com.brivitra.patientengagement.pdfviewer.PdfViewerFragment#KEY_PDF_FILE",
                                KEY_PDF_PAGE_NUMBER = "com.brivitra.patientengagement.pdfviewer.PdfViewerFragment#KEY_PDF_PAGE_NUMBER";

    private PdfFile pdfFile;
    private TextView pageNumberView;
    private PdfView pdfView;

    /**
     * Zero-based page index; it survives recreation through onSaveInstanceState and is reapplied
     * in onLoaded.
     */
    private int currentPage;

    @Nullable
    private IOnPdfLoadListener loadListener;
    private AlphaAnimation fadeAnimation;

    /**
     * Creates an instance of the fragment given a PDF file.
     */
    public static PdfViewerFragment newInstance(Uri pdfFileUri) {
        PdfViewerFragment fragment = new PdfViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PDF_FILE, pdfFileUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent fragment takes precedence over the host context; if neither implements the
        // interface, loadListener stays null and errors are shown only as a Snackbar.
        if (getParentFragment() instanceof IOnPdfLoadListener) {
            this.loadListener = (IOnPdfLoadListener)getParentFragment();
        } else if (context instanceof IOnPdfLoadListener) {
            this.loadListener = (IOnPdfLoadListener)context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            Uri pdfFileUri = args.getParcelable(KEY_PDF_FILE);
            // The URI path is treated as a file system path; if the file is missing, pdfFile stays
            // null and setupPdfView later does nothing, reporting no error.
            if (pdfFileUri != null && pdfFileUri.getPath() != null) {
                File pdfRef = new File(pdfFileUri.getPath());
                if (pdfRef.exists()) {
                    this.pdfFile = new PdfFile(pdfRef);
                }
            }
        }

        if (savedInstanceState != null) {
            // Falls back to the first page when no page was saved.
            currentPage = savedInstanceState.getInt(KEY_PDF_PAGE_NUMBER, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_pdf_viewer_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pdfView = view.findViewById(R.id.pdf_view);
        pageNumberView = view.findViewById(R.id.pdf_page_number);

        // Runs only after both views are found, because setupPdfView uses pdfView.
        setupPdfView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PDF_PAGE_NUMBER, currentPage);
    }

    /**
     * Load a given PDF File into the view
     * @param pdfFileUri The pdf file to view
     */
    public void reloadPdfFile(Uri pdfFileUri) {
        // Expects the view to exist already, since setupPdfView uses pdfView; if the file does not
        // exist, the previously loaded file stays in place.
        File pdfRef = new File(pdfFileUri.getPath());
        if (pdfRef.exists()) {
            this.pdfFile = new PdfFile(pdfRef);
            setupPdfView();
        }
    }

    private void setupPdfView() {
        // Below API 26 the view is hidden and the version error is reported, whatever the file is.
        if (!hasPDFSupport()) {
            // Hide view and provide error
            pdfView.setVisibility(View.GONE);
            onError(IOnPdfLoadListener.PdfErrorCode.VERSION_NOT_SUPPORTED);
        } else if (pdfFile != null) {
            if (pdfFile.isValid()) {
                // The listeners are set before the file, so callbacks caused by loading reach this
                // fragment.
                pdfView.setOnPdfPageChangeListener(this);
                pdfView.setOnPdfLoadListener(this);
                pdfView.setPdfFile(pdfFile);
            } else {
                onError(IOnPdfLoadListener.PdfErrorCode.INVALID_FILE);
            }
        }
    }

    /**
     * Checks if the device has API level 26+ to allow for PDF viewing.
     * @return true if can support PDF viewing, false otherwise.
     */
    public static boolean hasPDFSupport() {
        // VERSION_CODES.O is API level 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }


    @Override
    public void onLoaded() {
        // On configuration changes, the page view will reset.
        if (currentPage != 0) {
            // A remembered page of 0 is skipped here, since only later pages need an explicit
            // jump.
            pdfView.jumpToPage(currentPage);
        }
        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }

    @Override
    public void onError(IOnPdfLoadListener.PdfErrorCode errorCode) {
        // The Snackbar needs an attached view; without one, only the listener learns of the error.
        View view = getView();
        final int errorMessageKey;

        if (view != null) {
            if (errorCode == IOnPdfLoadListener.PdfErrorCode.VERSION_NOT_SUPPORTED) {
                errorMessageKey = R.string.wp_pdf_viewer_version_error;
            } else {
                errorMessageKey = R.string.wp_pdf_viewer_load_error;
            }
            // LENGTH_INDEFINITE keeps the message on screen until it is dismissed.
            Snackbar.make(view, errorMessageKey, Snackbar.LENGTH_INDEFINITE).show();
        }

        if (loadListener != null) {
            loadListener.onError(errorCode);
        }
    }

    /**
     * Refresh the view of the PDF
     */
    public void refreshView() {
        pdfView.refresh();
    }

    @Override
    public void atPage(int currentPage, int totalPages) {

        // Cancelling the running fade lets each page change restart the counter fully visible.
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }

        // page starts at 0
        this.currentPage = currentPage;

        // When detached, the page is still recorded but the label is left untouched.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Shown as one-based: page index 0 of 12 formats as "1" and "12".
        String totalPageText = context.getString(R.string.wp_pdf_viewer_page_number,
                String.valueOf(this.currentPage + 1), String.valueOf(totalPages));

        pageNumberView.setText(totalPageText);
        pageNumberView.setVisibility(View.VISIBLE);

        // Fades from opaque to transparent over 3000 ms; setFillAfter keeps the label transparent
        // after the fade, even though its visibility stays VISIBLE.
        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(TimeUnit.SECONDS.toMillis(3));
        fadeAnimation.setFillAfter(true);
        pageNumberView.startAnimation(fadeAnimation);
    }
}
