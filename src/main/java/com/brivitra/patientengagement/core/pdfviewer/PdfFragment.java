/*
 * Shows a PDF by getting a local file from PdfViewModel and hosting a child PdfViewerFragment that
 * renders it. The factory methods put the source Uri, a title and a delete-after-display flag into
 * the arguments. onCreate hands the Uri to the view model, which posts a File, or null, to
 * LiveData that this fragment observes; onChanged then goes through handleFile to loadPdf, which
 * adds or reloads the child viewer. The viewer reports back through onLoaded and onError, which
 * hide the spinner, may delete the cached file, or offer a download or an external browser.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PdfFragment extends Fragment implements Observer<File>, IComponentFragment, IOnPdfLoadListener
{
    /**
     * Argument keys for the Bundle built in newInstanceFromUri; the last constant is the child
     * fragment tag used to find the viewer again after it has been added.
     */
    private static final String KEY_TITLE = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_TITLE";
    private static final String KEY_PDF_URI = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_PDF_URI";
    private static final String KEY_DELETE_AFTER_DISPLAY = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_DELETE_AFTER_DISPLAY";
    private static final String TAG_PDF_VIEWER = "com.brivitra.patientengagement.core.pdf.PdfFragment#TAG_PDF_VIEWER";
    private View loadingView;
    /**
     * Set only by loadPdf, so it is non-null once a file has been handed to the viewer; the
     * version-not-supported download path needs it.
     */
    private Uri pdfUri;
    /**
     * String form of the original source Uri from the arguments, shown in the invalid-file dialog
     * and opened in the browser.
     */
    private String pdfUriString;

    @Override
    public void onChanged(@Nullable File pdfFile)
    {
        // LiveData delivers each posted value here, including null, which handleFile turns into an
        // INVALID_FILE error.
        handleFile(pdfFile);
    }

    public PdfFragment()
    {
        // required empty constructor
    }

    public static PdfFragment newInstanceFromUri(Uri uri, String title, boolean deleteAfterDisplay)
    {
        PdfFragment fragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PDF_URI, uri);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_DELETE_AFTER_DISPLAY, deleteAfterDisplay);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the bytes into a temp file in the app cache directory, so the fragment only ever
     * deals with a file Uri; if writing fails the Uri is null, and setPdfSource then posts null.
     */
    public static PdfFragment newInstanceFromBytes(Context context, byte[] bytes, String title, boolean deleteAfterDisplay)
    {
        InputStream inputStream = new ByteArrayInputStream(bytes);
        Uri fileUri = PdfViewModel.writeStreamToTempFile(new ByteArrayInputStream(bytes), context.getCacheDir());
        try
        {
            inputStream.close();
        }
        catch (IOException ignored)
        {
            // nothing to worry about; can continue with app execution
        }
        return newInstanceFromUri(fileUri, title, deleteAfterDisplay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Observing with the fragment as lifecycle owner means values arrive only while it is at
        // least started, and the subscription ends when it is destroyed.
        getViewModel().getFileLiveData().observe(this, this); //Subscribe to viewModel for cached file download request
        Bundle args = getArguments();
        if (args != null)
        {
            // set the fileSource for the model
            Uri fileUri = args.getParcelable(KEY_PDF_URI);
            // The view model skips a Uri equal to the last one it handled, so recreating the
            // fragment with the same arguments reuses the existing file or in-flight download.
            getViewModel().setPdfSource(fileUri, getContext());
            pdfUriString = fileUri.toString();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.wp_pdf_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.wp_pdf_display_loading);
        if (getArguments() != null && getComponentHost() != null)
        {
            String title = getArguments().getString(KEY_TITLE);
            if (!StringUtils.isNullOrEmpty(title))
            {
                getComponentHost().setComponentTitle(title);
            }
        }
        // A file may already be in LiveData, for example after a configuration change, and loadPdf
        // ignores calls made before the view exists, so the current value is checked again here.
        File file = getViewModel().getFileLiveData().getValue();
        if (file != null && file.exists())
        {
            loadPdf(Uri.fromFile(file));
        }
        else if (loadingView != null)
        {
            // Without a file, the spinner stays visible until onChanged delivers a result.
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void handleFile(@Nullable File pdfFile)
    {
        if (pdfFile == null)
        {
            // A null file means the view model could not produce one: an unsupported scheme, a
            // malformed URL or a failed download or write.
            onError(PdfErrorCode.INVALID_FILE);
        }
        else
        {
            Uri file = Uri.fromFile(pdfFile);
            if (file != null)
            {
                loadPdf(file);
            }
        }
    }

    @Override
    public void onLoaded()
    {
        // The viewer can call back after this fragment is detached, so UI and argument work only
        // runs while it is added.
        if (isAdded())
        {
            if (loadingView != null)
            {
                loadingView.setVisibility(View.GONE);
            }
            if (getArguments() != null && getArguments().getBoolean(KEY_DELETE_AFTER_DISPLAY))
            {
                // Deletes whatever file the view model holds, even one that came straight from a
                // file Uri. A later setPdfSource with no download running notices the missing file
                // and clears its state.
                getViewModel().deleteCachedFile();
            }
        }
    }

    @Override
    public void onError(PdfErrorCode code)
    {
        if (isAdded() && loadingView != null)
        {
            loadingView.setVisibility(View.GONE);
        }
        // Only this code and INVALID_FILE open a dialog; any other code just hides the spinner.
        if (code == PdfErrorCode.VERSION_NOT_SUPPORTED)
        {
            //Ask to download on external pdf viewer
            if (pdfUri != null)
            {
                // Offers to download the PDF for another viewer; the positive button goes to
                // onDownloadConfirmed, and the negative button does nothing beyond closing the
                // dialog.
                AlertUtil.AlertDialogFragment alertDialog = AlertUtil.createAlert(ContextProvider.getInstance().getOrganizationContext(),
                        getString(R.string.wp_pdf_download_title),
                        getString(R.string.wp_pdf_download_message, ContextProvider.getInstance().getOrganizationContext().getOrganization().getDisplayName()));
                alertDialog.setPositiveButton(getString(R.string.wp_pdf_yes_download), this::onDownloadConfirmed);
                alertDialog.setNegativeButton(getString(R.string.wp_generic_cancel), PdfFragment::ignoreDialogClick);
                alertDialog.show(getFragmentManager(), null);
            }
        }
        else if (code == PdfErrorCode.INVALID_FILE && pdfUriString != null)
        {
            Context context = getContext();
            if (context == null) return;

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.wp_pdf_download_error))
                    .setMessage(context.getString(R.string.wp_core_mychartweb_opennewapp, pdfUriString))
                    .setPositiveButton(context.getString(R.string.wp_core_mychartweb_opennewapp_yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Every exit from this dialog finishes the host activity: yes after
                            // opening the browser, no directly, and dismissal through its
                            // listener.
                            WebUtil.launchBrowser(PdfFragment.this.getActivity(), pdfUriString);
                            if (PdfFragment.this.getActivity() != null)
                            {
                                PdfFragment.this.getActivity().finish();
                            }
                        }
                    }).setNegativeButton(context.getString(R.string.wp_core_mychartweb_opennewapp_no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (PdfFragment.this.getActivity() != null)
                    {
                        PdfFragment.this.getActivity().finish();
                    }
                }
            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            if (PdfFragment.this.getActivity() != null)
                            {
                                PdfFragment.this.getActivity().finish();
                            }
                        }
                    });
            alert.create().show();
        }
    }

    private void onDownloadConfirmed(DialogInterface dialog, int which)
    {
        // Request code 100 is the value onRequestPermissionsResult matches, so the download
        // resumes there once the user grants access.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
        else
        {
            DeviceUtil.downloadFile(getContext(), pdfUri);
        }
    }

    @Override
    public boolean handleBackPressed()
    {
        // Not handled.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first permission and result are checked, since the request above asks for
        // exactly one.
        if (requestCode == 100 && permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                DeviceUtil.downloadFile(getContext(), pdfUri);
            }
            else
            {
                Toast toast = ToastUtil.makeText(getContext(), R.string.wp_pdf_no_permission, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    public void reload()
    {
        PdfViewerFragment fragment = getPdfViewerFragment();
        if (fragment != null)
        {
            // Asks an existing child viewer to redraw; before the viewer is added there is nothing
            // to reload.
            fragment.refreshView();
        }
    }

    private static void ignoreDialogClick(DialogInterface dialog, int i)
    {
        // no action needed
    }

    /**
     * Attempts to display PDF file in the given Uri.
     *
     * @param uri Actual pdf file to retrieve.
     */
    private void loadPdf(Uri uri)
    {
        // Adding a child fragment needs the container view; a file that arrives earlier is picked
        // up again in onViewCreated.
        if (getView() == null)
        {
            // Do nothing as PdfFragment isn't ready to display PDF
            return;
        }
        pdfUri = uri;
        PdfViewerFragment fragment = getPdfViewerFragment();
        // The tag lookup makes sure only one viewer child exists; later files reuse it through
        // reloadPdfFile instead of stacking another.
        if (fragment == null)
        {
            addPdfViewerFragment(uri);
        }
        else
        {
            fragment.reloadPdfFile(uri);
        }
    }

    private PdfViewerFragment getPdfViewerFragment()
    {
        return (PdfViewerFragment) getChildFragmentManager().findFragmentByTag(TAG_PDF_VIEWER);
    }

    private void addPdfViewerFragment(Uri pdfFile)
    {
        PdfViewerFragment pdfViewerFragment = PdfViewerFragment.newInstance(pdfFile);
        getChildFragmentManager().beginTransaction().add(R.id.wp_pdf_viewer, pdfViewerFragment, TAG_PDF_VIEWER).commit();
    }

    private PdfViewModel getViewModel()
    {
        // The provider is scoped to this fragment, so every call returns the same PdfViewModel,
        // and it survives configuration changes until the fragment is finally destroyed.
        return ViewModelProviders.of(this).get(PdfViewModel.class);
    }

    @Nullable
    private IComponentHost getComponentHost()
    {
        // A parent fragment that is a host takes precedence over the activity; with neither, the
        // title is simply not set.
        if (getParentFragment() instanceof IComponentHost)
        {
            return (IComponentHost) getParentFragment();
        }
        else if (getActivity() instanceof IComponentHost)
        {
            return (IComponentHost) getActivity();
        }
        return null;
    }
}
